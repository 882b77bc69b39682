/*
 * Groups tests and nested suites into a tree and walks it. test delegates to each child in list
 * order, so nested suites are visited depth-first. count reuses that walk, and TestRunner relies
 * on it both to run tests and to number them. Each suite carries a directory, which TestRunner
 * uses to resolve query and result files, and a defaults Test tied back to the suite.
 */
package com.selrobex.drasator.api.test;

import com.google.api.client.util.Lists;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * <p>A test suite is a collection of individual tests, which may or may not
 * be themselves test suites. This provides a nice hierarchical structure
 * to the overall collection of tests.
 * </p>
 */
public class TestSuite implements Testable {

    private final String name;

    private Path dir;

    private Test defaults;

    /**
     * Package-visible, and tests() returns this same list, so changes made through it alter the
     * suite.
     */
    final List<Testable> tests;

    public TestSuite(final String name, Path dir, Test defaults) {
        this(name, dir, defaults, ImmutableList.of());
    }

    public TestSuite(final String name, Path dir, Test defaults, List<? extends Testable> tests) {

        this.name = Preconditions.checkNotNull(name);
        this.dir = Preconditions.checkNotNull(dir);
        // Copied into a new modifiable list, so an immutable input such as the empty default can
        // still be added to later.
        this.tests = Lists.newArrayList(tests);
        this.defaults = new Test(defaults);
        // setSuite is applied to the Test held in defaults, not to the object that was passed in.
        defaults().setSuite(this);
    }

    public int count() {
        MutableInt ret = new MutableInt(0);
        // Counts by visiting every test, including those in nested suites, so the cost grows with
        // the size of the tree.
        test(test -> ret.increment());
        return ret.intValue();
    }

    @Override
    public String name() {
        return name;
    }

    public Path dir() {
        return dir;
    }

    public Test defaults() {
        return defaults;
    }

    public List<Testable> tests() {
        return tests;
    }

    @Override
    public void test(Consumer<Test> tester) {
        tests.forEach(test -> test.test(tester));
    }

    @Override
    public String toString(String indent) {
        // Example: at indent "" the suite's own line comes first, then each child on its own line,
        // indented three more spaces.
        return tests.stream()
                    .map(test -> test.toString(indent + "   "))
                    .collect(Collectors.joining(System.lineSeparator(),
                                                indent + toString() + System.lineSeparator(),
                                                ""));
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TestSuite{");
        sb.append("name='").append(name).append('\'');
        sb.append(", dir='").append(dir()).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
