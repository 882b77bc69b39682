/*
 * Runs the tests of a TestSuite against a database and collects a TestResult for each test
 * reached. run walks the suite, and for each test runTest opens or reuses a connection via connect
 * and builds the query with createQuery. It then executes the query through runQuery for warmup
 * and timed runs, checks each result with checkCorrectness, and finally compares the average time
 * with the expected time. The conn and config fields carry over between tests, so consecutive
 * tests aimed at the same server, database and reasoning setting share one connection until
 * disconnect closes it. When createOptions is non-empty, measured times, counts and result files
 * are written back into the tests instead of being checked.
 */
package com.selrobex.drasator.api.test;

import com.selrobex.common.io.Files2;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.common.rdf.query.PathsAsTupleQueryResult;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.PathQuery;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.google.common.base.Charsets;
import com.google.common.base.Throwables;
import com.google.common.collect.LinkedHashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.drasator.stark.BNode;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.query.Binding;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.impl.BooleanQueryResultImpl;
import com.drasator.stark.query.impl.SelectQueryResultImpl;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultParsers;
import com.drasator.stark.query.io.QueryResultWriters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.mutable.MutableInt;

/**
 * A runner holds at most one open connection at a time. connect replaces it and disconnect closes
 * it.
 */
public class TestRunner {

    /**
     * Sentinel that runQuery returns for update queries. checkCorrectness recognises it with
     * equals, which for a plain Object means identity, and counts it as zero results.
     */
    private static Object UPDATE_RESULT = new Object();

    private final ConnectionConfiguration connConfig;

    /**
     * The test whose server, database and reasoning setting conn was opened for. It is null
     * whenever no connection is open, which forces connect to open one.
     */
    private Test config;

    /**
     * Reused between tests with matching settings. disconnect closes it and sets it to null.
     */
    private Connection conn;

    /**
     * A non-empty set puts the runner in creation mode. runTest then records the average time and
     * result count into the test instead of checking timing, and with RESULT present,
     * checkCorrectness writes a result file for a test that has none.
     */
    Set<TestCreator.CreateOption> createOptions = EnumSet.noneOf(TestCreator.CreateOption.class);

    /**
     * When true, runTest prints the query's explain output before running it.
     */
    private boolean showPlans = false;

    /**
     * When true, the first failing test ends the suite run and later tests get no TestResult.
     */
    private boolean stopOnFirstFailure = false;

    /**
     * When true, an update query runs exactly once with no warmups, whatever the test's warmup and
     * run counts.
     */
    private boolean runUpdateQueriesOnce = true;

    /**
     * Applies only to unexpected exceptions. A TestFailedException never prints a stack trace.
     */
    private boolean showStackTraces = true;

    public TestRunner(final ConnectionConfiguration config) {
        this.connConfig = config;
    }

    /**
     * Executes each test the suite visits, in suite order, printing progress and returning one
     * TestResult per test reached. Any Throwable from a test becomes a failed result rather than
     * escaping, so a broken test does not stop the rest unless stopOnFirstFailure is set.
     */
    public List<TestResult> run(final TestSuite suite) {
        List<TestResult> results = Lists.newArrayList();
        // Walks the whole suite tree once up front, so progress can be printed as "i of count".
        int count = suite.count();
        // Uses a mutable counter because the lambda below cannot reassign a local variable.
        MutableInt progress = new MutableInt(0);
        try {
            suite.test(test -> {
                int i = progress.incrementAndGet();
                System.out.printf("START TEST (%d of %d): %s%n", i, count, test.name());
                TestResultType result;
                String msg = "";
                try {
                    // A test with zero warmups and zero runs has nothing to measure, so it is
                    // reported as IGNORED without connecting.
                    if (test.isIgnored() || (test.warmups() == 0 && test.runs() == 0)) {
                        result = TestResultType.IGNORED;
                    } else {
                        runTest(test);
                        result = TestResultType.PASSED;
                    }
                } catch (Throwable e) {
                    // Reports the innermost cause, so a wrapped exception shows the message of the
                    // exception that started it.
                    msg = Throwables.getRootCause(e).toString();
                    // A TestFailedException carries its own result type (correctness, timing or
                    // error). Anything else counts as an unexpected error.
                    if (e instanceof TestFailedException) {
                        result = ((TestFailedException) e).getResult();
                    } else {
                        result = TestResultType.FAILED_ERROR;
                        if (showStackTraces) {
                            e.printStackTrace(System.out);
                        }
                    }
                }
                // The result is added before the stop check below, so the failing test that ends
                // the run still appears in the results.
                results.add(new TestResult(test, result, msg));
                System.out.printf("%n%s%nFINISH TEST (%d of %d) %s - %s%n-----%n%n", msg, i, count, test.name(), result);
                if (result.isFailure() && stopOnFirstFailure) {
                    // Thrown out of the lambda to abort suite.test, which has no other way to stop
                    // iterating, and caught just below.
                    throw new StopOnFirstFailure();
                }
            });
        } catch (StopOnFirstFailure sof) {
            // NOOP -- used to break out of stream when we need to stop on first failure
        } finally {
            // Runs even when a test or the stop signal aborts iteration, so the connection left
            // open by the last test is closed.
            disconnect();
        }
        return results;
    }

