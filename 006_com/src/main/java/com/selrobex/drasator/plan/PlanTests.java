/*
 * Exercises the query planner end to end. SPARQL text is turned into a Plan by PlanGenerator
 * against an IndexReader and is often rewritten by OptimizationPipeline. The result is then either
 * inspected node by node or translated into operators and run against the same index. Plan shapes
 * are checked by casting down a known chain of nodes, or by walking the tree with anonymous
 * BasePlanNodeVisitor subclasses that assert on the JoinPlanNode or FilterPlanNode nodes they
 * meet. Class-level setup starts an embedded server and a "mem" test database once for all tests,
 * while most tests build their own index and release it in a finally block. Every plan that is
 * translated or executed first passes through PlanUtil.setUniqueSortTypes.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.openrdf.util.AdunaIterations;
import com.selrobex.common.openrdf.vocabulary.DC;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.index.DummyIndexReader;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.DrasatorIndexLoader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutablePlans;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.EmptyOperator;
import com.selrobex.drasator.plan.eval.operator.FilterOperator;
import com.selrobex.drasator.plan.eval.operator.JoinOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ProjectionOperator;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.eval.operator.SingletonOperator;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openrdf.query.QueryResults;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.rio.RDFFormat;

/**
 * No fields: all state lives in locals of each test, apart from the server and database that the
 * static setup methods start and stop.
 */
public class PlanTests {

    /**
     * Runs once before any test, in this order: set up the environment, reset the home, start the
     * embedded server, then create the single "mem" test database through initTestDbs.
     */
    @BeforeClass
    public static void beforeClass() throws Exception {
        TestEnvironment.setUp();

        TestEnvironment.resetHome();

        TestUtil.startEmbeddedServer();

        TestUtil.initTestDbs(Arrays.asList("mem"));
    }

    /**
     * Stops the embedded server started in beforeClass once every test in the class has finished.
     */
    @AfterClass
    public static void afterClass() throws DrasatorException {
        TestUtil.killEmbeddedServer();
    }

    /**
     * Runs after each test, so credentials left by one test are cleared before the next test
     * starts.
     */
    @After
    public void after(){
        TestUtil.cleanCredentials();
    }
    
    /**
     * A triple pattern with a literal subject parses as SPARQL but cannot match stored RDF, so the
     * planner is expected to produce an Empty node in place of a scan.
     */
    @Test
    public void testNoLiteralsInTheSubjectChampagneRoom() throws Exception {
        IndexConnection aConn = TestUtil.createEmptyIndex().openConnection();
        try {
            Plan aPlan = PlanGenerator.Instance.createPlan(aConn.getReader(),
                TestUtil.parse("select * where { " +
                "'its valid to have a literal as a subject in SPARQL' <urn:but_not_in_RDF> 'so this is not really a legit query'. " +
                "}")
            );
            
            PlanNode aNode = aPlan.getNode();
            // The root is expected to be the projection for SELECT *. If the planner wraps the
            // node differently, this cast throws ClassCastException and the test fails.
            aNode = ((ProjectionPlanNode)aNode).getArg();
            
            Assert.assertEquals(PlanNodeType.Empty, aNode.getType());
        }
        finally {
            aConn.close();
        }
    }

