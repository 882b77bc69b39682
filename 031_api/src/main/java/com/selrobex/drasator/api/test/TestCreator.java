/*
 * Builds a test suite from a directory tree, then runs it once to fill in results. Each file
 * matching the glob becomes a test copied from the defaults, and subdirectories become nested
 * suites. create() then runs the whole tree through a TestRunner that carries the chosen options
 * and stops at the first failure. Any failure becomes a TestDefinitionException.
 */
package com.selrobex.drasator.api.test;

import com.selrobex.common.util.AlphaNumericComparator;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class TestCreator {

	private final ConnectionConfiguration connConfig;
	private final Test defaults;
	private final Set<CreateOption> createOptions;

	/**
	 * The chosen options are passed to the runner; RESULT and RESULT_COUNT cannot be combined.
	 */
	public enum CreateOption {
		RESULT, RESULT_COUNT, EXPECTED_TIME
	}
	public TestCreator(final ConnectionConfiguration config, final Test defaults, final Set<CreateOption> options) {
		this.connConfig = config;
		this.createOptions = options;
		// The copy keeps only suite-wide fields and gets an empty name. Server and database then
		// come from the connection configuration, overriding any set in the given defaults.
		this.defaults = new Test(defaults);
		this.defaults.setServer(config.get(ConnectionConfiguration.SERVER));
		this.defaults.setDb(config.get(ConnectionConfiguration.DATABASE));
	}

	public TestSuite create(final Path path, final String glob) throws IOException {
		Preconditions.checkArgument(!createOptions.isEmpty(), "No options to create tests were provided");
		Preconditions.checkArgument(!createOptions.contains(CreateOption.RESULT) || !createOptions.contains(CreateOption.RESULT_COUNT),
		              "Only one of " + CreateOption.RESULT + " or " + CreateOption.RESULT_COUNT + " should be provided");
		// For example, warmups 0 with runs 1 passes; only warmups 0 with runs 0 is rejected.
		Preconditions.checkArgument(defaults.warmups() != 0 || defaults.runs() != 0, "Warmups and runs cannot be both 0");
		TestSuite suite = createSuite(path, glob);
		runAndSetParameters(suite);
		return suite;
	}

	private TestSuite createSuite(final Path path, final String glob) throws IOException {
		TestSuite suite = new TestSuite(path.getFileName().toString(), path, defaults);
		FileSystem fs = path.getFileSystem();
		PathMatcher matcher = fs.getPathMatcher("glob:" + glob);
		// Directories always pass so the walk can recurse. Files are matched by their file name
		// alone, so a glob such as *.rq applies at every level.
		DirectoryStream.Filter<Path> filter = entry -> Files.isDirectory(entry) || matcher.matches(entry.getFileName());
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(path, filter)) {
			for (Path child : Ordering.from(new AlphaNumericComparator(false))
			                          .immutableSortedCopy(ds)) {
				if (Files.isDirectory(child)) {
					TestSuite childSuite = createSuite(child, glob);
					// Directories with no matching file anywhere below them are dropped.
					if (!childSuite.tests().isEmpty()) {
						suite.tests.add(childSuite);
					}
				} else {
					Test test = createTest(suite, child);
					suite.tests.add(test);
				}
			}
		}
		return suite;
	}

	private Test createTest(final TestSuite suite, final Path file) throws IOException {
		// For q1.rq the test is named q1, and only the bare file name is stored as its query file.
		String name = com.google.common.io.Files.getNameWithoutExtension(file.getFileName().toString());
		Test test = new Test(name, defaults);
		test.setSuite(suite);
		test.setQueryFile(file.getFileName().toString());
		return test;
	}

	private void runAndSetParameters(final TestSuite suite) {
		TestRunner runner = new TestRunner(connConfig);
		// With stop-on-first-failure, a failing test ends the run, and the failure list below
		// reports it.
		runner.createOptions = createOptions;
		runner.setStopOnFirstFailure(true);
		final List<TestResult> results = runner.run(suite);
		final List<String> failures = results.stream()
		                               .filter(r -> r.type().isFailure())
		                               .map(r -> r.test().toString())
		                               .collect(Collectors.toList());
		if (!failures.isEmpty()) {
			throw new TestDefinitionException("Failures during test generation: " + failures);
		}
	}
}