    /**
     * Runs one test: warmup runs whose times are discarded, then timed runs whose average is
     * either compared with the expected time or recorded in creation mode. A failure is reported
     * by throwing TestFailedException.
     */
    private void runTest(final Test test) throws Exception {
        connect(test);

        Query<?> query = createQuery(test);
        if (showPlans) {
            System.out.printf("Plan:%n%s%n", query.explain());
        }
        LongSummaryStatistics stats = new LongSummaryStatistics();
        // A value of -1 means no expected count. The first run's count then becomes the reference
        // that every later run must match.
        int resultCount = test.resultCount();

        boolean queryIsUpdate = query instanceof UpdateQuery;
        // Run update queries only once when configured to do so
        int warmups = queryIsUpdate && runUpdateQueriesOnce ? 0 : test.warmups();
        int runs = queryIsUpdate && runUpdateQueriesOnce ? 1 : test.runs();

        // Counts from -warmups up to runs and skips zero. With warmups 2 and runs 3 the values are
        // -2, -1, 1, 2, 3, so negative numbers label warmups and positive ones label timed runs.
        for (int i = -warmups; i <= runs; i++) {
            if (i == 0) {
                // Skipping zero makes timed run numbers start at 1.
                i++;
            }
            boolean warmup = i < 0;
            System.out.printf("%s: %d ", warmup ? "WARMUP" : "RUN", i);
            long startTime = System.currentTimeMillis();
            Object queryResult = runQuery(query);
            long elapsedTime = System.currentTimeMillis() - startTime;
            // Correctness is checked on warmups too, so a wrong result fails before any timing is
            // gathered.
            int count = checkCorrectness(test, queryResult);
            System.out.printf("Results: %d Time: %dms%n", count, elapsedTime);
            // Every run's count is compared with the reference, so a query whose result size
            // changes between runs fails as a correctness error.
            if (resultCount == -1) {
                resultCount = count;
            } else if (resultCount != count) {
                throw new TestFailedException(TestResultType.FAILED_CORRECTNESS, formatErrorMessage("Query Results", resultCount, count));
            }
            // Only timed runs feed the average; warmup times are dropped.
            if (!warmup) {
                stats.accept(elapsedTime);
            }
        }

        // In creation mode no timing check happens, and the measured values are stored into the
        // test instead.
        if (!createOptions.isEmpty()) {
            if (createOptions.contains(TestCreator.CreateOption.EXPECTED_TIME)) {
                // The average is truncated to whole milliseconds.
                test.setExpectedTime((long) stats.getAverage());
            }
            if (createOptions.contains(TestCreator.CreateOption.RESULT_COUNT)) {
                // This is the first run's count, or the test's existing count if it had one, since
                // every run had to match it.
                test.setResultCount(resultCount);
            }
        } else {
            // A value of -1 means no expected time, so timing is not checked.
            if (test.expectedTime() != -1) {
                // Check timing
                int threshold = test.failureThreshold();
                // This is the percentage above the expected time. For example, expected 200ms and
                // average 250ms gives 25. Faster runs give a negative value and never fail. A
                // recorded time under 1ms counts as 1ms, the clock's resolution.
                long expectedTime = Math.max(1, test.expectedTime());
                int slowdown = (int) (100 * (stats.getAverage() - expectedTime) / expectedTime);
                // failureThreshold is in the same percent units. With a threshold of 20, the
                // slowdown of 25 from the example above fails.
                if (slowdown > threshold) {
                    throw new TestFailedException(TestResultType.FAILED_TIMING,
                            formatErrorMessage("Query Time", test.expectedTime(), (long) stats.getAverage()) +
                            String.format(" (Slowdown: %d%%)", slowdown));
                }
            }
        }
    }

