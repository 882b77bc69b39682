/*
 * Command that turns a directory of query files into test definitions by running each query
 * against a database. connectionString() splits the positional arguments: the first is the
 * connection string and the second is stored in dir. execute(ConnectionConfiguration) then builds
 * the create options and a template Test from the flags, hands them to TestCreator with the
 * directory and glob, and writes the resulting suite tree with TestWriter. dir is set only inside
 * connectionString(), so that method must run before execute(ConnectionConfiguration); otherwise
 * the missing-directory error is raised. The Connection overload of execute does no work and only
 * throws.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.test.Test;
import com.selrobex.drasator.api.test.TestCreator;
import com.selrobex.drasator.api.test.TestSuite;
import com.selrobex.drasator.api.test.TestWriter;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;

/**
 * Registers the create subcommand; the strings in this annotation are help text for the
 * command-line parser and play no part in what execute does.
 */
@Command (name = "create", description = "Create test definitions from a set of queries in a directory.",
        discussion = "Create test definitions from a set of queries in a directory. The command will recursively " +
                     "traverse the directory, find query files matching the provided glob expression (default: " +
                     "*.{sparql,rq}), execute the query against the provided database and generate one test " +
                     "definition file for each directory. Test definition file will contain one test for each " +
                     "query file found. The expected time for the query will be computed by running the query first" +
                     " as many as {@code --runs} times taking the average. The query is run as many as {@code " +
                     "--warmups} times first but execution times for warmups are disregarded. The expected results " +
                     "for the queries are saved into a file in the same directory as the query. If queries return " +
                     "too many results or results change at every execution (e.g. due to {@code UUID} or {@code " +
                     "RAND} functions) then {@code --only-counts} option can be used to record the number of " +
                     "results expected instead of actual query results.",
        examples = {"* Creates a test definition file for myDb using default settings:",
                "    $ drasator test create myDb path/to/queryDir",
                ""
            })
public class TestCreate extends ConnectionCommand<Void> {

    // Brace glob matching file names that end in .sparql or .rq; it is also the initial value of
    // --glob, so leaving the option unset searches for both extensions.
    public static final String DEFAULT_GLOB = "*.{sparql,rq}";

    /**
     * The command arguments containing the connection string and the directory of queries
     */
    @Arguments(description = "The name of the database or the full connection string of the database to connect to. " +
                             "If only the name is provided, the default server URL will be prepended to the name of " +
                             "the database in order to construct the connection string. Connection parameters such " +
                             "as ';reasoning=true' can be included in the provided database name. Connection " +
                             "parameters specified like this can be overridden by specific options on the command. " +
                             "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. " +
                             "If the JVM argument is not set, the default value 'http://localhost:5820' is used. If " +
                             "the server URL has no explicit port value, the default port value '5820' is used.  To " +
                             "use a secure connection, you should specify the full connection string and postfix 's' " +
                             "to the protocol, e.g. https. Subsequent argument is a directory that contains a set of " +
                             "SPARQL queries. The directory will be traversed recursively and a test manifest " +
                             "filewill be created under each",
               required = true, title = "directory")
    private List<String> args;

    /**
     * The directory to search for query files.
     */
    private String dir;

    /**
     * The number of warmups
     */
    @Option(name = {"-w", "--warmups"}, title = "warmups", description = "The number of warmups to run. Each query in " +
                                                                         "the test suite will be run these many times" +
                                                                         "before average query execution times are " +
                                                                         "computed. The default is three (3).")
    public int warmups = 3;

    /**
     * The number of runs
     */
    @Option(name = {"-r", "--runs"}, title = "runs", description = "The number of test runs to execute. Each query will" +
                                                                   " be executed these many times and the expected " +
                                                                   "query execution time will be computed as the " +
                                                                   "average of these runs. The default is two (2).")
    public int runs = 2;

    /**
     * The file glob
     */
    @Option(name = "--glob", title = "glob", description = "The glob expression to use for finding files in the" +
                                                           " directory. The default is looking for files" +
                                                           "with extension ,sparql or .rq.")
    public String glob = DEFAULT_GLOB;

    /**
     * Disable recording expected execution time
     */
    @Option(name = "--no-timings", arity = 0, description = "Do not include expected times for queries in the test " +
                                                            "definition..")
    protected boolean noTimings = false;

    /**
     * Include only result count in expected results instead of recording the results
     */
    @Option(name = "--only-counts", arity = 0, description = "Include only expected number of results in the test " +
                                                             "definition and not the actual results. .")
    protected boolean resultCount = false;

        /**
         * Constructor for setting the password reader.
         * 
         * @param theReader the reader used to prompt for a password
         */
        @Inject
        public TestCreate(final PasswordReader theReader) {
            // Hands the reader to ConnectionCommand; nothing in this class uses it directly.
            super(theReader);
        }

    // Not used for this command's work: all logic lives in the ConnectionConfiguration overload,
    // and reaching this method raises a CliException.
    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        throw new CliException("Internal error: Unreachable code");
    }

    // Builds the option set and per-test defaults from the flags, creates the suite from dir,
    // writes it, and reports the count. An IOException raised anywhere in the block is rethrown as
    // a CliException.
    @Override
    protected void execute(final ConnectionConfiguration config) {
        try {
            // Starts empty so that only the options chosen below are present.
            EnumSet<TestCreator.CreateOption> options = EnumSet.noneOf(TestCreator.CreateOption.class);
            // Expected times are recorded by default; --no-timings leaves EXPECTED_TIME out.
            if (!noTimings) {
                options.add(TestCreator.CreateOption.EXPECTED_TIME);
            }

            // Exactly one of RESULT_COUNT and RESULT is added. With no flags the set is
            // {EXPECTED_TIME, RESULT}; with --no-timings --only-counts it is {RESULT_COUNT}.
            if (resultCount) {
                options.add(TestCreator.CreateOption.RESULT_COUNT);
            }
            else {
                options.add(TestCreator.CreateOption.RESULT);
            }

            // Template test whose warmups (3 unless overridden), runs (2 unless overridden) and
            // reasoning setting go to TestCreator alongside the options.
            final Test defaults = new Test();
            defaults.setWarmups(warmups);
            defaults.setRuns(runs);
            defaults.setReasoning(getReasoningSchema());

            // dir is still null when only the database argument was given, because
            // connectionString() assigns it only when there are two or more arguments.
            if (dir == null) {
                throw new CliException("A directory of queries must be provided after the database.");
            }
            // Searches below dir for files matching glob and returns the suite built from them
            // with the options and template above.
            final TestSuite suite = new TestCreator(config, defaults, options).create(Paths.get(dir), glob);
            // Writes the suite and any nested suites to their definition files before the summary
            // line is printed.
            new TestWriter().writeRecursively(suite);
            System.out.printf("Created a total of %d tests. Test definition file saved in %s.%n",
                    suite.count(),
                    suite.dir());
        }
        catch (IOException e) {
            // Wraps the IOException so it leaves this method as the CLI's own exception type.
            throw new CliException(e);
        }
    }

    // Returns the first positional argument as the connection string and, as a side effect, stores
    // the second in dir; arguments after the second are ignored. For example, [myDb,
    // path/to/queryDir] returns myDb and sets dir to path/to/queryDir, while a null or empty list
    // returns null and leaves dir unset.
    @Override
    protected String connectionString() {
        String conn = null;
        if (args != null && !args.isEmpty()) {
            conn = args.get(0);

            // Inside the non-empty branch, any size other than 1 means there are at least two
            // arguments.
            if (args.size() != 1) {
                dir = args.get(1);
            }
        }

        return conn;
    }
}
