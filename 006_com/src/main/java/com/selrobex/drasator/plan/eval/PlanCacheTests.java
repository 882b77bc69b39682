/*
 * Checks that plan cache lookups match plans by their structure and ignore incidental state. Plans
 * are either built by hand from plan nodes or generated from SPARQL over a small in-memory index
 * loaded from Turtle test data, then added to a SimplePlanCache or to a connection's plan cache
 * and looked up again. The tests expect a hit when only scan cardinalities or a filter's internal
 * solution differ, and a miss when a bind node or the projected variables differ. One test also
 * checks that replacing a plan's constants and reversing the replacement restores the original
 * plan.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.TestEnvironment;
import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.DrasatorIndexLoader;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.index.dictionary.EmptyMappingDictionary;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanGenerator;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.cache.SimplePlanCache;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ReplaceConstantsNodeVisitor;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.rio.RDFFormat;

/**
 * Tests for plan caching
 */
public class PlanCacheTests {

    /**
     * The flag decides whether a bind node is inserted, which is the only structural difference
     * between two plans built here; everything else, including variable ids 0 to 4, is identical
     * across calls.
     */
    private Plan makeTestPlan(boolean aDemux) throws IndexException {

        PlanNode aRoot;
        // Both scans use OPS order and share variable 2 as their object, so the inner join is on
        // that variable.
        aRoot = PlanNodes.join().left(PlanNodes.scan().order(IndexOrder.OPS).subject(new Variable(0)).predicate(new Variable(1)).object(new Variable(2)).build()).right(PlanNodes.scan().order(IndexOrder.OPS).subject(new Variable(4)).predicate(new Variable(3)).object(new Variable(2)).build()).build();
        aRoot = PlanNodes.join().hash().left(aRoot).right(PlanNodes.singleton()).build();
        aRoot = PlanNodes.join().merge().left(aRoot).right(PlanNodes.empty()).build();
        aRoot = PlanNodes.filter(ValueProviders.bound(PlanNodes.var(0)), aRoot);
        aRoot = aDemux ? PlanNodes.bind().bindTo(0, ValueProviders.variable(0)).arg(aRoot).build() : aRoot;
        aRoot = PlanNodes.projection(Projection.project(0, 1, 2, 3, 4)).arg(aRoot).build();
        // Variable info is derived from the finished root so it covers every variable used by the
        // nodes above.
        return Plan.create(aRoot, PlanVarInfo.create(aRoot));
    }

    /**
     * Sets the given cardinality on each ScanNode the visitor reaches and leaves other node kinds
     * unchanged, giving two plans of identical shape but different cost figures.
     */
    private void assignCardinalities(final Plan thePlan, final double theCard) {

        class FakeCostVisitor extends BasePlanNodeVisitor {
            @Override
            public void visit(final ScanNode theNode) {
                theNode.setCardinality(theCard);
            }
        }

        thePlan.getNode().accept(new FakeCostVisitor());
    }

    @Test
    public void testAddAndLookup() throws IndexException {

        final SimplePlanCache aCache = new SimplePlanCache();
        Plan aPlan = makeTestPlan(true);
        assignCardinalities(aPlan, 10.0);
        // The plan is stored as its own optimized form, so a hit must return a node equal to the
        // original.
        aCache.add(aPlan, aPlan);
        Optional<Plan> aSamePlan = aCache.lookup(aPlan);
        Assert.assertTrue(aSamePlan.isPresent());
        Assert.assertEquals(aPlan.getNode(), aSamePlan.get().getNode());

        // Same shape as the cached plan but with cardinality 15 instead of 10; the lookup must
        // still hit and return the first plan's node, so cardinality is not part of the cache key.
        Plan aSimilarPlan = makeTestPlan(true);
        assignCardinalities(aSimilarPlan, 15.0);

        Optional<Plan> aCachedPlan = aCache.lookup(aSimilarPlan);
        Assert.assertTrue(aCachedPlan.isPresent());
        Assert.assertEquals(aPlan.getNode(), aCachedPlan.get().getNode());

        // Without the bind node the tree differs, so this lookup must miss.
        aSimilarPlan = makeTestPlan(false);
        assignCardinalities(aSimilarPlan, 15.0);
        Assert.assertFalse("Should not have found this plan in the cache", aCache.lookup(aSimilarPlan).isPresent());
    }