    /**
     * Translates the hand-built plan from makeTestPlan into operators. The operator tree must have
     * exactly the same nesting, and each scan must keep its index order, its variable positions
     * and a null context.
     */
    @Test
    public void testTranslate() throws Exception {
        IndexConnection aConn = TestUtil.createEmptyIndex().openConnection();
        IndexReader aReader = aConn.getReader();

        try {
            // setUniqueSortTypes is applied to the raw node tree before it is wrapped in a Plan,
            // so the PlanVarInfo built from aRoot on the next line sees the returned tree.
            PlanNode aRoot = PlanUtil.setUniqueSortTypes( makeTestPlan(), aReader );

            // The ExecutionContext wraps the open connection, so the operators are built against
            // this empty index using the translator that TestUtil supplies.
            Operator aOp = TestUtil.getTranslator().translate(new ExecutionContext(ConnectableIndex.of(aConn), 5), Plan.create(aRoot, PlanVarInfo.create(aRoot)));

            org.junit.Assert.assertTrue(aOp instanceof ProjectionOperator);

            // Walk down the tree: projection, then the filter built from bound(?0), then the merge
            // join.
            aOp = ((UnaryOperator)aOp).getArg();

            org.junit.Assert.assertTrue(aOp instanceof FilterOperator);
            Assert.assertEquals(Bound.class, ((FilterOperator)aOp).getFilter().getClass());

            org.junit.Assert.assertTrue(((UnaryOperator)aOp).getArg() instanceof JoinOperator);

            BinaryOperator aBinaryOp = (BinaryOperator)((UnaryOperator)aOp).getArg();

            // The right arguments mirror makeTestPlan from the outside in: empty under the merge
            // join, singleton under the hash join, then the second scan under the innermost join.
            org.junit.Assert.assertTrue(aBinaryOp.getRightArg() instanceof EmptyOperator);
            org.junit.Assert.assertTrue(aBinaryOp.getLeftArg() instanceof JoinOperator);

            aBinaryOp = (BinaryOperator)aBinaryOp.getLeftArg();

            org.junit.Assert.assertTrue(aBinaryOp.getRightArg() instanceof SingletonOperator);
            org.junit.Assert.assertTrue(aBinaryOp.getLeftArg() instanceof JoinOperator);

            aBinaryOp = (BinaryOperator)aBinaryOp.getLeftArg();
            org.junit.Assert.assertTrue(aBinaryOp.getRightArg() instanceof ScanOperator);
            org.junit.Assert.assertTrue(aBinaryOp.getLeftArg() instanceof ScanOperator);

            // The left scan is bgp(?0, ?1, ?2): subject, predicate and object take variables 0, 1
            // and 2. getVars is compared as an ordered list, so it must come back as [0, 1, 2].
            ScanOperator aScan = (ScanOperator) aBinaryOp.getLeftArg();
            Assert.assertEquals(IndexOrder.OSP, aScan.getIndexOrder());
            Assert.assertEquals(new Variable(0), aScan.getSubject());
            Assert.assertEquals(new Variable(1), aScan.getPredicate());
            Assert.assertEquals(new Variable(2), aScan.getObject());
            org.junit.Assert.assertTrue(aScan.getContext() == null);

            Assert.assertEquals(Lists.newArrayList(0, 1, 2), Lists.newArrayList(aScan.getVars()));

            // The right scan is bgp(?4, ?3, ?2) and shares ?2 with the left scan in the object
            // position. Its vars are compared as a set, so {4, 3, 2} passes whatever order getVars
            // returns them in.
            aScan = (ScanOperator) aBinaryOp.getRightArg();
            Assert.assertEquals(IndexOrder.OSP, aScan.getIndexOrder());
            Assert.assertEquals(new Variable(4), aScan.getSubject());
            Assert.assertEquals(new Variable(3), aScan.getPredicate());
            Assert.assertEquals(new Variable(2), aScan.getObject());
            org.junit.Assert.assertTrue(aScan.getContext() == null);

            Assert.assertEquals(Sets.newHashSet(4, 3, 2), Sets.newHashSet(aScan.getVars()));
        }
        finally {
            // The reader is closed before the connection it was taken from.
            IndexUtils.closeQuietly(aReader);
            IndexUtils.closeQuietly(aConn);
        }
    }

    /**
     * Loads a Turtle file into an in-memory index and plans a query mixing OPTIONAL, UNION and a
     * blank-node pattern. Optimization must not raise the root cost, and it must not change the
     * answers compared with the unoptimized plan.
     */
    @Test
    public void testOptimize() throws Exception {
        File aData = new File(TestEnvironment.projectHome(), "test/data/data-r2/optional/complex-data-1.ttl");
        String aQueryStr = "PREFIX  foaf:   <http://xmlns.com/foaf/0.1/>" + "\n" +
                           "PREFIX    ex:   <http://example.org/things#>" + "\n" +
                           "SELECT ?id ?ssn" + "\n" +
                           "WHERE " + "\n" +
                           "{ " + "\n" +
                           "    OPTIONAL { " + "\n" +
                           "        { ?person ex:empId ?id } UNION { ?person ex:ssn ?ssn } " + "\n" +
                           "    }. " + "\n" +
                           "    ?person " + "\n" +
                           "        a foaf:Person;" + "\n" +
                           "        foaf:name ?name . " + "\n" +
                           "        [] foaf:name ?name;" + "\n" +
                           "           foaf:nick ?nick.\n" +
                           "} ";
        IndexBulkLoader aLoader = TestUtil.createMemLoader();
        DrasatorIndexLoader.load(aLoader, new FileInputStream(aData), RDFFormat.TURTLE);
        // Once loading has finished, the loader is built into an Index, and the connection below
        // is opened on that built index.
        Index aIndex = aLoader.build();
        
        IndexConnection aConn = aIndex.openConnection();
        try {
            IndexReader aReader = aConn.getReader();
            // Sort types are set on the generated plan, and that plan is then the input to
            // optimize. Both plans read through the same reader.
            Plan aPlan = PlanUtil.setUniqueSortTypes(PlanGenerator.Instance.createPlan(aReader, aQueryStr), aReader);
            Plan aOptimizedPlan = OptimizationPipeline.optimize(aReader, aPlan);

            // Using <= lets the optimizer keep the cost unchanged when it finds no cheaper plan.
            org.junit.Assert.assertTrue( aOptimizedPlan.getNode().getCost() <= aPlan.getNode().getCost() );

            // Both plans run on the same connection, so any difference between the two results
            // comes from the plan and not from the data.
            TupleQueryResult aUnOptResult = ExecutablePlans.executeSelect(ExecutablePlans.create(ConnectableIndex.of(aConn), aPlan));
            TupleQueryResult aOptResult = ExecutablePlans.executeSelect(ExecutablePlans.create(ConnectableIndex.of(aConn), aOptimizedPlan));

            // QueryResults.equals compares the bindings of both results regardless of their order,
            // so an optimized plan that emits rows in another order still passes.
            org.junit.Assert.assertTrue( QueryResults.equals(aUnOptResult, aOptResult));
        }
        finally {
            IndexUtils.closeQuietly(aConn);
            IndexUtils.closeQuietly(aIndex);
        }
    }

