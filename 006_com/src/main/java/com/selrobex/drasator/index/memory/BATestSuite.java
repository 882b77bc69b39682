/*
 * Groups the array-backed memory index tests into one JUnit suite. The suite first sets up the
 * shared test environment once, before any of the grouped classes run.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.drasator.TestEnvironment;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
	BAIndexLoaderTest.class,
	BABindexTest.class,
	BATrindexTest.class,
	BAUnindexTest.class,
	BAIndexLoaderLimitTest.class
})
public class BATestSuite {

    @BeforeClass
    public static void beforeClass() throws Exception {
        TestEnvironment.setUp();
    }
}