    @Test
    public void testReplaceConstantsInFilter() throws Exception {

        String aData = "test/data/data-r2/optional/complex-data-1.ttl";
        String aQueryStr = "PREFIX dc: <http://purl.org/dc/elements/1.1/>\n" + "SELECT ?yr ?name ?document\n" + "WHERE {\n" + " ?document dc:creator ?author .\n" + " ?author ?x ?y .\n" + " OPTIONAL {\n" + "   ?document2 dc:creator ?author2\n" + "   FILTER (?author=<www.test.com>)\n" + " } FILTER (?yr > 4)\n" + "}";

        IndexBulkLoader aLoader = TestUtil.createMemLoader();

        // The Turtle file is resolved against the project home so the test does not depend on the
        // working directory.
        DrasatorIndexLoader.load(aLoader, new FileInputStream(new File(TestEnvironment.projectHome(), aData)), RDFFormat.TURTLE);

        Index aIndex = null;

        try {
            aIndex = aLoader.build();

            IndexReader aReader = aIndex.openConnection().getReader();
            Plan aPlan = PlanGenerator.Instance.createPlan(aReader, aQueryStr, "http://www.query-base.example");
            // Working on a copy keeps the generated plan untouched as the reference for the final
            // comparison.
            Plan aCopy = aPlan.copy();

            ReplaceConstantsNodeVisitor aVisitor = new ReplaceConstantsNodeVisitor();
            aCopy.getNode().accept(aVisitor);
            // The second pass with reverse set puts back the constants that the first pass
            // replaced.
            aVisitor.setReverse(true);
            aCopy.getNode().accept(aVisitor);

            // replacing the constants and then reversing the replacement should give back the original plan
            Assert.assertTrue(aPlan.getNode().equals(aCopy.getNode()));
        } finally {
            // closeQuietly keeps a failure while closing the index from hiding the outcome of the
            // assertions above.
            IndexUtils.closeQuietly(aIndex);
        }
    }

    @Test
    public void testScanOrderBug() throws Exception {
        String aData = "test/data/data-r2/optional/complex-data-1.ttl";
        String aQueryStr1 = "SELECT DISTINCT ?s WHERE {?s ?p ?o} LIMIT 10";
        String aQueryStr2 = "SELECT DISTINCT ?s ?p ?o WHERE {?s ?p ?o} LIMIT 10";

        IndexBulkLoader aLoader = TestUtil.createMemLoader();

        DrasatorIndexLoader.load(aLoader, new FileInputStream(new File(TestEnvironment.projectHome(), aData)), RDFFormat.TURTLE);

        Index aIndex = null;

        try {
            aIndex = aLoader.build();

            IndexConnection aConn = aIndex.openConnection();
            IndexReader aReader = aConn.getReader();
            Plan aPlan1 = PlanGenerator.Instance.createPlan(aReader, aQueryStr1, "http://www.query-base.example");
            Plan aPlan2 = PlanGenerator.Instance.createPlan(aReader, aQueryStr2, "http://www.query-base.example");

            // Uses the plan cache owned by the connection instead of a standalone SimplePlanCache.
            PlanCache aPlanCache = aConn.getPlanCache();
            aPlanCache.add(aPlan1, aPlan1.copy());
            // The two queries differ only in projecting ?s versus ?s ?p ?o, so a lookup with the
            // second plan must not return the first.
            Assert.assertFalse("Should not have found this plan in the cache", aPlanCache.lookup(aPlan2).isPresent());
        } finally {
            IndexUtils.closeQuietly(aIndex);
        }
    }

    @Test
    public void testDirtyValueProvider() {
        // A filter testing resource equality of variables 0 and 1 over a scan binding variables 0,
        // 2 and 1, projected to variable 0 only.
        FilterPlanNode aFilterNode = PlanNodes.filter(ValueProviders.resEq(PlanNodes.var(0), PlanNodes.var(1)),  PlanNodes.scan(PlanNodes.var(0), PlanNodes.var(2), PlanNodes.var(1)));
        PlanNode aNode = PlanNodes.projection(Projection.project(new int[] {0})).arg(aFilterNode).build();
        SimplePlanCache aCache = new SimplePlanCache();
        PlanVarInfo aVarInfo = PlanVarInfo.create(aNode);
        Plan aPlan = Plan.create(aNode, aVarInfo);
        aCache.add(aPlan, aPlan);
        Optional<Plan> aLookup = aCache.lookup(aPlan);
        Assert.assertTrue("Should have found same plan in cache", aLookup.isPresent());

        Assert.assertEquals("Should be the same plan as the original", aPlan.getNode(), aLookup.get().getNode());

        // The rebuilt filter condition gets a ValueSolution whose slot 0 holds 5, giving its value
        // provider internal state the cached plan never had.
        FilterPlanNode.FilterPlanNodeBuilder aBuilder = aFilterNode.toBuilder();
        Solution soln = TestUtil.createSolutionFactory().newSolution(3);
        soln.set(0, 5L);
        ValueSolution s = new ValueSolution(soln, new EmptyMappingDictionary());
        aBuilder.getCondition().setSolution(s);

        PlanNode aEditedNode = aBuilder.build();
        aNode = PlanNodes.projection(Projection.project(new int[] {0})).arg(aEditedNode).build();
        // Plan.copy pairs the edited node with the original plan's variable info, so only the
        // condition's internal solution differs.
        Plan aNewPlan = Plan.copy(aPlan, aNode);
        aLookup = aCache.lookup(aNewPlan);
        // A hit here shows that the internal solution is not part of the key used for lookup.
        Assert.assertTrue("Should still have found the plan even though the value providers had different internal solution sets, those should be removed during canonicalization", aLookup.isPresent());
    }
}