    /**
     * Reuses the open connection when the previous test used the same server, database and
     * reasoning flag. Otherwise it validates the new settings, closes the old connection and opens
     * a new one.
     */
    private void connect(final Test test) throws Exception {
        if (config == null
                || !Objects.equals(config.server(), test.server())
                || !Objects.equals(config.db(), test.db())
                || !Objects.equals(config.isReasoning(), test.isReasoning())) {
            // The config is recorded only once the connection has been opened.
            if (test.server() == null) {
                // Throwing here, before disconnect, leaves the current conn and config untouched.
                throw new TestFailedException(TestResultType.FAILED_ERROR, "No server specified");
            } else if (test.db() == null) {
                throw new TestFailedException(TestResultType.FAILED_ERROR, "No database specified");
            }
            System.out.printf("Connecting to %s/%s%n", test.server(), test.db());
            // Closes the previous connection and clears config before the replacement is opened.
            disconnect();
            conn = connConfig.database(test.db()).server(test.server()).schema(test.isReasoning()).connect();
            // If connect above throws, config stays null from disconnect, so the next test tries
            // to connect again.
            config = test;
        }
    }

    /**
     * Also clears config, so the next connect call opens a fresh connection.
     */
    private void disconnect() {
        if (conn != null) {
            conn.close();
            conn = null;
        }
        config = null;
    }

    /**
     * Relative names resolve against the directory of the test's suite. A test with no suite keeps
     * the path exactly as given.
     */
    private Path resolveFile(final Test test, final String file) {
        return test.suite() != null ? test.suite().dir().resolve(file) : Paths.get(file);
    }

    /**
     * Picks the query text in this order: a query file, then a stored query fetched from the
     * server, then the inline query string. The type read from that text then selects which
     * connection method builds the query.
     */
    private Query<?> createQuery(final Test test) throws IOException {

        String query = test.queryString();
        if (test.queryFile() != null) {
            Path queryFile = resolveFile(test, test.queryFile());
            query = Files2.toString(queryFile);
        } else if (test.queryStored() != null) {
            try {
                // Needs an open connection, so connect must run before this.
                query = conn.admin().getStoredQueries().get(test.queryStored()).getQuery();
            } catch (Exception e) {
                if (!StoredQuery.isValidName(test.queryStored())) {
                    throw new TestFailedException(TestResultType.FAILED_ERROR, "Invalid stored query: " + test.queryStored());
                } else {
                    throw new TestFailedException(TestResultType.FAILED_ERROR, "Stored query not found: " + test.queryStored());
                }
            }
        }
        // The type is read from the query text itself, whichever source supplied it.
        SPARQLUtil.QueryType type = SPARQLUtil.getType(query);
        switch (type) {
            case SELECT:
                return conn.select(query);
            case PATH:
                return conn.paths(query);
            case GRAPH:
                return conn.graph(query);
            case ASK:
                return conn.ask(query);
            case UPDATE:
                return conn.update(query);
            case PLAN:
                return conn.selectPlan(query);
        }
        // Reached only for a type with no case above.
        throw new IllegalArgumentException("Unrecognized queryFile type: " + type);
    }

    /**
     * Executes the query and returns its result in one of the forms checkCorrectness understands:
     * a cached select result for select and path queries, a set of statements for graph queries, a
     * Boolean for ask queries, or UPDATE_RESULT for updates.
     */
    private Object runQuery(final Query<?> query) throws Exception {
        if (query instanceof SelectQuery) {
            try (SelectQueryResult queryResult = ((SelectQuery) query).execute()) {
                // Cache the results so the underlying result can be closed right away
                return new SelectQueryResultImpl(queryResult);
            }
        } else if (query instanceof GraphQuery) {
            try (GraphQueryResult gqr = ((GraphQuery) query).execute()) {
                // A Set drops duplicate statements and ignores order, which is how compareGraphs
                // later compares graphs.
                return gqr.stream().collect(java.util.stream.Collectors.toSet());
            }
        } else if (query instanceof PathQuery) {
            try (PathQueryResult queryResult = ((PathQuery) query).execute()) {
                // Paths are turned into rows, so they are checked exactly like a select result.
                return new SelectQueryResultImpl(new PathsAsTupleQueryResult(queryResult));
            }
        } else if (query instanceof BooleanQuery) {
            // The value is autoboxed to a Boolean, which checkCorrectness tests for.
            return ((BooleanQuery) query).execute();
        } else if (query instanceof UpdateQuery) {
            ((UpdateQuery) query).execute();
            return UPDATE_RESULT;
        } else {
            throw new TestFailedException(TestResultType.FAILED_ERROR, "Unexpected query type: " + query.getClass());
        }
    }

