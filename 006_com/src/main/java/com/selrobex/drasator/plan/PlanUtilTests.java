/*
 * Tests the planner helpers in PlanUtil and GetAssuredVariables, plus two rules about building
 * plans and parsing queries. Most tests build a PlanVarInfo from a projection over an empty plan.
 * They then ask PlanUtil.selectOrder which IndexOrder to scan for a pattern made of unbound
 * variables (V1..V4) and constant-carrying ones (C1..C4), given a join key and a named-graph
 * array. Other tests trace which variable ids each plan-node type guarantees to bind and which
 * sort keys a scan can offer under an index strategy. The last test checks that a parsed SPARQL
 * query with subqueries keeps only its outer projection. The tests share only the static Variable
 * constants.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.TestVocabulary;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DefaultConnectableMetadata;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.util.GetAssuredVariables;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.impl.SingletonTransactionManager;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import junit.framework.Assert;

import org.junit.Test;
import org.openrdf.model.vocabulary.RDF;

import static com.selrobex.drasator.index.IndexStrategy.FULL_QUADS;
import static com.selrobex.drasator.index.IndexStrategy.FULL_TRIPLES;
import static com.selrobex.drasator.plan.PlanNodes.empty;
import static com.selrobex.drasator.plan.Projection.project;
import static junit.framework.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlanUtilTests {

    /**
     * Plain variables numbered 1 to 4 that sit in subject, predicate, object and context position
     * in each pattern; the join-key argument and the projections below refer to them by these
     * numbers.
     */
    private static final Variable V1 = new Variable(1);
    private static final Variable V2 = new Variable(2);
    private static final Variable V3 = new Variable(3);
    private static final Variable V4 = new Variable(4);

    /**
     * These use the same numbers as V1..V4, but each also carries a URI and a long, so in a
     * pattern it stands for a fixed term rather than a free slot; C4's getIndex value is reused as
     * a named-graph entry in some tests.
     */
    private static final Variable C1 = new Variable(1, TestUtil.VF.createURI("urn:dummy1"), 1001L);
    private static final Variable C2 = new Variable(2, TestUtil.VF.createURI("urn:dummy2"), 1002L);
    private static final Variable C3 = new Variable(3, TestUtil.VF.createURI("urn:dummy3"), 1003L);
    private static final Variable C4 = new Variable(4, TestUtil.VF.createURI("urn:dummy4"), 1004L);

    /**
     * Expands a strategy into its full set of orders, so tests can pass either a strategy or a
     * hand-trimmed order set through the same overload below. The join key is a variable number,
     * or -1 for no join, and the long array is the named-graph list handed straight to the
     * planner.
     */
    private IndexOrder selectOrder(final IndexStrategy theStrategy, final Variable theSubj, final Variable thePred, final Variable theObj, final Variable theContext,
                                     final PlanVarInfo theVarInfo, final int theJoinKeys, long[] theNamedGraphs) {

        return selectOrder(theStrategy.getOrders(), theSubj, thePred, theObj, theContext, theVarInfo, theJoinKeys, theNamedGraphs);
    }

    /**
     * Thin pass-through, so every test calls PlanUtil.selectOrder with the same argument order.
     */
    private IndexOrder selectOrder(final Set<IndexOrder> theOrders, final Variable theSubj, final Variable thePred, final Variable theObj, final Variable theContext,
                                     final PlanVarInfo theVarInfo, final int theJoinKeys, long[] theNamedGraphs) {

        return PlanUtil.selectOrder(theOrders, theSubj, thePred, theObj, theContext, theVarInfo, theJoinKeys, theNamedGraphs);
    }

    @Test
    public void selectOrderAllVarsAllUsedNoJoin() throws Exception {
        // Projecting all four variables marks each one as used, so the chosen order may not drop
        // any position.
        final PlanVarInfo aVarInfo = PlanVarInfo.create(PlanNodes.projection(project(1, 2, 3, 4), empty()));

        // With nothing fixed and no join, all five graph arrays give SPO, so here the graph list
        // does not change the choice.
        assertEquals(IndexOrder.SPO, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{0}));
        assertEquals(IndexOrder.SPO, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{-2}));
        assertEquals(IndexOrder.SPO, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{100, 200, 300}));
        assertEquals(IndexOrder.SPO, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{100}));
        assertEquals(IndexOrder.SPO, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{-1}));
    }

    /**
     * Passes only when an AssertionError leaves the call; the context is fixed to C4 while the
     * graph list holds a single 0 entry.
     */
    @Test(expected=AssertionError.class)
    public void selectOrderInvalidFixedContext1() throws Exception {
        final PlanVarInfo aVarInfo = PlanVarInfo.create(PlanNodes.projection(project(1, 2, 3, 4), empty()));

        assertEquals(IndexOrder.SPO, selectOrder(FULL_QUADS, V1, V2, V3, C4, aVarInfo, -1, new long[]{0}));
    }

    @Test(expected=AssertionError.class)
    public void selectOrderInvalidFixedContext2() throws Exception {
        final PlanVarInfo aVarInfo = PlanVarInfo.create(PlanNodes.projection(project(1, 2, 3, 4), empty()));

        // Same fixed context, but with a two-entry graph list built from the getIndex values of C4
        // and C1.
        assertEquals(IndexOrder.SPO, selectOrder(FULL_QUADS, V1, V2, V3, C4, aVarInfo, -1, new long[]{C4.getIndex(), C1.getIndex()}));
    }

    @Test
    public void selectOrderFixedSubjPredInJoinFixedContext() throws Exception {
        final PlanVarInfo aVarInfo = PlanVarInfo.create(PlanNodes.projection(project(1, 2, 3, 4), empty()));
        // The subject is fixed and join key 2 names the predicate variable V2, so the expected
        // order leads with the fixed subject and then the join variable, giving SPO.
        assertEquals(IndexOrder.SPO, selectOrder(FULL_QUADS, C1, V2, V3, C4, aVarInfo, 2, new long[]{C4.getIndex()}));
    }

    @Test
    public void selectOrderFixedObjPredInJoinFixedContext() throws Exception {
        final PlanVarInfo aVarInfo = PlanVarInfo.create(PlanNodes.projection(project(1, 2, 3, 4), empty()));

        // The object is fixed and join key 2 again names the predicate, so the expected order
        // leads with the fixed object and then the predicate, OPS.
        assertEquals(IndexOrder.OPS, selectOrder(FULL_QUADS, V1, V2, C3, C4, aVarInfo, 2, new long[]{C4.getIndex()}));
    }

    @Test
    public void selectOrderFixedPredSubjInJoin() throws Exception {
        final PlanVarInfo aVarInfo = PlanVarInfo.create(PlanNodes.projection(project(1, 2, 3, 4), empty()));

        // these should all be sorting on the predicate and context
        assertEquals(IndexOrder.PSOC, selectOrder(FULL_QUADS, V1, C2, V3, V4, aVarInfo, 1, new long[]{0}));
        // Join key 1 is the subject variable V1 and the predicate is fixed, so the order leads
        // with P then S. The first three graph arrays add a trailing context (PSOC), while {100}
        // and {-1} give the triple order PSO, a split that repeats in the tests below.
        assertEquals(IndexOrder.PSOC, selectOrder(FULL_QUADS, V1, C2, V3, V4, aVarInfo, 1, new long[]{-2}));
        assertEquals(IndexOrder.PSOC, selectOrder(FULL_QUADS, V1, C2, V3, V4, aVarInfo, 1, new long[]{100, 200, 300}));

        // these should all be sorting on the predicate and subject
        assertEquals(IndexOrder.PSO, selectOrder(FULL_QUADS, V1, C2, V3, V4, aVarInfo, 1, new long[]{100}));
        assertEquals(IndexOrder.PSO, selectOrder(FULL_QUADS, V1, C2, V3, V4, aVarInfo, 1, new long[]{-1}));
    }

    @Test
    public void selectOrderFixedPredObjInJoin() throws Exception {
        final PlanVarInfo aVarInfo = PlanVarInfo.create(PlanNodes.projection(project(1, 2, 3, 4), empty()));

        // these should all be sorting on the predicate and context
        assertEquals(IndexOrder.POSC, selectOrder(FULL_QUADS, V1, C2, V3, V4, aVarInfo, 3, new long[]{0}));
        // Join key 3 is the object variable V3, so the fixed predicate is followed by the object:
        // POSC for the first three graph arrays, POS for the last two.
        assertEquals(IndexOrder.POSC, selectOrder(FULL_QUADS, V1, C2, V3, V4, aVarInfo, 3, new long[]{-2}));
        assertEquals(IndexOrder.POSC, selectOrder(FULL_QUADS, V1, C2, V3, V4, aVarInfo, 3, new long[]{100, 200, 300}));

        // these should all be sorting on the predicate and object
        assertEquals(IndexOrder.POS, selectOrder(FULL_QUADS, V1, C2, V3, V4, aVarInfo, 3, new long[]{100}));
        assertEquals(IndexOrder.POS, selectOrder(FULL_QUADS, V1, C2, V3, V4, aVarInfo, 3, new long[]{-1}));
    }

    @Test
    public void selectOrderFixedSubjFixedPredSubj() throws Exception {
        final PlanVarInfo aVarInfo = PlanVarInfo.create(PlanNodes.projection(project(1, 2, 3, 4), empty()));

        // these should all be sorting on the context, predicate and subject
        assertEquals(IndexOrder.SPOC, selectOrder(FULL_QUADS, C1, C2, V3, V4, aVarInfo, -1, new long[]{0}));
        assertEquals(IndexOrder.SPOC, selectOrder(FULL_QUADS, C1, C2, V3, V4, aVarInfo, -1, new long[]{-2}));
        assertEquals(IndexOrder.SPOC, selectOrder(FULL_QUADS, C1, C2, V3, V4, aVarInfo, -1, new long[]{100, 200, 300}));

        // these should all be sorting on the subject and predicate
        assertEquals(IndexOrder.SPO, selectOrder(FULL_QUADS, C1, C2, V3, V4, aVarInfo, -1, new long[]{100}));
        assertEquals(IndexOrder.SPO, selectOrder(FULL_QUADS, C1, C2, V3, V4, aVarInfo, -1, new long[]{-1}));

        // With FULL_TRIPLES every graph array yields SPO, so the split between context and triple
        // orders seen with FULL_QUADS does not occur.
        assertEquals(IndexOrder.SPO, selectOrder(FULL_TRIPLES, C1, C2, V3, V4, aVarInfo, -1, new long[]{0}));
        assertEquals(IndexOrder.SPO, selectOrder(FULL_TRIPLES, C1, C2, V3, V4, aVarInfo, -1, new long[]{-2}));
        assertEquals(IndexOrder.SPO, selectOrder(FULL_TRIPLES, C1, C2, V3, V4, aVarInfo, -1, new long[]{100, 200, 300}));
        assertEquals(IndexOrder.SPO, selectOrder(FULL_TRIPLES, C1, C2, V3, V4, aVarInfo, -1, new long[]{100}));
        assertEquals(IndexOrder.SPO, selectOrder(FULL_TRIPLES, C1, C2, V3, V4, aVarInfo, -1, new long[]{-1}));


        // Guava's Sets.difference gives a view of the quad orders minus SPO, showing what the
        // planner falls back to when its first choice is missing.
        final Set<IndexOrder> aNoSPO = Sets.difference(FULL_QUADS.getOrders(), EnumSet.of(IndexOrder.SPO));

        // Without SPO the context group still gets SPOC, but {100} and {-1} switch to PSO, the
        // other order that puts both fixed positions first.
        assertEquals(IndexOrder.SPOC, selectOrder(aNoSPO, C1, C2, V3, V4, aVarInfo, -1, new long[]{0}));
        assertEquals(IndexOrder.SPOC, selectOrder(aNoSPO, C1, C2, V3, V4, aVarInfo, -1, new long[]{-2}));
        assertEquals(IndexOrder.SPOC, selectOrder(aNoSPO, C1, C2, V3, V4, aVarInfo, -1, new long[]{100, 200, 300}));
        assertEquals(IndexOrder.PSO, selectOrder(aNoSPO, C1, C2, V3, V4, aVarInfo, -1, new long[]{100}));
        assertEquals(IndexOrder.PSO, selectOrder(aNoSPO, C1, C2, V3, V4, aVarInfo, -1, new long[]{-1}));

        // Removing SPOC instead changes the other group's fallback: the context group moves to
        // PSOC, while the triple group keeps SPO.
        final Set<IndexOrder> aNoSPOC = Sets.difference(FULL_QUADS.getOrders(), EnumSet.of(IndexOrder.SPOC));

        assertEquals(IndexOrder.PSOC, selectOrder(aNoSPOC, C1, C2, V3, V4, aVarInfo, -1, new long[]{0}));
        assertEquals(IndexOrder.PSOC, selectOrder(aNoSPOC, C1, C2, V3, V4, aVarInfo, -1, new long[]{-2}));
        assertEquals(IndexOrder.PSOC, selectOrder(aNoSPOC, C1, C2, V3, V4, aVarInfo, -1, new long[]{100, 200, 300}));
        assertEquals(IndexOrder.SPO, selectOrder(aNoSPOC, C1, C2, V3, V4, aVarInfo, -1, new long[]{100}));
        assertEquals(IndexOrder.SPO, selectOrder(aNoSPOC, C1, C2, V3, V4, aVarInfo, -1, new long[]{-1}));
    }

    @Test
    public void selectOrderOnlySubjUsed() throws Exception {
        // Only variable 1 is projected, so the expected order is the single-position S whatever
        // the graph list; unused positions are not part of the order.
        final PlanVarInfo aVarInfo = PlanVarInfo.create(PlanNodes.projection(project(1), empty()));

        assertEquals(IndexOrder.S, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{0}));
        assertEquals(IndexOrder.S, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{-2}));
        assertEquals(IndexOrder.S, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{100, 200, 300}));
        assertEquals(IndexOrder.S, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{100}));
        assertEquals(IndexOrder.S, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{-1}));
    }

    @Test
    public void selectOrderOnlyObjUsed() throws Exception {
        // Projecting only variable 3 gives O for every graph array.
        final PlanVarInfo aVarInfo = PlanVarInfo.create(PlanNodes.projection(project(3), empty()));

        assertEquals(IndexOrder.O, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{0}));
        assertEquals(IndexOrder.O, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{-2}));
        assertEquals(IndexOrder.O, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{100, 200, 300}));
        assertEquals(IndexOrder.O, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{100}));
        assertEquals(IndexOrder.O, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{-1}));
    }

    @Test
    public void selectOrderOnlyContextUsed() throws Exception {
        // Projecting only the context variable 4 gives C, even for graph arrays that leave the
        // context out in the tests above.
        final PlanVarInfo aVarInfo = PlanVarInfo.create(PlanNodes.projection(project(4), empty()));

        assertEquals(IndexOrder.C, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{0}));
        assertEquals(IndexOrder.C, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{-2}));
        assertEquals(IndexOrder.C, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{100, 200, 300}));
        assertEquals(IndexOrder.C, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{100}));
        assertEquals(IndexOrder.C, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{-1}));
    }

    @Test
    public void selectOrderContextInJoin() throws Exception {
        final PlanVarInfo aVarInfo = PlanVarInfo.create(PlanNodes.projection(project(1, 2, 3, 4), empty()));

        // Join key 4 is the context variable V4; with a {0} graph list the expected order is still
        // the triple order SPO, not one led by the context.
        final int aJoinKeys = 4;

        assertEquals(IndexOrder.SPO, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, aJoinKeys, new long[]{0}));
    }

    @Test
    public void selectNoJoin() throws Exception {
        final PlanVarInfo aVarInfo = PlanVarInfo.create(PlanNodes.projection(project(1, 2, 3, 4), empty()));

        assertEquals(IndexOrder.SPO, selectOrder(FULL_QUADS, V1, V2, V3, V4, aVarInfo, -1, new long[]{0}));
    }

    @Test
    public void testGetAssuredVars() {
        // The scan binds variable ids 0 and 1; its predicate is a constant created with -1, which
        // contributes no id, so the expected set is {0, 1}.
        ScanNode aScan = PlanNodes.scan(PlanNodes.var(0), Variable.of(RDF.TYPE, -1), PlanNodes.var(1));

        Collection<Integer> aVars = GetAssuredVariables.getVars(aScan);

        Assert.assertEquals(Sets.<Integer>newHashSet(0, 1), aVars);

        ScanNode aOtherScan = PlanNodes.scan(PlanNodes.var(1), Variable.of(RDF.TYPE, -1), PlanNodes.var(2));

        // An inner join assures the union of both sides: {0,1} and {1,2} give {0,1,2}.
        aVars = GetAssuredVariables.getVars(PlanNodes.join(aScan, aOtherScan));

        Assert.assertEquals(Sets.<Integer>newHashSet(0, 1, 2), aVars);

        // A left outer join assures only the left side's ids, since the right side may not match,
        // so the result is {0,1}.
        aVars = GetAssuredVariables.getVars(PlanNodes.join()
                                                     .leftOuter()
                                                     .left(aScan)
                                                     .right(aOtherScan)
                                                     .build());

        Assert.assertEquals(Sets.<Integer>newHashSet(0, 1), aVars);

        // A union assures only ids present in both branches: {0,1} and {1,2} intersect to {1}.
        aVars = GetAssuredVariables.getVars(PlanNodes.union(aScan, aOtherScan));

        Assert.assertEquals(Sets.<Integer>newHashSet(1), aVars);

        PlanNode aNode = PlanNodes.join(aScan, aOtherScan);

        // Reduced, distinct, slice, filter, sort and order pass their argument's set through
        // unchanged, while a projection narrows it to the projected ids, here {0}.
        Assert.assertEquals(Sets.<Integer>newHashSet(0, 1, 2), GetAssuredVariables.getVars(PlanNodes.reduced(aNode)));
        Assert.assertEquals(Sets.<Integer>newHashSet(0, 1, 2), GetAssuredVariables.getVars(PlanNodes.distinct(aNode)));
        Assert.assertEquals(Sets.<Integer>newHashSet(0, 1, 2), GetAssuredVariables.getVars(PlanNodes.slice().offset(10).arg(aNode).build()));
        Assert.assertEquals(Sets.<Integer>newHashSet(0, 1, 2), GetAssuredVariables.getVars(PlanNodes.filter(ValueProviders.True(), aNode)));
        Assert.assertEquals(Sets.<Integer>newHashSet(0, 1, 2), GetAssuredVariables.getVars(PlanNodes.sort().sort(1).arg(aNode).build()));
        Assert.assertEquals(Sets.<Integer>newHashSet(0, 1, 2), GetAssuredVariables.getVars(PlanNodes.order().orderBy(OrderBy.asc(ValueProviders.variable(0))).arg(aNode).build()));
        Assert.assertEquals(Sets.<Integer>newHashSet(0), GetAssuredVariables.getVars(PlanNodes.projection(project(0), aNode)));

        // Bind adds its target id 3 to the joined set, even though the bound value comes from
        // variable 1.
        aNode = PlanNodes.bind().bindTo(3, ValueProviders.variable(1)).arg(PlanNodes.join(aScan, aOtherScan)).build();

        Assert.assertEquals(Sets.<Integer>newHashSet(0, 1, 2, 3), GetAssuredVariables.getVars(aNode));

        // Minus keeps only the left side's ids, so the right side's id 2 is not added.
        aNode = PlanNodes.minus().left(aScan).right(aOtherScan).build();

        Assert.assertEquals(Sets.<Integer>newHashSet(0, 1), GetAssuredVariables.getVars(aNode));

        // A values node assures the ids it declares, {3,4}, not the id 2 used inside its bindings.
        aNode = PlanNodes.values().setBindings(Sets.newHashSet(3, 4), Sets.newHashSet(PlanNodes.bindings(PlanNodes.binding(2, RDF.TYPE)))).build();

        Assert.assertEquals(Sets.<Integer>newHashSet(3, 4), GetAssuredVariables.getVars(aNode));

        // Empty and singleton nodes bind nothing, so both give an empty set.
        Assert.assertEquals(Sets.<Integer>newHashSet(), GetAssuredVariables.getVars(PlanNodes.empty()));
        Assert.assertEquals(Sets.<Integer>newHashSet(), GetAssuredVariables.getVars(PlanNodes.singleton()));
    }

    @Test(expected=IllegalStateException.class)
    public void testNoEmptyProjections() {
        // Building a projection with no variables must throw IllegalStateException.
        Projection.builder().build();
    }

    @Test
    public void testPossibleScanSortKeys() {
        // Uses the QUADS strategy, not FULL_QUADS, so only its orders are candidates for the sort
        // type.
        final Iterable<IndexOrder> aOrders = IndexStrategy.QUADS.getOrders();

        // The subject is a test-vocabulary constant with id 1, the predicate is variable 0 and the
        // object is variable 1.
        ScanNode aScan = PlanNodes.scan(Variable.of(TestVocabulary.a, 1), Variable.of(0), Variable.of(1));

        SortType aFirstSortType = PlanUtil.getPossibleSortType(aScan, aOrders);

        // None of our indexes would ever sort on the graph in this case
        assertFalse(aFirstSortType.isCompatible(1));

        // and we verified we can come back and answer that question with the test vocabulary above
        assertTrue(aFirstSortType.isCompatible(0));

        // ?0 ?1 ?2 .  Any order of ?0 ?1 ?2 should list
        ScanNode aUnboundNoContext = PlanNodes.scan(Variable.of(2), Variable.of(0), Variable.of(1));

        // With three unbound positions, the expected sort type lists three keys.
        SortType aSortType = PlanUtil.getPossibleSortType(aUnboundNoContext, aOrders);

        assertEquals(3, aSortType.getSortKeys().size());

        // and again, context-full version
        ScanNode aUnboundWithContext = PlanNodes.scan(Variable.of(2), Variable.of(0), Variable.of(1), Variable.of(3));

        // Adding an unbound context position gives four keys.
        aSortType = PlanUtil.getPossibleSortType(aUnboundWithContext, aOrders);

        assertEquals(4, aSortType.getSortKeys().size());

        // Try a and ?1
        aScan = PlanNodes.scan(Variable.of(TestVocabulary.a, 1), Variable.of(1), Variable.of(0));

        aSortType = PlanUtil.getPossibleSortType(aScan, aOrders);

        System.err.println(aSortType);
    }

    /**
     * A projection pushed down into a subquery should have no effect if the variable for the subquery
     * exists in the projection outside the subquery.
     */
    @Test
    public void testProjectionWithSubqueriesIsCorrect() throws Exception {
        final String aQueryStr = "# find broken conversations\n" +
                "PREFIX  dc:   <http://purl.org/dc/elements/1.1/>\n" +
                "PREFIX  rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
                "PREFIX  prov: <http://www.w3.org/ns/prov#>\n" +
                "PREFIX  xprov: <urn:x-prov:>\n" +
                "PREFIX  dct:  <http://purl.org/dc/terms/>\n" +
                "PREFIX  owl:  <http://www.w3.org/2002/07/owl#>\n" +
                "PREFIX  xsd:  <http://www.w3.org/2001/XMLSchema#>\n" +
                "PREFIX  void: <http://rdfs.org/ns/void#>\n" +
                "PREFIX  rdf:  <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
                "PREFIX  skos: <http://www.w3.org/2004/02/skos/core#>\n" +
                " \n" +
                "SELECT  (count(distinct *) as ?count)\n" +
                "WHERE\n" +
                "  { { SELECT  *\n" +
                "      WHERE\n" +
                "        { GRAPH ?g\n" +
                "            { ?wp rdf:type prov:Entity }\n" +
                "        }\n" +
                "    }\n" +
                "    MINUS\n" +
                "      { SELECT  *\n" +
                "        WHERE\n" +
                "          { GRAPH ?g\n" +
                "              { ?wp rdf:type prov:Entity .\n" +
                "                ?genact prov:generated ?wp .\n" +
                "                ?invact prov:invalidated ?wp\n" +
                "              }\n" +
                "          }\n" +
                "      }\n" +
                "  }\n";

        // An empty index is wrapped so that DefaultQueryFactory has a connection to plan against;
        // initialize runs before a connection is opened.
        final Index aIndex = TestUtil.createEmptyIndex();
        final ConnectableIndex aConnectableIndex = new ConnectableIndex(DefaultConnectableMetadata.empty(),
                                                                        TestUtil.getIndexIO(),
                                                                        aIndex);
        aConnectableIndex.initialize();

        try {
            // The connection context supplies a transaction manager built with no-op logs. The
            // nested try blocks close the connection even when parsing or the assertion fails, and
            // close the index even when opening the connection fails.
            final ConnectableIndexConnection aConnection = aConnectableIndex.openConnection(ConnectionContext.of(TransactionManager.class, new SingletonTransactionManager(TxLogs.noOp())));

            try {
                // The query string is parsed with "urn:foo" as its base URI and cast to IndexQuery
                // so its projection can be read; the MINUS of two SELECT * subqueries must not
                // leak their variables ?g and ?wp into the outer result.
                final IndexQuery aQuery = (IndexQuery) new DefaultQueryFactory(aConnection).createQuery(aQueryStr, "urn:foo");

                final ImmutableList<String> aVars = aQuery.getProjection();

                // we're gonna reassure ourselves this query still works and returns the single var ?count
                Assert.assertEquals(ImmutableList.of("count"), aVars);
            }
            finally {
                // The connection is closed before the connectable index that opened it.
                aConnection.close();
            }
        }
        finally {
            aConnectableIndex.close();
            // ConnectableIndex.close only clears its flags, so the index itself is closed here.
            aIndex.close();
        }
    }
}
