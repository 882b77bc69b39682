/*
 * Unit tests that build plan nodes through the PlanNodes factories and builders, then check types,
 * child links, variable sets, sort types, duplicate flags, cost and cardinality. Most tests
 * rebuild a node via toBuilder() and assert the property that the change should move, so each step
 * depends on the state built by the previous one. The shared helper assertBasicNode also mutates
 * the node it is given, setting cost and cardinality before checking equality with a copy.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.expr.ConstantValueProvider;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.model.impl.BNodeImpl;
import org.openrdf.model.vocabulary.RDF;

/**
 * Simple tests of basic features of plan nodes such as builders and getters.
 *
 */
public class PlanNodeTests {

    @Test
    public void testUnionNode() {
        UnionPlanNode aNode = PlanNodes.union(PlanNodes.empty(), PlanNodes.empty());

        Assert.assertEquals(PlanNodeType.Union, aNode.getType());
        // Two separate PlanNodes.empty() calls must compare equal for these child checks to pass.
        Assert.assertEquals(PlanNodes.empty(), aNode.getLeft());
        Assert.assertEquals(PlanNodes.empty(), aNode.getRight());
    }

    @Test
    public void testGetAllVars() {
        // Variable 1 appears in both scans, as subject on the left and object on the right, so the
        // expected set is {1,2,3} joined with {4,5,1}, giving five names for both the join and the
        // union.
        ScanNode aLeft = PlanNodes.scan().subject(PlanNodes.var(1)).predicate(PlanNodes.var(2)).object(PlanNodes.var(3)).order(IndexOrder.SPO).build();
        ScanNode aRight = PlanNodes.scan().subject(PlanNodes.var(4)).predicate(PlanNodes.var(5)).object(PlanNodes.var(1)).order(IndexOrder.SPO).build();
        JoinPlanNode aJoin = PlanNodes.join(aLeft, aRight);
        UnionPlanNode aUnion = PlanNodes.union(aLeft, aRight);

        Assert.assertEquals(ImmutableSet.of(1, 2, 3, 4, 5), aUnion.getAllVars());
        Assert.assertEquals(ImmutableSet.of(1, 2, 3, 4, 5), aJoin.getAllVars());
    }

    @Test
    public void testSortedUnionNode() {
        UnionPlanNode aNode = PlanNodes.union(PlanNodes.empty(), PlanNodes.empty());

        Assert.assertFalse(aNode.getSortType().isSorted());

        // Children sorted on different variables (1 and 2) do not give a sorted union; only after
        // the right side is replaced by a sort on 1, matching the left, is the union expected to
        // be sorted.
        aNode = aNode.toBuilder().left(new SortPlanNodeImpl(1, PlanNodes.empty(), 0.0, 0.0)).right(new SortPlanNodeImpl(2,
                                                                                                                         PlanNodes.empty(),
                                                                                                                         0.0,
                                                                                                                         0.0)).build();
        Assert.assertFalse(aNode.getSortType().isSorted());

        aNode = aNode.toBuilder().right(new SortPlanNodeImpl(1, PlanNodes.empty(), 0.0, 0.0)).build();
        Assert.assertTrue(aNode.getSortType().isSorted());
    }

    @Test
    public void testJoinNode() {
        JoinPlanNode aNode = PlanNodes.join(PlanNodes.empty(), PlanNodes.empty());

        Assert.assertEquals(PlanNodeType.Join, aNode.getType());

        // A plain join defaults to a loop join with no outer side.
        Assert.assertEquals(JoinType.Loop, aNode.getJoinType());
        Assert.assertFalse(aNode.isOuter());
        Assert.assertEquals(PlanNodes.empty(), aNode.getLeft());
        Assert.assertEquals(PlanNodes.empty(), aNode.getRight());

        aNode = aNode.toBuilder().leftOuter().build();

        Assert.assertTrue(aNode.isOuter());

        ValueProvider aCond = new ConstantValueProvider(Values.bnode());

        aNode = aNode.toBuilder().condition(aCond).build();

        Assert.assertEquals(aCond, aNode.getCondition());

        aNode = aNode.toBuilder().hash().build();

        Assert.assertEquals(JoinType.Hash, aNode.getJoinType());

        aNode = aNode.toBuilder().merge().build();

        Assert.assertEquals(JoinType.Merge, aNode.getJoinType());
        Assert.assertFalse(aNode.getSortType().isSorted());

        // Switching to merge alone, even after a sorted left input is added, gives no sort order;
        // only setting join key 1 makes the join report SortType.by(1).
        aNode = aNode.toBuilder().left(new SortPlanNodeImpl(1, PlanNodes.empty(), 0.0, 0.0)).build();
        Assert.assertFalse(aNode.getSortType().isSorted());

        aNode = aNode.toBuilder().joinKey(1).build();

        Assert.assertEquals(aNode.getSortType(), SortType.by(1));

        // The left input is still sorted on 1, and the hash join is expected to keep that order
        // until the outer type LeftHashedOuter is set, which clears it.
        aNode = aNode.toBuilder().hash().build();
        Assert.assertTrue(aNode.getSortType().isSorted());

        aNode = aNode.toBuilder().outer(OuterType.LeftHashedOuter).build();
        Assert.assertFalse(aNode.getSortType().isSorted());
    }

