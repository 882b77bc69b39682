/*
 * Command that loads one or more test-definition files, runs them, and prints a per-test table
 * followed by a summary. execute(ConnectionConfiguration) reads each file with TestReader and,
 * when there are several, places the suites under one generated parent. It then configures a
 * TestRunner from the flags and the inherited verbose setting and passes the results and a
 * stopwatch to printResults. The Connection overload only throws, and connectionString() returns
 * an empty string, since no positional argument names a database.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Streams;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.test.Test;
import com.selrobex.drasator.api.test.TestReader;
import com.selrobex.drasator.api.test.TestResult;
import com.selrobex.drasator.api.test.TestRunner;
import com.selrobex.drasator.api.test.TestSuite;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.base.Stopwatch;
import com.google.common.collect.LinkedHashMultiset;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@Command (name = "run", description = "Run the specified tests.",
    examples = {"* Run the test definition file test.rdf:",
        "    $ drasator test run path/to/test.rdf",
        ""
    })
public class TestRun extends ConnectionCommand<Void> {

    /**
     * Test files to run.
     */
    @Arguments(required = true, description = "Test definitions to run. Test definition is an RDF file containing " +
                                              "the definitions for the test.", title = "files")
    public List<String> files;

    @Option(name = "--show-plans", arity = 0, description = "Print query plan before running each query.")
    protected boolean showPlans = false;

    @Option(name = "--stop-at-first-failure", arity = 0, description = "Stop at first failure.")
    protected boolean stopAtFirstFailure = false;

    @Option(name = "--repeat-update-queries", arity = 0, description = "Run update queries as many times as specified in the test definition. By default, update queries are run only once regardless of test settings.")
    protected boolean repeatUpdateQueries = false;

        /**
         * Constructor for setting the password reader.
         * 
         * @param theReader the reader used to prompt for a password
         */
        @Inject
        public TestRun(final PasswordReader theReader) {
            super(theReader);
        }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        // All work happens in the ConnectionConfiguration overload; this path only raises a
        // CliException.
        throw new CliException("Internal error: Unreachable code");
    }

    @Override
    protected void execute(final ConnectionConfiguration config) {
        final TestReader reader = new TestReader();
        // Produces one suite per file, in the order the files were given; Streams.unchecked adapts
        // reader::read for use in the map step.
        List<TestSuite> suites = files.stream()
                                      .map(file -> Paths.get(file))
                                      .map(Streams.unchecked(reader::read))
                                      .collect(Collectors.toList());

        final TestSuite suite;
        if (suites.size() == 1) {
            suite = suites.get(0);
        }
        else {
            suite = new TestSuite("auto-generated", Paths.get("."), new Test(), suites);
        }

        // Started before the runner is configured and read only when the summary line is printed,
        // so the reported time also covers setup and printing the table.
        Stopwatch watch = Stopwatch.createStarted();

        TestRunner runner = new TestRunner(config);
        runner.setShowPlans(showPlans);
        // Stack traces are shown only in verbose mode, taken from the inherited mVerbose flag.
        runner.setShowStackTraces(mVerbose);
        runner.setStopOnFirstFailure(stopAtFirstFailure);
        // Inverted flag: by default update queries run once, and --repeat-update-queries lets them
        // follow the run count in the test definition.
        runner.setRunUpdateQueriesOnce(!repeatUpdateQueries);

        List<TestResult> results = runner.run(suite);

        printResults(results, watch);
    }

    // Fills the table and builds the summary in one stream pass, prints the table, then prints the
    // total count, the elapsed time and the per-type summary.
    private static void printResults(List<TestResult> results, Stopwatch watch) {
        final String[] cols = {"Result", "Test", "Message"};
        final TextTabularOutput table = new TextTabularOutput(System.out, cols);

        // peek adds one row per result in result order, keeping only the text before the first
        // newline of each message (a message without a newline is used whole). The terminal
        // collect consumes every result, so all rows exist before table.output() runs. The types
        // are sorted and counted in a LinkedHashMultiset that keeps that order; for example, types
        // B, A, B give the lines "\tA: 1" and "\tB: 2".
        String summary = results.stream().peek(result -> table.addRow(result.type(),
                                                                      result.test().name(),
                                                                      result.message().split("\n", 2)[0]))
                                         .map(TestResult::type)
                                         .sorted()
                                         .collect(Collectors.toCollection(LinkedHashMultiset::create))
                                         .entrySet()
                                         .stream()
                                         .map(e -> String.format("\t%s: %d%n", e.getElement(), e.getCount()))
                                         .collect(Collectors.joining());

        table.output();

        // Each summary line already ends with a newline, so the summary is appended directly after
        // the duration line.
        System.out.printf("%nFinished running %d tests in %s%n%s%n",
                          results.size(),
                          DurationFormat.LONG.format(watch.elapsed(TimeUnit.MILLISECONDS)),
                          summary);
    }

    @Override
    protected String connectionString() {
        // No database name is taken from the arguments; an empty string is returned as the
        // connection string.
        return "";
    }
}