    /**
     * Builds the plan inside out: projection(0..4) over filter(bound(?0)) over a merge join with
     * an empty right side, over a hash join with a singleton right side, over a join of two OSP
     * scans. The innermost join gets no explicit join type, and testTranslate checks the
     * translated operators against this exact nesting.
     */
    private PlanNode makeTestPlan() throws IndexException {
        PlanNode aRoot = PlanNodes.join().left(
                                             PlanNodes.scan().order(IndexOrder.OSP)
                                             .bgp(new Variable(0), new Variable(1), new Variable(2)).build()
                                         )
                                         .right(
                                             PlanNodes.scan().order(IndexOrder.OSP)
                                             .bgp(new Variable(4), new Variable(3), new Variable(2)).build()
                                         ).build();

        // Each step wraps the previous root as the left argument. The tree therefore deepens on
        // the left, and the last node built ends up at the top.
        aRoot = PlanNodes.join().hash().left(aRoot).right(PlanNodes.singleton()).build();

        aRoot = PlanNodes.join().merge().left(aRoot).right(PlanNodes.empty()).build();

        // The filter keeps rows where variable 0 is bound; testTranslate expects it as a Bound
        // expression on the FilterOperator.
        aRoot = PlanNodes.filter(ValueProviders.bound(PlanNodes.var(0)), aRoot);

        // The projection keeps all five variables, 0 to 4, that the two scans introduce.
        aRoot = PlanNodes.projection(Projection.project(0, 1, 2, 3, 4), aRoot);

        return aRoot;
    }


