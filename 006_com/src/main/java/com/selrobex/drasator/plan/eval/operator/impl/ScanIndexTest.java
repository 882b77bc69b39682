/*
 * Checks IndexScan against nine fixed quads held in an in-memory index. Each test case binds some
 * of subject, predicate, object and context, and may pass a named-graph list. testScan opens a
 * fresh connection and builds the scan. assertSolutionEquals then requires exactly the expected
 * solutions, in the listed order. Expected solutions hold values in variable order subject,
 * predicate, object, plus context when a context variable is given.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.AbstractIndexTests;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.model.impl.LiteralImpl;

public class ScanIndexTest extends AbstractIndexTests {

    /**
     * Prepares and resets the test environment once, before any index is created.
     */
    @BeforeClass
    public static void beforeClass() {
        TestEnvironment.setUp();
        TestEnvironment.resetHome();
    }

    public ScanIndexTest() {
        // Loads with the in-memory loader options and the FULL_QUADS index strategy.
        super(MEM_LOADER_OPTIONS.copy().set(IndexOptions.INDEX_STRATEGY, IndexStrategy.FULL_QUADS));
    }

    /**
     * Four quads have context -1 and five are spread over contexts 100, 200 and 300. The
     * expectations below require a graph list of {-2} to match all nine, {0} only the five with
     * contexts of 100 or more, and the default {-1} only the four with context -1.
     */
    public static final Quad[] QUADS = new Quad[] {
        Quads.create(1L, 1L, 1L, -1L),
        Quads.create(2L, 1L, 1L, -1L),
        Quads.create(2L, 2L, 1L, -1L),
        Quads.create(3L, 2L, 1L, -1L),
        Quads.create(1L, 1L, 1L, 100L),
        Quads.create(2L, 1L, 2L, 100L),
        Quads.create(2L, 2L, 2L, 200L),
        Quads.create(2L, 2L, 3L, 200L),
        Quads.create(3L, 3L, 3L, 300L),
    };

    private Index aIndex;

    @Override
    @Before
    public void before() throws Exception {
        // A fresh index is built from QUADS before every test, so the tests share no data.
        aIndex = create(QUADS);
    }

    private static List<Solution> list(Solution... theEntries) {
        return Lists.newArrayList(theEntries);
    }

    /**
     * Values are given in variable order; every expected solution gets the same trailing 1L.
     */
    private static Solution sol(long... theIndexes) {
        return new ArraySolution(theIndexes, 1L);
    }

    /**
     * Every bound variable gets the same empty literal, so only its name and index differ between
     * cases.
     */
    private static Variable bounded(int theName, long theIndex) {
        return new Variable(theName, new LiteralImpl(""), theIndex);
    }

    private static Variable unbounded(int theName) {
        return new Variable(theName);
    }

    /**
     * The names 0 to 3 fix the column each variable fills in a solution.
     */
    private static Variable subj() {
        return unbounded(0);
    }

    private static Variable subj(long theIndex) {
        return bounded(0, theIndex);
    }

    private static Variable pred() {
        return unbounded(1);
    }

    private static Variable pred(long theIndex) {
        return bounded(1, theIndex);
    }

    private static Variable obj() {
        return unbounded(2);
    }

    private static Variable obj(long theIndex) {
        return bounded(2, theIndex);
    }

    private static Variable cxt() {
        return unbounded(3);
    }

    private static Variable cxt(long theIndex) {
        return bounded(3, theIndex);
    }

    @Test
    public void test() throws Exception {
        // The default graph list keeps only the four quads with context -1, in three columns
        // because there is no context variable.
        testScan(IndexOrder.SPO, subj(), pred(), obj(),
                 list(sol(1L, 1L, 1L),
                      sol(2L, 1L, 1L),
                      sol(2L, 2L, 1L),
                      sol(3L, 2L, 1L)));

        // A context variable adds a fourth column holding each quad's context.
        testScan(IndexOrder.SPO, subj(), pred(), obj(), cxt(), new long[] { -2L },
                 list(sol(1L, 1L, 1L, -1L),
                      sol(2L, 1L, 1L, -1L),
                      sol(2L, 2L, 1L, -1L),
                      sol(3L, 2L, 1L, -1L),
                      sol(1L, 1L, 1L, 100L),
                      sol(2L, 1L, 2L, 100L),
                      sol(2L, 2L, 2L, 200L),
                      sol(2L, 2L, 3L, 200L),
                      sol(3L, 3L, 3L, 300L)));

        testScan(IndexOrder.SPO, subj(), pred(), obj(), cxt(), new long[] { 0L },
                 list(sol(1L, 1L, 1L, 100L),
                      sol(2L, 1L, 2L, 100L),
                      sol(2L, 2L, 2L, 200L),
                      sol(2L, 2L, 3L, 200L),
                      sol(3L, 3L, 3L, 300L)));

        testScan(IndexOrder.SPO, subj(), pred(), obj(), cxt(100L), new long[] { 100L },
                 list(sol(1L, 1L, 1L, 100L),
                      sol(2L, 1L, 2L, 100L)));

        // The graph list alone gives the same two results as binding the context to 100.
        testScan(IndexOrder.SPO, subj(), pred(), obj(), cxt(), new long[] { 100L },
                 list(sol(1L, 1L, 1L, 100L),
                      sol(2L, 1L, 2L, 100L)));

        // Results from two graphs come out in subject order, not grouped by graph.
        testScan(IndexOrder.SPO, subj(), pred(), obj(), cxt(), new long[] { 100L, 300L },
                 list(sol(1L, 1L, 1L, 100L),
                      sol(2L, 1L, 2L, 100L),
                      sol(3L, 3L, 3L, 300L)));
    }

    @Test
    public void testS() throws Exception {
        testScan(IndexOrder.SPO, subj(1), pred(), obj(),
                 list(sol(1L, 1L, 1L)));
        testScan(IndexOrder.SPO, subj(2), pred(), obj(),
                 list(sol(2L, 1L, 1L), sol(2L, 2L, 1L)));
        testScan(IndexOrder.SPO, subj(3), pred(), obj(),
                 list(sol(3L, 2L, 1L)));
        testScan(IndexOrder.SPO, subj(2), pred(), obj(), cxt(), new long[] { -2L },
                 list(sol(2L, 1L, 1L, -1L), sol(2L, 2L, 1L, -1L),
                      sol(2L, 1L, 2L, 100L),
                      sol(2L, 2L, 2L, 200L),
                      sol(2L, 2L, 3L, 200L)));
        testScan(IndexOrder.SPO, subj(2), pred(), obj(), cxt(), new long[] { 0L },
                 list(sol(2L, 1L, 2L, 100L),
                      sol(2L, 2L, 2L, 200L),
                      sol(2L, 2L, 3L, 200L)));
        testScan(IndexOrder.SPO, subj(2), pred(), obj(), cxt(100), new long[] { 100L },
                 list(sol(2L, 1L, 2L, 100L)));
        // Subject 2 has no quad in graph 300, so the SPOC scan returns only the graph-100 quad.
        testScan(IndexOrder.SPOC, subj(2), pred(), obj(), cxt(), new long[] { 100L, 300L },
                 list(sol(2L, 1L, 2L, 100L)));
        // A subject absent from the data yields no solutions.
        testScan(IndexOrder.SPO, subj(4), pred(), obj(),
                 list());

    }

    @Test
    public void testP() throws Exception {
        testScan(IndexOrder.PSO, subj(), pred(1), obj(),
                 list(sol(1L, 1L, 1L), sol(2L, 1L, 1L)));
        testScan(IndexOrder.PSO, subj(), pred(2), obj(),
                 list(sol(2L, 2L, 1L), sol(3L, 2L, 1L)));
        // Predicate 2 with object 3 exists only in context 200, which the default graph list
        // excludes.
        testScan(IndexOrder.POS, subj(), pred(2), obj(3),
                 list());
    }

    @Test
    public void testO() throws Exception {
        testScan(IndexOrder.OSP, subj(), pred(), obj(1),
                 list(sol(1L, 1L, 1L),
                      sol(2L, 1L, 1L),
                      sol(2L, 2L, 1L),
                      sol(3L, 2L, 1L)));
        // Object 3 appears once in context 200 and once in 300.
        testScan(IndexOrder.OSP, subj(), pred(), obj(3), cxt(), new long[] { -2L },
                 list(sol(2L, 2L, 3L, 200L),
                      sol(3L, 3L, 3L, 300L)));
        // All quads with object 3 lie in contexts the default list excludes, so nothing is
        // returned.
        testScan(IndexOrder.OSP, subj(), pred(), obj(3),
                 list());
    }

    @Test
    public void testSP() throws Exception {
        testScan(IndexOrder.SPO, subj(1), pred(1), obj(),
                 list(sol(1L, 1L, 1L)));
        testScan(IndexOrder.SPO, subj(2), pred(1), obj(),
                 list(sol(2L, 1L, 1L)));
        testScan(IndexOrder.SPO, subj(2), pred(2), obj(),
                 list(sol(2L, 2L, 1L)));
        testScan(IndexOrder.SPO, subj(3), pred(2), obj(),
                 list(sol(3L, 2L, 1L)));
        // Subject 1 has only predicate 1, so binding predicate 2 matches nothing.
        testScan(IndexOrder.SPO, subj(1), pred(2), obj(),
                 list());
    }

    @Test
    public void testPO() throws Exception {
        testScan(IndexOrder.POS, subj(), pred(1), obj(1),
                 list(sol(1L, 1L, 1L), sol(2L, 1L, 1L)));
        testScan(IndexOrder.POS, subj(), pred(2), obj(1),
                 list(sol(2L, 2L, 1L), sol(3L, 2L, 1L)));
        testScan(IndexOrder.POS, subj(), pred(2), obj(3),
                 list());
    }

    @Test
    public void testSO() throws Exception {
        testScan(IndexOrder.SOP, subj(1), pred(), obj(1),
                 list(sol(1L, 1L, 1L)));
        testScan(IndexOrder.SOP, subj(2), pred(), obj(1),
                 list(sol(2L, 1L, 1L), sol(2L, 2L, 1L)));
        testScan(IndexOrder.SOP, subj(3), pred(), obj(1),
                 list(sol(3L, 2L, 1L)));
        testScan(IndexOrder.SOP, subj(1), pred(), obj(3),
                 list());
    }

    @Test
    public void testSPO() throws Exception {
        testScan(IndexOrder.SPO, subj(1), pred(1), obj(1),
                 list(sol(1L, 1L, 1L)));
        testScan(IndexOrder.SPO, subj(2), pred(1), obj(1),
                 list(sol(2L, 1L, 1L)));
        testScan(IndexOrder.SPO, subj(2), pred(2), obj(1),
                 list(sol(2L, 2L, 1L)));
        testScan(IndexOrder.SPO, subj(3), pred(2), obj(1),
                 list(sol(3L, 2L, 1L)));
        testScan(IndexOrder.SPO, subj(1), pred(2), obj(3),
                 list());
    }

    /**
     * The short form uses no context variable and the default graph list {-1}.
     */
    public void testScan(IndexOrder theOrder, Variable theSubject, Variable thePredicate, Variable theObject, Collection<Solution> theEntries) throws Exception {
        testScan(theOrder, theSubject, thePredicate, theObject, null, new long[] { -1L }, theEntries);
    }

    public void testScan(IndexOrder theOrder, Variable theSubject, Variable thePredicate, Variable theObject, Variable theContext, long[] theNamedGraphs, Collection<Solution> theEntries) throws Exception {
        IndexConnection aConn = aIndex.openConnection();
        try {
            // The execution context width, 3 or 4, matches the number of columns the expected
            // solutions carry.
            IndexScan aScan = new IndexScan(new ExecutionContext(ConnectableIndex.of(aConn), theContext == null ? 3 : 4), theOrder, -1, theSubject, thePredicate, theObject, theContext, theNamedGraphs);
            assertSolutionEquals(theEntries, aScan);
        }
        finally {
            // The connection is closed even when an assertion fails.
            aConn.close();
        }
    }

    /**
     * Order matters: the nth expected solution must equal the nth produced, and any extra solution
     * fails the test.
     */
    private void assertSolutionEquals(final Collection<Solution> theEntries, final Operator theOperator) throws OperatorException {
        for (final Solution aEntry : theEntries) {
            Assert.assertTrue("Missing solution " + aEntry, theOperator.hasNext());
            Solution aSoln = theOperator.next();
            Assert.assertEquals(aEntry, aSoln);
        }
        if (theOperator.hasNext()) {
            Assert.fail("Unexpected solution " + theOperator.next());
        }
    }
}