    /**
     * Counts the rows, statements or truth value of a result and checks it against the test's
     * result file if there is one. With no file and the RESULT creation option, it writes the
     * current result as the new expected file. Returns the count that runTest compares across
     * runs.
     */
    private int checkCorrectness(final Test test, Object result) throws Exception {
        int resultCount;
        if (result instanceof SelectQueryResult) {
            SelectQueryResultImpl queryResult = new SelectQueryResultImpl((SelectQueryResult) result);
            resultCount = queryResult.size();
            if (test.resultFile() != null) {
                // The expected file is parsed on every call, so each warmup and each run rereads
                // it.
                SelectQueryResultImpl expectedResult = (SelectQueryResultImpl) QueryResultParsers.readSelect(resolveFile(test, test.resultFile()));
                compareTupleQueryResults(test.name(), test.isResultOrdered(), queryResult, expectedResult);
            } else if (createOptions.contains(TestCreator.CreateOption.RESULT)) {
                // Also sets the test's result file, so later runs of the same test compare against
                // the file just written instead of writing it again.
                Path file = setAndResolveResultFile(test, QueryResultFormats.XML.defaultExtension());
                QueryResultWriters.write(queryResult, file, QueryResultFormats.XML);
            }
        } else if (result instanceof Set) {
            @SuppressWarnings("unchecked")
            Set<Statement> queryResult = (Set<Statement>) result;
            resultCount = queryResult.size();
            if (test.resultFile() != null) {
                Set<Statement> expectedResult = RDFParsers.read(resolveFile(test, test.resultFile()));
                compareGraphs(test.name(), queryResult, expectedResult);
            } else if (createOptions.contains(TestCreator.CreateOption.RESULT)) {
                Path file = setAndResolveResultFile(test, RDFFormats.NQUADS.defaultExtension());
                try (OutputStream out = Files.newOutputStream(file)) {
                    RDFWriters.write(out, RDFFormats.NQUADS, queryResult);
                }
            }
        } else if (result instanceof Boolean) {
            boolean queryResult = (Boolean) result;
            // A true result counts as 1 and a false one as 0, so ask queries take part in the same
            // count check as other results.
            resultCount = ((Boolean) result) ? 1 : 0;
            if (test.resultFile() != null) {
                boolean expectedResult = readBooleanQueryResult(resolveFile(test, test.resultFile()));
                if (expectedResult != queryResult) {
                    // Both the expected and the actual value are shown as 1 or 0.
                    throw new TestFailedException(TestResultType.FAILED_CORRECTNESS, formatErrorMessage("Query Result", expectedResult ? 1 : 0, resultCount));
                }
            } else if (createOptions.contains(TestCreator.CreateOption.RESULT)) {
                Path file = setAndResolveResultFile(test, QueryResultFormats.XML_BOOLEAN.defaultExtension());
                QueryResultWriters.write(new BooleanQueryResultImpl(queryResult), file, QueryResultFormats.XML_BOOLEAN);
            }
        } else if (result.equals(UPDATE_RESULT)) {
            resultCount = 0;
        } else {
            throw new TestFailedException(TestResultType.FAILED_ERROR, "Unexpected query type: " + result.getClass());
        }
        return resultCount;
    }

    /**
     * Example: ("Query Time", 200, 250) gives "Query Time Expected : 200 Actual: 250".
     */
    private static String formatErrorMessage(final String msg, final long expected, final long actual) {
        return String.format("%s Expected : %d Actual: %d", msg, expected, actual);
    }