    @Test
    public void testOrderNode() {
        List<OrderBy> aOrder = Lists.newArrayList(OrderBy.asc(new ConstantValueProvider(Values.bnode())), OrderBy.desc(new ConstantValueProvider(Values.bnode())));

        // The builder receives a mutable ArrayList while getOrder returns the node's own list;
        // they compare equal by List element equality.
        OrderPlanNode aNode = PlanNodes.order().orderBy(aOrder).arg(PlanNodes.empty()).build();

        Assert.assertEquals(PlanNodeType.Order, aNode.getType());
        Assert.assertEquals(aOrder, aNode.getOrder());
        Assert.assertEquals(PlanNodes.empty(), aNode.getArg());
    }

    @Test
    public void testOrderBy() {
        ValueProvider aValueProvider = new ConstantValueProvider(Values.bnode());
        OrderBy aOrderBy = OrderBy.desc(aValueProvider);

        // desc yields a non-ascending OrderBy that keeps the same provider instance.
        Assert.assertEquals(false, aOrderBy.isAscending());
        Assert.assertEquals(aValueProvider, aOrderBy.getProvider());
    }

    @Test
    public void testFilterNode() {
        ValueProvider aFilter = new ConstantValueProvider(Values.bnode());

        // filter takes the condition first and the input second.
        FilterPlanNode aNode = PlanNodes.filter(aFilter, PlanNodes.empty());
        Assert.assertEquals(PlanNodes.empty(), aNode.getArg());

        Assert.assertEquals(PlanNodeType.Filter, aNode.getType());
        Assert.assertEquals(aFilter, aNode.getCondition());
    }

    @Test
    public void testScanPlanNode() {
        IndexOrder aOrder = IndexOrder.SPO;
        Variable aSubj = new Variable(1);
        Variable aPred = new Variable(2);
        Variable aObj = new Variable(3);
        Variable aCxt = new Variable(4);

        // bgp sets subject, predicate, object and context in that order; assertBasicNode runs
        // before the sort checks and leaves cost 1.0 and cardinality 2.0 on this node.
        ScanNode aNode = PlanNodes.scan().bgp(aSubj, aPred, aObj, aCxt).order(aOrder).build();
        assertBasicNode(aNode);

        Assert.assertEquals(PlanNodeType.Scan, aNode.getType());

        Assert.assertEquals(aOrder, aNode.getOrder());
        Assert.assertEquals(aSubj, aNode.getSubject());
        Assert.assertEquals(aPred, aNode.getPredicate());
        Assert.assertEquals(aObj, aNode.getObject());
        Assert.assertEquals(aCxt, aNode.getContext());

        Assert.assertTrue(aNode.getSortType().isSorted());
        // A scan with all four positions as plain variables is expected to be sorted by the set of
        // all four variable names.
        Assert.assertEquals(aNode.getSortType(), SortType.by(ImmutableSet.of(aSubj.getName(), aPred.getName(), aObj.getName(), aCxt.getName())));

        Assert.assertTrue(aNode.getSubjectVars().contains(aSubj.getName()));
        Assert.assertTrue(aNode.getPredicateVars().contains(aPred.getName()));
        Assert.assertTrue(aNode.getObjectVars().contains(aObj.getName()));
        Assert.assertTrue(aNode.getContextVars().contains(aCxt.getName()));

        // Rebuilding with subject variable 1 now carrying a blank-node value removes the subject
        // from the expected sort set, leaving the predicate, object and context names.
        aNode = aNode.toBuilder().subject(new Variable(1, new BNodeImpl("_:x"), -1)).build();
        Assert.assertEquals(aNode.getSortType(), SortType.by(ImmutableSet.of(aPred.getName(), aObj.getName(), aCxt.getName())));
    }