    /**
     * The FILTER compares ?name1 and ?name2, and neither appears in any triple pattern, so both
     * are unbound in every row. The test passes as long as planning and evaluation finish without
     * throwing.
     */
    @Test
    public void testNoNPEsFromUnboundVars() throws Exception {
        String aQuery = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>" + '\n' +
                "PREFIX foaf: <http://xmlns.com/foaf/0.1/>" + '\n' +
                "PREFIX bench: <http://localhost/vocabulary/bench/>" + '\n' +
                "PREFIX dc: <http://purl.org/dc/elements/1.1/>" + '\n' + '\n' +
                "Select * {" + '\n' +
                " ?inproc rdf:type bench:Inproceedings ." + '\n' +
                " ?inproc dc:creator ?person2 ." + '\n' +
                " FILTER (?name1=?name2)" + '\n' +
                "}";

        //
        // Load the test data into an in-memory index.
        //
        IndexBulkLoader aLoader = TestUtil.createMemLoader();

        // The sp2b sample is read as N-Triples from the project's test data directory into the
        // in-memory loader.
        DrasatorIndexLoader.load(aLoader, new FileInputStream(new File(TestEnvironment.projectHome(), "test/data/sp2b_for_testing.nt")), RDFFormat.NTRIPLES);

        Index aIndex = aLoader.build();
        
        IndexConnection aConn = aIndex.openConnection();

        try {
            IndexReader aReader = aConn.getReader();
            Plan aPlan = PlanUtil.setUniqueSortTypes(PlanGenerator.Instance.createPlan(aReader, aQuery), aReader);

            ExecutablePlan aExecPlan = ExecutablePlans.create(ConnectableIndex.of(aConn), aPlan);

            // The plan is run through executeAsk, and consume drains the result so every row is
            // evaluated. An exception during evaluation fails the test.
            AdunaIterations.consume(ExecutablePlans.executeAsk(aExecPlan));
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    /**
     * Checks implicit join detection on an empty index, where only the plan shape matters. An
     * equality filter between ?author and ?author2 is expected to become a real join of the two
     * creator patterns, first in the OPTIONAL form and then with the same patterns as a plain
     * group.
     */
    @Test
    public void testImplicitJoining() throws Exception {
        IndexBulkLoader aLoader = TestUtil.createMemLoader();

        Index aIndex = aLoader.build();
        
        IndexConnection aConn = aIndex.openConnection();

        try {
            IndexReader aReader = aConn.getReader();
            String aOptQuery = "PREFIX dc:      <http://purl.org/dc/elements/1.1/>" + '\n' +
                               "SELECT ?yr ?name ?document" + '\n' +
                               "WHERE {" + '\n' +
                               " ?document dc:creator ?author ." + '\n' +
                               " ?author ?x ?y ." + '\n' +
                               " OPTIONAL {" + '\n' +
                               "   ?document2 dc:creator ?author2" + '\n' +
                               "   FILTER (?author=?author2)" + '\n' +
                               " } FILTER (!bound(?author2))" + '\n' + '}';

            // start with the optional join version
            Plan aPlan = PlanGenerator.Instance.createPlan(aReader, "PREFIX dc:      <http://purl.org/dc/elements/1.1/>" + '\n' +
                                                                    "SELECT ?yr ?name ?document" + '\n' +
                                                                    "WHERE {" + '\n' +
                                                                    " ?document dc:creator ?author ." + '\n' +
                                                                    " ?author ?x ?y ." + '\n' +
                                                                    " OPTIONAL {" + '\n' +
                                                                    "   ?document2 dc:creator ?author2" + '\n' +
                                                                    "   FILTER (?author=?author2)" + '\n' +
                                                                    " } FILTER (!bound(?author2))" + '\n' + '}');
            // Implicit joins are looked for only after optimization; the plan as generated is not
            // checked.
            aPlan = OptimizationPipeline.optimize(aReader, aPlan);

             // run a test to ensure that in the implicit join version there are no loop joins in the plan
             aPlan.getNode().accept(new BasePlanNodeVisitor() {
                 @Override
                 public void visit(JoinPlanNode theNode) {
                     // Every join visited must be something other than a loop join. For the outer
                     // (OPTIONAL) join, the equality condition is expected to have been taken out
                     // of the join, leaving getCondition null.
                     org.junit.Assert.assertTrue("There should be no loop joins in the plan because of the implicit join detection", theNode.getJoinType() != JoinType.Loop);
                     
                     if (theNode.isOuter()) {
                         org.junit.Assert.assertTrue("Filter on join should have been removed", theNode.getCondition() == null);
                     }
                 }
             });

            // now, let's try out just using filter that converts the optional into a non-optional
            String aQuery = "PREFIX dc:      <http://purl.org/dc/elements/1.1/>" + '\n' +
                            "SELECT ?yr ?name ?document" + '\n' +
                            "WHERE {" + '\n' +
                            " ?document dc:creator ?author ." + '\n' +
                            " ?author ?x ?y ." + '\n' +
                            "   ?document2 dc:creator ?author2" + '\n' +
                            "   FILTER (?author=?author2)" + '\n' + '}';
            // The same patterns without OPTIONAL, so the equality filter now sits over inner
            // joins.
            aPlan = PlanGenerator.Instance.createPlan(aReader, "PREFIX dc:      <http://purl.org/dc/elements/1.1/>" + '\n' +
                                                               "SELECT ?yr ?name ?document" + '\n' +
                                                               "WHERE {" + '\n' +
                                                               " ?document dc:creator ?author ." + '\n' +
                                                               " ?author ?x ?y ." + '\n' +
                                                               "   ?document2 dc:creator ?author2" + '\n' +
                                                               "   FILTER (?author=?author2)" + '\n' + '}');
            // The new plan replaces aPlan and is optimized from scratch before it is walked.
            aPlan = OptimizationPipeline.optimize(aReader, aPlan);

            // run a test to ensure that in the implicit join version there are no loop joins in the plan
            // this test runs through the plan looking for loop joins, which there shouldn't be none
            aPlan.getNode().accept(new BasePlanNodeVisitor() {
                @Override
                public void visit(JoinPlanNode theNode) {
                    // Any loop join left means the equality was not used to join the two creator
                    // patterns.
                    org.junit.Assert.assertTrue("There should be no loop joins in the plan because of the implicit join detection", theNode.getJoinType() != JoinType.Loop);
                }

                @Override
                public void visit(FilterPlanNode theFilter) {
                    // Meeting any FilterPlanNode fails the test. The filter holds only the
                    // equality, so once that equality is absorbed nothing of the filter should
                    // remain.
                    org.junit.Assert.fail("There should be no filter left in the plan, it is supposed to be removed as part of the implicit join"); 
                }
            });
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    /**
     * Like testImplicitJoining, but the filter adds bound(?author2) with &&. The equality part is
     * expected to be absorbed into the join while the bound test survives on its own.
     */
    @Test
    public void testImplicitJoiningWithAdditionalClause() throws Exception {
        IndexBulkLoader aLoader = TestUtil.createMemLoader();

        Index aIndex = aLoader.build();
        
        IndexConnection aConn = aIndex.openConnection();

        try {
            IndexReader aReader = aConn.getReader();
            // first do the optional join case
            String aOptQuery = "PREFIX dc:      <http://purl.org/dc/elements/1.1/>" + '\n' +
                               "SELECT ?yr ?name ?document" + '\n' +
                               "WHERE {" + '\n' +
                               " ?document dc:creator ?author ." + '\n' +
                               " ?author ?x ?y ." + '\n' +
                               " OPTIONAL {" + '\n' +
                               "   ?document2 dc:creator ?author2" + '\n' +
                               "   FILTER (?author=?author2 && bound(?author2))" + '\n' +
                               " }" + '\n' + '}';
            Plan aPlan = PlanGenerator.Instance.createPlan(aReader, aOptQuery);
            // The plan is optimized before it is checked, as in testImplicitJoining.
            aPlan = OptimizationPipeline.optimize(aReader, aPlan);

            // ensure that there are no loop joins and there is a filter after the optimization step
            aPlan.getNode().accept(new BasePlanNodeVisitor() {
                @Override
                public void visit(JoinPlanNode theNode) {
                    org.junit.Assert.assertTrue("There should be no loop joins in the plan because of the implicit join detection", theNode.getJoinType() != JoinType.Loop);

                    // For the OPTIONAL join the condition must remain, reduced from the And to
                    // just its Bound operand.
                    if (theNode.isOuter()) {
                        org.junit.Assert.assertTrue("Filter should not have been removed", theNode.getCondition() != null);
                        org.junit.Assert.assertTrue("Filter should just be a bound test now", theNode.getCondition() instanceof Bound);
                    }
                }
            });

            // now let's try it out in the mandatory join version, we want the filter to be maintained in the plan
            // but just be the bound expr at this point
            String aQuery = "PREFIX dc:      <http://purl.org/dc/elements/1.1/>" + '\n' +
                            "SELECT ?yr ?name ?document" + '\n' +
                            "WHERE {" + '\n' +
                            " ?document dc:creator ?author ." + '\n' +
                            " ?author ?x ?y ." + '\n' +
                            "   ?document2 dc:creator ?author2" + '\n' +
                            "   FILTER (?author=?author2 && bound(?author2))" + '\n' + '}';
            aPlan = PlanGenerator.Instance.createPlan(aReader, aQuery);
            aPlan = OptimizationPipeline.optimize(aReader, aPlan);

            // this test runs through the plan looking for loop joins, which there shouldn't be none
            final AtomicBoolean b = new AtomicBoolean(false);
            aPlan.getNode().accept(new BasePlanNodeVisitor() {
                @Override
                public void visit(JoinPlanNode theNode) {
                    org.junit.Assert.assertTrue("There should be no loop joins in the plan because of the implicit join detection", theNode.getJoinType() != JoinType.Loop);

                    // After the loop-join check, the join is passed on to the base class's
                    // binaryVisit.
                    super.binaryVisit(theNode);
                }

                @Override
                public void visit(FilterPlanNode theFilter) {
                    // Records that at least one filter was met, and that filter's condition must
                    // be only the Bound test.
                    b.set(true);
                    org.junit.Assert.assertTrue("Filter should just be a bound test now", theFilter.getCondition() instanceof Bound);
                }
            });

            // Fails if the visitor met no FilterPlanNode, that is, if the bound test did not stay
            // in the plan as a filter.
            org.junit.Assert.assertTrue("Should have still had a filter in the plan", b.get());
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    /**
     * Negative case: !sameTerm(?v1, ?v2) && ?v1 = ?v2 compares the objects of two separate
     * patterns. The test expects the And to stay whole, with Not first and Compare second, rather
     * than being split up.
     */
    @Test
    public void testNotImplicitJoin() throws Exception {
        IndexBulkLoader aLoader = TestUtil.createMemLoader();

        Index aIndex = aLoader.build();
        
        IndexConnection aConn = aIndex.openConnection();

        try {
            IndexReader aReader = aConn.getReader();
            String s = "" +
                    '\n' +
                    "PREFIX     :    <http://example.org/things#>" + '\n' +
                    '\n' +
                    "SELECT *" + '\n' +
                    "{" + '\n' +
                    "    ?x1 :p ?v1 ." + '\n' +
                    "    ?x2 :p ?v2 ." + '\n' +
                    "    FILTER ( !sameTerm(?v1, ?v2) && ?v1 = ?v2 )" + '\n' +
                    "}" + '\n';
            Plan aPlan = PlanGenerator.Instance.createPlan(aReader, s);
            aPlan = OptimizationPipeline.optimize(aReader, aPlan);

            // The flag records that the filter was reached at all; see the check after the walk.
            final AtomicBoolean b = new AtomicBoolean(false);
            aPlan.getNode().accept(new BasePlanNodeVisitor() {
                @Override
                public void visit(FilterPlanNode theNode) {
                    b.set(true);

                    // The casts on the next two lines rely on this assertion having passed, so a
                    // non-And condition fails here with a message instead of with a
                    // ClassCastException.
                    org.junit.Assert.assertTrue("Filter condition should still be intact as an And", theNode.getCondition() instanceof And);
                    org.junit.Assert.assertTrue("Filter condition should still be intact as a Not", ((And)theNode.getCondition()).getFirstArg() instanceof Not);
                    org.junit.Assert.assertTrue("Filter condition should still be intact as a Compare", ((And)theNode.getCondition()).getSecondArg() instanceof Compare);
                }
            });

            // Without this flag, a plan with no filter at all would pass, since the visitor's
            // assertions only run when a filter is met.
            org.junit.Assert.assertTrue("Filter should still be present in query model", b.get());
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    /**
     * Negative case for a disjunction. With ?author=?author2 || bound(?author2), a row can pass
     * through the bound test without the equality holding, so the test expects no implicit join.
     */
    @Test
    public void testNotImplicitJoiningBecauseOfOrCondition() throws Exception {
        IndexBulkLoader aLoader = TestUtil.createMemLoader();
        Index aIndex = aLoader.build();
        
        IndexConnection aConn = aIndex.openConnection();

        try {
            IndexReader aReader = aConn.getReader();
            // first do the optional join case
            String aOptQuery = "PREFIX dc:      <http://purl.org/dc/elements/1.1/>" + '\n' +
                               "SELECT ?yr ?name ?document" + '\n' +
                               "WHERE {" + '\n' +
                               " ?document dc:creator ?author ." + '\n' +
                               " ?author ?x ?y ." + '\n' +
                               " OPTIONAL {" + '\n' +
                               "   ?document2 dc:creator ?author2" + '\n' +
                               "   FILTER (?author=?author2 || bound(?author2))" + '\n' +
                               " }" + '\n' + '}';
            Plan aPlan = PlanGenerator.Instance.createPlan(aReader, aOptQuery);
            // Optimization runs first; the visitor then checks only the outer join.
            aPlan = OptimizationPipeline.optimize(aReader, aPlan);

            // ensure that the outer join is still a loop join and keeps its filter after the optimization step
            aPlan.getNode().accept(new BasePlanNodeVisitor() {
                @Override
                public void visit(JoinPlanNode theNode) {
                    if (theNode.isOuter()) {
                        // there should still be a filter
                        org.junit.Assert.assertTrue("The outer join should still be a loop join", theNode.getJoinType() == JoinType.Loop);
                        org.junit.Assert.assertTrue("Filter should not have been removed", theNode.getCondition() != null);
                    }
                }
            });

            // now let's try it out in the mandatory join version, we want the filter to be maintained in the plan
            String aQuery = "PREFIX dc:      <http://purl.org/dc/elements/1.1/>" + '\n' +
                            "SELECT ?yr ?name ?document" + '\n' +
                            "WHERE {" + '\n' +
                            " ?document dc:creator ?author ." + '\n' +
                            " ?author ?x ?y ." + '\n' +
                            "   ?document2 dc:contributor ?author2" + '\n' +
                            "   FILTER (?author=?author2 || bound(?author2))" + '\n' + '}';
            // In the plain version the second pattern uses dc:contributor, so its scan can be
            // picked out by predicate below.
            aPlan = PlanGenerator.Instance.createPlan(aReader, aQuery);
            aPlan = OptimizationPipeline.optimize(aReader, aPlan);

            // joins over the contributor scan should still be loop joins
            final AtomicBoolean b = new AtomicBoolean(false);
            aPlan.getNode().accept(new BasePlanNodeVisitor() {
                @Override
                public void visit(JoinPlanNode theNode) {
                    // Only joins with a contributor scan directly as their left or right child are
                    // checked, by comparing the scan predicate's value with the contributor term
                    // of the DC vocabulary. Joins further away from that scan are not asserted on.
                    if ((theNode.getLeft() instanceof ScanNode && DC.ontology().contributor.equals(((ScanNode)theNode.getLeft()).getPredicate().getValue())) ||
                        (theNode.getRight() instanceof ScanNode && DC.ontology().contributor.equals(((ScanNode)theNode.getRight()).getPredicate().getValue()))) {
                        // ensure the join is still a loop join
                        org.junit.Assert.assertTrue("The join should still be a loop join", theNode.getJoinType() == JoinType.Loop);
                    }
                }

                @Override
                public void visit(FilterPlanNode theFilter) {
                    // Any filter sets the flag; its condition is not inspected in this test.
                    b.set(true);
                }
            });

            // Fails if the disjunctive filter vanished from the plain version.
            org.junit.Assert.assertTrue("Should have still had a filter in the plan", b.get());
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    /**
     * Negative case: ?author occurs only as the object of dc:creator. Unlike testImplicitJoining,
     * no ?author ?x ?y pattern puts it in subject position, and the test expects no implicit join
     * in either form.
     */
    @Test
    public void testNoImplicitJoiningBecauseNonResourceVar() throws Exception {
        IndexBulkLoader aLoader = TestUtil.createMemLoader();
        Index aIndex = aLoader.build();
        
        IndexConnection aConn = aIndex.openConnection();

        try {
            IndexReader aReader = aConn.getReader();
            // first do the optional join case
            String aOptQuery = "PREFIX dc:      <http://purl.org/dc/elements/1.1/>" + '\n' +
                               "SELECT ?yr ?name ?document" + '\n' +
                               "WHERE {" + '\n' +
                               " ?document dc:creator ?author ." + '\n' +
                               " OPTIONAL {" + '\n' +
                               "   ?document2 dc:creator ?author2" + '\n' +
                               "   FILTER (?author=?author2)" + '\n' +
                               " }" + '\n' + '}';
            Plan aPlan = PlanGenerator.Instance.createPlan(aReader, aOptQuery);
            aPlan = OptimizationPipeline.optimize(aReader, aPlan);

            // ensure that the outer join is still a loop join and keeps its filter after the optimization step
            aPlan.getNode().accept(new BasePlanNodeVisitor() {
                @Override
                public void visit(JoinPlanNode theNode) {
                    if (theNode.isOuter()) {
                        // there should still be a filter
                        org.junit.Assert.assertTrue("The outer join should still be a loop join", theNode.getJoinType() == JoinType.Loop);
                        org.junit.Assert.assertTrue("Filter should not have been removed", theNode.getCondition() != null);
                    }
                }
            });

            // now let's try it out in the mandatory join version, we want the filter to be maintained in the plan
            String aQuery = "PREFIX dc:      <http://purl.org/dc/elements/1.1/>" + '\n' +
                            "SELECT ?yr ?name ?document" + '\n' +
                            "WHERE {" + '\n' +
                            " ?document dc:creator ?author ." + '\n' +
                            "   ?document2 dc:creator ?author2" + '\n' +
                            "   FILTER (?author=?author2)" + '\n' + '}';
            aPlan = PlanGenerator.Instance.createPlan(aReader, aQuery);
            aPlan = OptimizationPipeline.optimize(aReader, aPlan);

            // every join in the plan should still be a loop join
            final AtomicBoolean b = new AtomicBoolean(false);
            aPlan.getNode().accept(new BasePlanNodeVisitor() {
                @Override
                public void visit(JoinPlanNode theNode) {
                    // ensure the join is still a loop join
                    org.junit.Assert.assertTrue("The outer join should still be a loop join", theNode.getJoinType() == JoinType.Loop);
                    org.junit.Assert.assertTrue("Filter should not have been removed", theNode.getCondition() != null);
                }

                @Override
                public void visit(FilterPlanNode theFilter) {
                    // The filter must still be present as its own node, in addition to the
                    // conditions checked on the joins.
                    b.set(true);
                }
            });

            org.junit.Assert.assertTrue("Should have still had a filter in the plan", b.get());
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    /**
     * GROUP BY names ?unboundVar1 and ?unboundVar2, which no pattern binds. The planner is
     * expected to keep only ?boundVar and ?s as group variables, and the plan must still execute.
     */
    @Test
    public void testUnboundGroupByVariables() throws Exception {

        String aQuery = "select distinct ?boundVar (COUNT(?boundVar) as ?count)  \n" +
                "    where {\n" +
                "        ?s a ?boundVar .\n" +
                "    }\n" +
                "    GROUP BY ?boundVar ?s ?unboundVar1 ?unboundVar2";

        IndexBulkLoader aLoader = TestUtil.createMemLoader();

        Index aIndex = aLoader.build();
        
        IndexConnection aConn = aIndex.openConnection();

        try {
            IndexReader aReader = aConn.getReader();
            Plan aPlan = PlanGenerator.Instance.createPlan(aReader, aQuery);

            // lets verify the plan is correct in its attempt to detect and ignore variables that are unbound from the DB
            PlanNode aNode = aPlan.getNode();
            // The cast chain assumes DISTINCT at the root, then the projection, then the group.
            // Any other shape fails with ClassCastException.
            ProjectionPlanNodeImpl aProjection = (ProjectionPlanNodeImpl) ((DistinctPlanNodeImpl) aNode).getArg();
            List<Integer> aGroupVars = ((GroupPlanNodeImpl) aProjection.getArg()).getGroupVars();

            // Four GROUP BY variables minus the two that no pattern binds leaves 2.
            org.junit.Assert.assertTrue("Group vars should contain only two bound variables: ?boundVar and ?s", aGroupVars.size() == 2);

            // Sort types are set only after the group variables have been inspected, and before
            // the plan is wrapped for execution.
            aPlan = PlanUtil.setUniqueSortTypes(aPlan, aReader);
            ExecutablePlan aExecPlan = ExecutablePlans.create(ConnectableIndex.of(aConn), aPlan);

            // The result is drained so the grouping actually runs over the empty index, and any
            // exception fails the test.
            AdunaIterations.consume(ExecutablePlans.executeSelect(aExecPlan));
        }
        finally {
            aConn.close();
            aIndex.close();
        }
    }

    /**
     * Loads one triple into a named graph from TriG, then plans a query whose single FROM names
     * that graph. The planner is expected to turn the FROM into the context of the scan.
     */
    @Test
    public void testSingleNamedGraphIsContext() throws Exception {
        Index aIndex = null;
        IndexConnection aConn = null;

        String ADX = "urn:x-acme:activeDirectory";

        try {
            //
            // Vanilla named graph containing a single fact.
            //
            final String aIn = "<" + ADX + "> {" +
                    "<http://schemas.corpnet.example/activeDirectory/user#SOME_USER> a <http://schemas.corpnet.example/activeDirectory.owl#User>. " +
                    '}';

            IndexBulkLoader aStore = TestUtil.createMemLoader();

            try {
                // The data is read from the in-memory string. A load failure prints its stack
                // trace and fails the test with its message rather than propagating.
                InputStream aStream = new ByteArrayInputStream(aIn.getBytes());

                DrasatorIndexLoader.load(aStore, aStream, RDFFormat.TRIG);

                aStream.close();
            }
            catch (Exception e) {
                e.printStackTrace();

                org.junit.Assert.fail(e.getMessage());
            }
            
            // The index is built only after loading, whether or not the stream closed normally.
            aIndex = aStore.build();
            
            aConn = aIndex.openConnection();

            String aQuery = "PREFIX ads: <http://schemas.corpnet.example/activeDirectory.owl#>\n" +
                    "select * \n" +
                    "from <" + ADX + ">\n" +
                    "where\n" +
                    "{\n" +
                    "  ?h a ads:User\n" +
                    '}';

            // This createPlan call takes the query parsed by TestUtil.parse, not the query string.
            Plan aPlan = PlanGenerator.Instance.createPlan(aConn.getReader(), TestUtil.parse(aQuery));

            // The root is taken to be a unary node, the projection for SELECT *, sitting directly
            // over the single scan for ?h a ads:User.
            ScanNode aScan = (ScanNode) ((UnaryPlanNode) aPlan.getNode()).getArg();

            // The scan's context must hold the graph URI given in FROM, compared with the URI
            // value built by Values.uri.
            Assert.assertEquals(Values.uri(ADX), aScan.getContext().getValue());
        }
        finally {
            IndexUtils.closeQuietly(aConn);
            IndexUtils.closeQuietly(aIndex);
        }
    }
    
    /**
     * Plans COUNT(DISTINCT ?cr) with no GROUP BY against a DummyIndexReader, so no index is
     * opened. The aggregate is expected to introduce an implicit GroupPlanNode whose group
     * variables equal the projected variables, in the same order.
     */
    @Test
    public void testAggregateAsExtensionElementNoGroupBy() throws Exception {
        String aQueryStr = "PREFIX dcterms: <http://purl.org/dc/terms/> \n"+ 
                "PREFIX fn: <http://www.w3.org/2005/xpath-functions#>\n"+ 
                "PREFIX foaf: <http://xmlns.com/foaf/0.1/>\n"+ 
                "PREFIX lc: <http://jazz.net/ns/lc#> \n"+ 
                "PREFIX oslc:<http://open-services.net/ns/core#> \n"+ 
                "PREFIX oslc_cm: <http://open-services.net/ns/cm#> \n"+ 
                "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> \n"+ 
                "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#> \n"+ 
                "PREFIX xsd: <http://www.w3.org/2001/XMLSchema#> \n"+ 
                "\n"+ 
                "SELECT (count(distinct ?cr) as ?c) \n"+ 
                "WHERE {\n"+ 
                "  ## begin project scoping\n"+ 
                "  <http://example.com/lc-Project_ldp-Container/0> rdfs:member ?ccont .\n"+
                "  ?ccont oslc:serviceProvider ?cprov .\n"+ 
                "  ?cr oslc:serviceProvider ?cprov .\n"+ 
                "  ## end project scoping     \n"+ 
                "  ?cr \n"+ 
                "    a oslc_cm:ChangeRequest ;\n"+ 
                "    dcterms:creator ?creator ;\n"+ 
                "    dcterms:identifier ?identifier ;\n"+ 
                "    dcterms:title ?title ;\n"+ 
                "    oslc_cm:status ?status ;\n"+ 
                "    dcterms:created ?created ;\n"+ 
                "    dcterms:modified ?modified .\n"+ 
                "  OPTIONAL {\n"+ 
                "    ?cr dcterms:type ?type\n"+ 
                "  }\n"+ 
                "} \n"+ 
                "ORDER BY ASC(?identifier)";
        
        final Plan aPlan = PlanGenerator.Instance.createPlan(new DummyIndexReader(), aQueryStr);
        
        // find searches the tree for a node matching the GroupPlanNode predicate and returns it as
        // an Optional, absent when there is none.
        final Optional<PlanNode> aOptGroup = PlanNodes.find(aPlan.getNode(), PlanNodes.is(GroupPlanNode.class));
        final Optional<Projection> aProjOpt = PlanNodes.projectionOf(aPlan.getNode());
        
        // Checked before the cast below, so a missing group fails with this message.
        org.junit.Assert.assertTrue("should contain an implicit group", aOptGroup.isPresent());
        
        final GroupPlanNode aGroup = (GroupPlanNode) aOptGroup.get();
        
        // ImmutableList.copyOf turns the projected variables into a List, so it compares with
        // getGroupVars by list equality, which checks order as well as content.
        Assert.assertEquals("group should be all projection variables", ImmutableList.copyOf(aProjOpt.get().getProjectedVariables()), aGroup.getGroupVars());
    }
}