    /**
     * Sets and resolves the result file for the given test, modifying it in place and resolving a Path to the file.
     */
    private Path setAndResolveResultFile(Test test, String ext) {
        // The result file name comes from the query file name. For example, queries/q1.rq becomes
        // queries/q1_results. plus the extension. A test without a query file uses its name instead.
        test.setResultFile((test.queryFile() != null ? FilenameUtils.removeExtension(test.queryFile()) : test.name()) + "_results." + ext);
        return resolveFile(test, test.resultFile());
    }

    /**
     * Chooses the format from the file's extension among the boolean result formats. When none
     * matches, null is passed on to the parser.
     */
    public static boolean readBooleanQueryResult(final Path file) throws IOException {
        QueryResultFormat format = QueryResultFormats.booleanFormats().forFile(file).orElse(null);
        try (InputStream in = Files.newInputStream(file)) {
            return QueryResultParsers.readBoolean(in, format);
        }
    }

    /**
     * The ordered check walks both results in step and fails on the first differing row. The
     * unordered check turns each result into a multiset of rows, so order is ignored but duplicate
     * rows still count. A mismatch throws FAILED_CORRECTNESS; a match returns normally.
     */
    public static void compareTupleQueryResults(final String name, final boolean ordered,
                                                final SelectQueryResultImpl actual,
                                                final SelectQueryResultImpl expected) {
        if (ordered) {
            int index = 0;
            while (expected.hasNext() || actual.hasNext()) {
                // The index is 1-based, so the message names rows counting from one.
                index++;
                // A missing row on either side compares as null, so a result shorter or longer than
                // expected fails at the first absent index.
                BindingSet expectedBindings = expected.hasNext() ? expected.next() : null;
                BindingSet actualBindings = actual.hasNext() ? actual.next() : null;

                // The loop condition ensures at least one side is non-null, so two nulls never
                // meet here.
                boolean resultsCorrect = Objects.equals(actualBindings, expectedBindings);

                if (!resultsCorrect) {
                    throw new TestFailedException(TestResultType.FAILED_CORRECTNESS,
                            formatErrorMessage("Query Result", expected.size(), actual.size()) +
                                    "\nBinding " + index + " Expected: " + expectedBindings + " Actual: " + actualBindings);
                }
            }
        } else {
            // Example: rows a, a, b against a, b, b differ, because a appears twice on one side
            // and once on the other.
            Multiset<Map<String, Value>> actualBindings = convertQueryResult(actual);
            Multiset<Map<String, Value>> expectedBindings = convertQueryResult(expected);

            boolean resultsCorrect = Objects.equals(actualBindings, expectedBindings);

            if (!resultsCorrect) {
                throw new TestFailedException(TestResultType.FAILED_CORRECTNESS, renderErrorMessage(name, ordered, actualBindings, expectedBindings));
            }
        }
    }

    /**
     * Turns each row into a name-to-value map and gathers the maps in a multiset that keeps
     * first-seen order. Collectors.toMap throws if a row repeats a binding name or holds a null
     * value.
     */
    public static LinkedHashMultiset<Map<String, Value>> convertQueryResult(final SelectQueryResult queryResult) {
        return queryResult.stream()
                    .map(b -> b.stream().collect(Collectors.toMap(Binding::name, Binding::value)))
                    .collect(Collectors.toCollection(LinkedHashMultiset::create));
    }