    @Test
    public void testVarInfo() {
        // root1 scans (1,2,3) and (3,4,1); root2 scans (5,4,6) and (7,2,8), each as subject,
        // predicate, object.
        PlanNode root1 = PlanNodes.join()
                                  .merge()
                                  .left(PlanNodes.scan()
                                                 .subject(PlanNodes.var(1))
                                                 .predicate(PlanNodes.var(2))
                                                 .object(PlanNodes.var(3))
                                                 .order(IndexOrder.POS)
                                                 .build())
                                  .right(PlanNodes.scan()
                                                  .subject(PlanNodes.var(3))
                                                  .predicate(PlanNodes.var(4))
                                                  .object(PlanNodes.var(1))
                                                  .order(IndexOrder.POS)
                                                  .build())
                                  .build();
        PlanNode root2 = PlanNodes.join()
                                  .merge()
                                  .left(PlanNodes.scan()
                                                 .subject(PlanNodes.var(5))
                                                 .predicate(PlanNodes.var(4))
                                                 .object(PlanNodes.var(6))
                                                 .order(IndexOrder.POS)
                                                 .build())
                                  .right(PlanNodes.scan()
                                                  .subject(PlanNodes.var(7))
                                                  .predicate(PlanNodes.var(2))
                                                  .object(PlanNodes.var(8))
                                                  .order(IndexOrder.POS)
                                                  .build())
                                  .build();

        PlanNode rootJoin = PlanNodes.join().hash().left(root2).right(root1).build();
        PlanNode rootUnion = PlanNodes.union(root2, root1);

        // For the hash join each position set is the union of both sides: subjects {1,3} and
        // {5,7}, predicates {2,4} from each side, objects {3,1} and {6,8}.
        Assert.assertEquals(ImmutableSet.of(1, 3, 5, 7), rootJoin.getSubjectVars());
        Assert.assertEquals(ImmutableSet.of(2, 4), rootJoin.getPredicateVars());
        Assert.assertEquals(ImmutableSet.of(1, 3, 6, 8), rootJoin.getObjectVars());

        // For the union only names present on both sides survive: subjects and objects are
        // disjoint between root1 and root2 and come out empty, while predicates {2,4} appear on
        // both.
        Assert.assertTrue(rootUnion.getSubjectVars().isEmpty());
        Assert.assertEquals(ImmutableSet.of(2, 4), rootUnion.getPredicateVars());
        Assert.assertTrue(rootUnion.getObjectVars().isEmpty());
    }

    @Test
    public void testSingletonPlanNode() {
        PlanNode aNode = PlanNodes.singleton();
        Assert.assertEquals(PlanNodeType.Singleton, aNode.getType());
    }

    @Test
    public void testEmptyPlanNode() {
        PlanNode aNode = PlanNodes.empty();
        Assert.assertEquals(PlanNodeType.Empty, aNode.getType());
    }

    private void assertBasicNode(PlanNode theNode) {
        final double aCost = 1.0;
        final double aCardinality = 2.0;

        // A node whose cost was never set is expected to report Double.MAX_VALUE; the 0.001 delta
        // is the tolerance for each double comparison.
        Assert.assertEquals(Double.MAX_VALUE, theNode.getCost(), 0.001);

        theNode.setCost(aCost);
        Assert.assertEquals(aCost, theNode.getCost(), 0.001);

        theNode.setCardinality(aCardinality);
        Assert.assertEquals(aCardinality, theNode.getCardinality(), 0.001);

        // Equality must be reflexive and must hold between a node and its copy, after cost and
        // cardinality were changed.
        Assert.assertEquals(theNode, theNode);
        Assert.assertEquals(theNode, theNode.copy());
    }

    @Test
    public void testDuplicates() {
        IndexOrder aOrder = IndexOrder.PSO;
        Variable aSubj = new Variable(1);
        // The predicate is a Variable bound to rdf:type; subject, predicate and index order are
        // shared by both scans and only the object variable differs.
        Variable aPred = Variable.of(RDF.TYPE, 2);
        Variable aObj1 = new Variable(3);
        Variable aObj2 = new Variable(4);

        ScanNode aScan1 = PlanNodes.scan().bgp(aSubj, aPred, aObj1).order(aOrder).build();
        ScanNode aScan2 = PlanNodes.scan().bgp(aSubj, aPred, aObj2).order(aOrder).build();

        Assert.assertFalse(aScan1.hasDuplicates());
        Assert.assertFalse(aScan2.hasDuplicates());

        // Overriding the sort type to variable 1 must not change the duplicate flag.
        aScan1 = aScan1.toBuilder().sortType(SortType.by(1)).build();
        Assert.assertFalse(aScan1.hasDuplicates());

        // Neither a merge nor a hash join of the two duplicate-free scans is expected to produce
        // duplicates.
        PlanNode aMergeJoin = PlanNodes.join().merge().left(aScan1).right(aScan2).build();
        Assert.assertFalse(aMergeJoin.hasDuplicates());
        PlanNode aHashJoin = PlanNodes.join().hash().left(aScan1).right(aScan2).build();
        Assert.assertFalse(aHashJoin.hasDuplicates());

        // projecting out all of the vars doesn't introduce duplicates
        ProjectionPlanNode aProjectAll = PlanNodes.projection(Projection.project(1, 2, 3, 4), aMergeJoin);
        Assert.assertFalse(aProjectAll.hasDuplicates());

        // projecting out less does
        ProjectionPlanNode aProjectSome = PlanNodes.projection(Projection.project(1), aMergeJoin);
        Assert.assertTrue(aProjectSome.hasDuplicates());
    }
}