    /**
     * Builds the failure text listing differing rows, or returns only a short notice when the
     * expected rows contain blank nodes.
     */
    private static String renderErrorMessage(final String name,
                                             final boolean ordered,
                                             final Multiset<Map<String, Value>> actual,
                                             final Multiset<Map<String, Value>> expected) {
        // Looks for blank nodes only on the expected side.
        boolean bnodesExist = expected.stream()
                .map(Map::values)
                .flatMap(Collection::stream)
                .anyMatch(BNode.class::isInstance);

        if (bnodesExist) {
            return "Test " + name + ": Bnodes in expected query results not supported";
        } else {
            StringBuilder aMessage = new StringBuilder(128);

            aMessage.append(formatErrorMessage("Query Result", expected.size(), actual.size()));
            aMessage.append("\n");
            aMessage.append("Differences in bindings: \n");

            if (ordered) {
                actual.entrySet().iterator();
                for (Multiset.Entry<Map<String, Value>> e : expected.entrySet()) {
                    int expectedCount = e.getCount();
                    int actualCount = actual.count(e.getElement());
                    if (actualCount < expectedCount) {
                        aMessage.append("Expected: " + expectedCount + " Actual: " + actualCount + " " + e.getElement() + "\n");
                    }
                }
            } else {
                // Lists rows that are missing from actual or appear there fewer times than
                // expected.
                for (Multiset.Entry<Map<String, Value>> e : expected.entrySet()) {
                    int expectedCount = e.getCount();
                    int actualCount = actual.count(e.getElement());
                    if (actualCount < expectedCount) {
                        aMessage.append("Expected: " + expectedCount + " Actual: " + actualCount + " " + e.getElement() + "\n");
                    }
                }

                // Then lists rows absent from the expected side. A row present on both sides with
                // a higher actual count is not listed. Example: expected x twice, actual x once
                // and y once gives "Expected: 2 Actual: 1" for x and "Expected: 0 Actual: 1" for
                // y.
                for (Multiset.Entry<Map<String, Value>> e : actual.entrySet()) {
                    int actualCount = e.getCount();
                    int expectedCount = expected.count(e.getElement());
                    if (expectedCount == 0) {
                        aMessage.append("Expected: " + expectedCount + " Actual: " + actualCount + " " + e.getElement() + "\n");
                    }
                }
            }
            return aMessage.toString();
        }
    }

    /**
     * Compares graphs as sets of statements. On a mismatch it fails with a Turtle listing of
     * statements missing from actual and statements that were not expected. If any expected
     * statement has a blank-node object, it fails as an error instead.
     */
    public static void compareGraphs(final String name, final Set<Statement> actual, final Set<Statement> expected) {
        if (!expected.equals(actual)) {
            // Only statement objects are checked for blank nodes, not subjects.
            boolean bnodesExist = expected.stream().map(Statement::object).anyMatch(BNode.class::isInstance);
            if (bnodesExist) {
                throw new TestFailedException(TestResultType.FAILED_ERROR, "Test " + name + ": Bnodes in expected query results not supported");
            } else {

                StringBuilder aMessage = new StringBuilder();
                aMessage.append(formatErrorMessage("Query Result", expected.size(), actual.size()));
                aMessage.append("\n");

                ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
                // The writer fills an in-memory buffer, which is decoded as UTF-8 below.
                RDFWriter writer = RDFWriters.to(aBytes, RDFFormats.TURTLE).get();
                writer.start();
                writer.comment("Missing triple(s): \n");
                for (Statement stmt : expected) {
                    if (!actual.contains(stmt)) {
                        writer.handle(stmt);
                    }
                }
                // Separates the missing listing from the unexpected one.
                writer.comment("=============");

                writer.comment("Unexpected triple(s): \n");
                for (Statement stmt : actual) {
                    if (!expected.contains(stmt)) {
                        writer.handle(stmt);
                    }
                }

                // Called after all statements are handled and before the buffer is read.
                writer.end();
                aMessage.append(new String(aBytes.toByteArray(), Charsets.UTF_8));
                throw new TestFailedException(TestResultType.FAILED_CORRECTNESS, aMessage.toString());
            }
        }
    }

    public boolean isShowPlans() {
        return showPlans;
    }

    public void setShowPlans(boolean showPlans) {
        this.showPlans = showPlans;
    }

    public boolean isStopOnFirstFailure() {
        return stopOnFirstFailure;
    }

    public void setStopOnFirstFailure(boolean stopOnFirstFailure) {
        this.stopOnFirstFailure = stopOnFirstFailure;
    }

    public boolean isRunUpdateQueriesOnce() {
        return runUpdateQueriesOnce;
    }

    /**
     * runTest reads this each time a test starts.
     */
    public void setRunUpdateQueriesOnce(boolean runUpdateQueriesOnce) {
        this.runUpdateQueriesOnce = runUpdateQueriesOnce;
    }

    /**
     * Unchecked, so it can pass through the Consumer lambda in run, which cannot throw checked
     * exceptions.
     */
    private static class StopOnFirstFailure extends RuntimeException {
    }

    public boolean isShowStackTraces() {
        return showStackTraces;
    }

    /**
     * Affects only unexpected exceptions. Failures from TestFailedException print just their
     * message.
     */
    public void setShowStackTraces(boolean showStackTraces) {
        this.showStackTraces = showStackTraces;
    }
}
