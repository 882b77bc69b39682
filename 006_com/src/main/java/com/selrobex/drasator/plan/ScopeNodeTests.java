/*
 * Tests that plans built from scan nodes survive a round trip through ScopeCollapse.collapse and
 * ScopeExpand.expand. Each test builds its own plan with the scan helper and PlanNodes builders,
 * collapses it into a ScopeNode and checks where each node ended up: in getScans, getJoined or
 * getOrders. Most tests then expand the scope and require a plan equal to the original. The order
 * is always build, collapse, inspect, then expand. Tests share no state; the anonymous visitor in
 * testVisitChildrenDefault only fills a set local to that test.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.optimizer.ScopeExpand;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class ScopeNodeTests {

	/**
	 * A lone scan collapses to a scope that holds exactly that scan, and expanding the scope gives
	 * back an equal scan, not a scope wrapper.
	 */
	@Test
	public void testScan() {

		ScanNode aScan = scan(0, 1, 2);
		ScopeNode aNode = (ScopeNode) ScopeCollapse.collapse(aScan);

		Assert.assertEquals(1, Iterables.size(aNode.getScans()));
		Assert.assertTrue("Expected to find scan in list of scans in the scope", Iterables.contains(aNode.getScans(), aScan));

		PlanNode aExpanded = ScopeExpand.expand(aNode);

		Assert.assertEquals("Original plan should be equals to expanded scope plan.", aScan, aExpanded);
	}

	@Test
	public void testSingleJoin() {
		ScanNode aLeftScan = scan(0, 1, 2);
		ScanNode aRightScan = scan(0, 3, 4);

		// An inner join of two scans is flattened, so both scans sit side by side in the one
		// scope's scan list, giving a count of two.
		PlanNode aNode = PlanNodes.join(aLeftScan, aRightScan);
		ScopeNode aScope = (ScopeNode) ScopeCollapse.collapse(aNode);

		Assert.assertEquals(2, Iterables.size(aScope.getScans()));
		Assert.assertTrue("Expected to find left scan in list of scans in scope", Iterables.contains(aScope.getScans(), aLeftScan));
		Assert.assertTrue("Expected to find right scan in list of scans in scope", Iterables.contains(aScope.getScans(), aRightScan));

		PlanNode aExpanded = ScopeExpand.expand(aScope);

		Assert.assertEquals("Original plan should be equals to expanded scope plan.", aNode, aExpanded);
	}

	@Test
	public void testMultiJoin() {
		ScanNode aScan1 = scan(0, 1, 2);
		ScanNode aScan2 = scan(0, 3, 4);
		ScanNode aScan3 = scan(4, 5, 6);
		ScanNode aScan4 = scan(4, 7, 8);

		// Joins nested inside joins flatten all the way down: the four scans of this two-level
		// join tree all land in the single top-level scope.
		PlanNode aPlan = PlanNodes.join(PlanNodes.join(aScan1, aScan2), PlanNodes.join(aScan3, aScan4));

		ScopeNode aScope = (ScopeNode) ScopeCollapse.collapse(aPlan);

		Assert.assertEquals(4, Iterables.size(aScope.getScans()));

		for (ScanNode aScan : Arrays.asList(aScan1, aScan2, aScan3, aScan4)) {
			Assert.assertTrue("Expected to find scan in list of scans in scope: " + aScan, Iterables.contains(aScope.getScans(), aScan));
		}
	}

	@Test
	public void testMultiUnion() {
		ScanNode aScan1 = scan(0, 1, 2);
		ScanNode aScan2 = scan(0, 3, 4);
		ScanNode aScan3 = scan(4, 5, 6);
		ScanNode aScan4 = scan(4, 7, 8);

		// Unions are not flattened into the scope. The top scope's joined list holds the two
		// unions, and each union operand is wrapped in its own single-scan scope, as aExpected
		// spells out.
		PlanNode aPlan = PlanNodes.join(PlanNodes.union(aScan1, aScan2), PlanNodes.union(aScan3, aScan4));

		ScopeNode aScope = (ScopeNode) ScopeCollapse.collapse(aPlan);

		Assert.assertEquals(2, Iterables.size(aScope.getJoined()));

		// The expected scope is built by hand with the scope builder: join adds an element to the
		// joined list and addScan adds a scan.
		PlanNode aExpected = PlanNodes.scope().join(PlanNodes.union(PlanNodes.scope().addScan(aScan1).build(), PlanNodes.scope().addScan(aScan2).build())).
				join(PlanNodes.union(PlanNodes.scope().addScan(aScan3).build(), PlanNodes.scope().addScan(aScan4).build())).build();

		Assert.assertEquals(aExpected, aScope);

		Assert.assertEquals("Original plan should be equals to expanded scope plan.", aPlan, ScopeExpand.expand(aScope));
	}

	@Test
	public void testUnions() {
		ScanNode aScan1 = scan(0, 1, 2);
		ScanNode aScan2 = scan(0, 3, 4);
		ScanNode aScan3 = scan(4, 5, 6);
		ScanNode aScan4 = scan(4, 7, 8);

		// With a union at the root the top scope has no scans of its own. Its one joined element
		// is the union, and each side becomes a scope that has absorbed the two scans of its inner
		// join.
		PlanNode aPlan = PlanNodes.union().left(PlanNodes.join(aScan1, aScan2)).right(PlanNodes.join(aScan3, aScan4)).build();

		ScopeNode aScope = (ScopeNode) ScopeCollapse.collapse(aPlan);

		Assert.assertFalse("No scans should be in top level scope", aScope.getScans().iterator().hasNext());
		Assert.assertEquals("There should be one element in joined, the union", 1, Iterables.size(aScope.getJoined()));

		// The cast requires collapse to rebuild unions as UnionPlanNodeImpl; any other union type
		// would throw ClassCastException here.
		UnionPlanNodeImpl aUnion = (UnionPlanNodeImpl) aScope.getJoined().iterator().next();

		Assert.assertTrue("Union operands should be scopes", aUnion.getLeft() instanceof ScopeNode);
		Assert.assertTrue("Union operands should be scopes", aUnion.getRight() instanceof ScopeNode);

		ScopeNode aLeft = (ScopeNode) aUnion.getLeft();
		Assert.assertEquals(2, Iterables.size(aLeft.getScans()));
		Assert.assertTrue("Expected to find left scan in list of scans in scope", Iterables.contains(aLeft.getScans(), aScan1));
		Assert.assertTrue("Expected to find right scan in list of scans in scope", Iterables.contains(aLeft.getScans(), aScan2));

		ScopeNode aRight = (ScopeNode) aUnion.getRight();
		Assert.assertEquals(2, Iterables.size(aRight.getScans()));
		Assert.assertTrue("Expected to find left scan in list of scans in scope", Iterables.contains(aRight.getScans(), aScan3));
		Assert.assertTrue("Expected to find right scan in list of scans in scope", Iterables.contains(aRight.getScans(), aScan4));


		PlanNode aExpanded = ScopeExpand.expand(aScope);

		Assert.assertEquals("Original plan should be equals to expanded scope plan.", aPlan, aExpanded);
	}

	@Test
	public void testJoinUnionAndScan() {
		ScanNode aScan = scan(0, 5, 6);
		ScanNode aLeftScan = scan(0, 1, 2);
		ScanNode aRightScan = scan(0, 3, 4);

		// In a join of a scan with a union, the plain scan stays in the top scope and the union
		// goes to the joined list, with each operand wrapped in a single-scan scope.
		PlanNode aPlan = PlanNodes.join(aScan, PlanNodes.union(aLeftScan, aRightScan));

		ScopeNode aScope = (ScopeNode) ScopeCollapse.collapse(aPlan);

		Assert.assertEquals("Top level scope should have a single scan", 1, Iterables.size(aScope.getScans()));
		Assert.assertTrue("Top level scope contain the expected scan", Iterables.contains(aScope.getScans(), aScan));
		Assert.assertEquals("Top level scope should have a joinable element, the union", 1, Iterables.size(aScope.getJoined()));

		UnionPlanNodeImpl aUnion = (UnionPlanNodeImpl) aScope.getJoined().iterator().next();

		ScopeNode aLeft = (ScopeNode) aUnion.getLeft();
		Assert.assertEquals(1, Iterables.size(aLeft.getScans()));
		Assert.assertTrue("Expected to find left scan in list of scans in scope", Iterables.contains(aLeft.getScans(), aLeftScan));

		ScopeNode aRight = (ScopeNode) aUnion.getRight();
		Assert.assertEquals(1, Iterables.size(aRight.getScans()));
		Assert.assertTrue("Expected to find right scan in list of scans in scope", Iterables.contains(aRight.getScans(), aRightScan));

		PlanNode aExpanded = ScopeExpand.expand(aScope);

		Assert.assertEquals("Original plan should be equals to expanded scope plan.", aPlan, aExpanded);

	}

	@Test
	public void testOptional() {
		ScanNode aLeftScan = scan(0, 1, 2);
		ScanNode aRightScan = scan(0, 3, 4);

		// A left outer join is not flattened like an inner join. The top scope holds no scans,
		// only the join itself, and both join sides are wrapped in their own scopes.
		PlanNode aNode = PlanNodes.join().left(aLeftScan).right(aRightScan).leftOuter().build();
		ScopeNode aScope = (ScopeNode) ScopeCollapse.collapse(aNode);

		Assert.assertTrue("Scans should not be in the top level", !aScope.getScans().iterator().hasNext());
		Assert.assertEquals("Should be a single thing to be joined, the optional join", 1, Iterables.size(aScope.getJoined()));

		JoinPlanNode aJoin = (JoinPlanNode) aScope.getJoined().iterator().next();

		Assert.assertTrue("Join should be outer", aJoin.isOuter());
		// The outer kind set by leftOuter() must come through collapse unchanged and must not be
		// LeftHashedOuter.
		Assert.assertTrue("Join should not be left hashed outer", aJoin.getOuterType() != OuterType.LeftHashedOuter);

		ScopeNode aLeft = (ScopeNode) aJoin.getLeft();
		Assert.assertEquals(1, Iterables.size(aLeft.getScans()));
		Assert.assertTrue("Expected to find left scan in list of scans in scope", Iterables.contains(aLeft.getScans(), aLeftScan));

		ScopeNode aRight = (ScopeNode) aJoin.getRight();
		Assert.assertEquals(1, Iterables.size(aRight.getScans()));
		Assert.assertTrue("Expected to find right scan in list of scans in scope", Iterables.contains(aRight.getScans(), aRightScan));

		PlanNode aExpanded = ScopeExpand.expand(aScope);

		Assert.assertEquals("Original plan should be equals to expanded scope plan.", aNode, aExpanded);
	}

	@Test
	public void testFilters() {
		ScanNode aScan = scan(0, 1, 2);
		// A filter whose condition compares variable 0 with variable 2 becomes a joined element of
		// the top scope, and the scan under it moves into a child scope that becomes the filter's
		// arg.
		PlanNode aPlan = PlanNodes.filter().condition(ValueProviders.eq(PlanNodes.var(0), PlanNodes.var(2))).arg(aScan).build();

		ScopeNode aScope = (ScopeNode) ScopeCollapse.collapse(aPlan);

		Assert.assertTrue("Scans should not be in the top level", !aScope.getScans().iterator().hasNext());
		Assert.assertEquals("Should be a single thing to be joined, the filter", 1, Iterables.size(aScope.getJoined()));

		FilterPlanNode aFilter = (FilterPlanNode) aScope.getJoined().iterator().next();

		Assert.assertTrue("Child should be a scope", aFilter.getArg() instanceof ScopeNode);

		ScopeNode aChild = (ScopeNode) aFilter.getArg();

		Assert.assertEquals("Child should have one scan", 1, Iterables.size(aChild.getScans()));
		Assert.assertTrue("Child should contain the expected scan", Iterables.contains(aChild.getScans(), aScan));

		PlanNode aExpanded = ScopeExpand.expand(aScope);

		Assert.assertEquals("Original plan should be equals to expanded scope plan.", aPlan, aExpanded);
	}

	@Test
	@Ignore
	public void testPropertyFunctions() {
	}

	@Test
	public void testMultiFilter() {
		ScanNode aLeftScan = scan(0, 1, 2);
		ScanNode aRightScan = scan(0, 3, 4);
		// Two stacked filters over an inner join. Each filter level gets its own scope in
		// aExpected: outer scope, bound var 0 filter, middle scope, bound var 4 filter, and an
		// inner scope holding both scans of the flattened join.
		PlanNode aPlan = PlanNodes.filter(ValueProviders.bound(PlanNodes.var(0)),
		                                  PlanNodes.filter(ValueProviders.bound(PlanNodes.var(4)),
		                                                   PlanNodes.join(aLeftScan, aRightScan)));

		PlanNode aExpected = PlanNodes.scope().join(PlanNodes.filter(ValueProviders.bound(PlanNodes.var(0)), PlanNodes.scope().join(PlanNodes.filter(ValueProviders.bound(PlanNodes.var(4)), PlanNodes.scope().addScan(aLeftScan).addScan(aRightScan).build())).build())).build();

		PlanNode aScope = ScopeCollapse.collapse(aPlan);

		Assert.assertEquals(aExpected, aScope);

		Assert.assertEquals("Original plan should be equals to expanded scope plan.", aPlan, ScopeExpand.expand(aScope));

	}

	@Test
	public void testNestedOptionals() {
		List<ScanNode> aScans = Lists.newArrayList();

		PlanNode n = null;
		// Builds a left-deep chain of left outer joins: i=0 sets n to scan 0, i=1 makes join(scan
		// 0, scan 1), and so on up to i=7, giving seven joins over eight scans. Scan i uses vars
		// i, i+1 and i+2, so neighbouring scans share variables.
		for (int i = 0; i < 8; i++) {
			ScanNode s = scan(i, i+1, i+2);
			aScans.add(s);
			n = n == null ? s : PlanNodes.join().left(n).right(s).outer(OuterType.LeftOuter).build();
		}

		ScopeNode aNode = (ScopeNode) ScopeCollapse.collapse(n);

		// The scans end up in nested scopes, out of reach of the top scope's getScans, so a
		// ScanCollector visits the whole tree to gather them at every depth.
		ScanCollector aScanCollector = new ScanCollector();

		aNode.accept(aScanCollector);

		// Both sides are turned into sets, so the check ignores the order in which the collector
		// met the scans and any repeats.
		Assert.assertEquals("The scans in the nested scoped optionals should be equal to the original set of scans used to build the optionals", Sets.newHashSet(aScans), Sets.newHashSet(aScanCollector.getScans()));

		Assert.assertEquals("Expanded plan should be the same as the original plan", n, ScopeExpand.expand(aNode));
	}

	@Test
	public void testNestedUnions() {
		List<ScanNode> aScans = Lists.newArrayList();

		PlanNode n = null;
		for (int i = 0; i < 8; i++) {
			ScanNode s = scan(i, i+1, i+2);
			aScans.add(s);
			// Same left-deep chain as the optional test, but built from unions: seven unions over
			// eight scans.
			n = n == null ? s : PlanNodes.union().left(n).right(s).build();
		}

		ScopeNode aNode = (ScopeNode) ScopeCollapse.collapse(n);

		ScanCollector aScanCollector = new ScanCollector();

		aNode.accept(aScanCollector);

		Assert.assertEquals("The scans in the nested scoped union should be equal to the original set of scans used to build the unions", Sets.newHashSet(aScans), Sets.newHashSet(aScanCollector.getScans()));

		Assert.assertEquals("Expanded plan should be the same as the original plan", n, ScopeExpand.expand(aNode));
	}

	@Test
	public void testEmptyScope() {
		// Joining a scan with an empty node yields a scope that reports isEmpty, and expanding it
		// gives an empty node rather than a scan.
		ScopeNode aNode = (ScopeNode) ScopeCollapse.collapse(PlanNodes.join(scan(0, 1, 2), PlanNodes.empty()));

		Assert.assertTrue("This should be an empty scope", aNode.isEmpty());

		Assert.assertEquals("Expanded view should be an empty node", PlanNodes.empty(), ScopeExpand.expand(aNode));
	}

	@Test
	public void testScopeWithNoJoinsIsSingleton() {
		// A scope built with no scans and no joined elements is not empty. Expanding it gives a
		// singleton node, which keeps it distinct from the empty case above.
		ScopeNode aNode = PlanNodes.scope().build();

		Assert.assertTrue("Should not be considered empty", !aNode.isEmpty());

		Assert.assertEquals("When expanded, should be a singleton", PlanNodes.singleton(), ScopeExpand.expand(aNode));
	}

	@Test
	public void testOrderIsPreserved() {
		ScanNode aLeftScan = scan(0, 1, 2);
		ScanNode aRightScan = scan(0, 3, 4);

		// An order over an inner join: the join's scans are flattened into the scope, and the
		// order is kept separately in getOrders.
		PlanNode aPlan = PlanNodes.order().orderBy(OrderBy.asc(ValueProviders.variable(0))).arg(PlanNodes.join(aLeftScan, aRightScan)).build();
		ScopeNode aScope = (ScopeNode) ScopeCollapse.collapse(aPlan);

		Assert.assertEquals(2, Iterables.size(aScope.getScans()));
		Assert.assertTrue("Expected to find left scan in list of scans in scope", Iterables.contains(aScope.getScans(), aLeftScan));
		Assert.assertTrue("Expected to find right scan in list of scans in scope", Iterables.contains(aScope.getScans(), aRightScan));

		Assert.assertEquals("There should be a single order node in the scope", 1, Iterables.size(aScope.getOrders()));
		// The order found in the scope equals a copy of the original order whose arg is an empty
		// node, because the order's real input now lives in the scope's scans.
		Assert.assertTrue("Expected to find the order node in the scope ordering", Iterables.contains(aScope.getOrders(), PlanNodes.order().orderBy(OrderBy.asc(ValueProviders.variable(0))).arg(PlanNodes.empty()).build()));

		Assert.assertEquals("Expanded plan should be the same as the original plan", aPlan, ScopeExpand.expand(aScope));
	}

	@Test
	@Ignore
	public void testSorting() {
	}

	@Test
	@Ignore
	public void testReasoningNodes() {
	}

	@Test
	public void testReCollapse() {
		PlanNode aPlan = null;

		// Nine left outer joins over ten scans. The plan is collapsed, expanded and collapsed
		// again, so the test checks both that expansion restores the original and that collapsing
		// an expanded plan reproduces the first scope.
		for (int i = 0; i < 10; i++) {
			ScanNode s = scan(i, i+1, i+2);
			aPlan = aPlan == null ? s : PlanNodes.join().left(aPlan).right(s).outer(OuterType.LeftOuter).build();
		}

		ScopeNode aScope = (ScopeNode) ScopeCollapse.collapse(aPlan);

		PlanNode aExpanded = ScopeExpand.expand(aScope);

		PlanNode aReCollapse = ScopeCollapse.collapse(aExpanded);

		Assert.assertEquals("Expanded plan should be the same as the original plan", aPlan, aExpanded);

		Assert.assertEquals("Re-collapsed plan should be the same as the original collapsed plan", aScope, aReCollapse);
	}

	@Test
	public void testVars() {

		// A mixed plan: an inner join of two scans, joined with a union whose right side is an
		// always-true filter over another join. Scans sharing subject var 0 or var 5 make the
		// variable sets overlap.
		PlanNode aPlan = PlanNodes.join(PlanNodes.join(scan(0,1,2), scan(0,3,4)), PlanNodes.union(scan(5,6,7), PlanNodes.filter(ValueProviders.True(), PlanNodes.join(scan(5,8,9), scan(5,10,11)))));

		ScopeNode aScope = (ScopeNode) ScopeCollapse.collapse(aPlan);

		PlanNode aExpanded = ScopeExpand.expand(aScope);

		Assert.assertEquals("Round trip should be equals", aPlan, aExpanded);

		// Collapsing must not change the variables a plan reports. The all, subject, predicate,
		// object and context sets of the scope must match those of the original plan.
		Assert.assertEquals("All vars should be equals.", aPlan.getAllVars(), aScope.getAllVars());

		Assert.assertEquals("Subject vars should be equal", aPlan.getSubjectVars(), aScope.getSubjectVars());
		Assert.assertEquals("Predicate vars should be equal", aPlan.getPredicateVars(), aScope.getPredicateVars());
		Assert.assertEquals("Object vars should be equal", aPlan.getObjectVars(), aScope.getObjectVars());
		Assert.assertEquals("Context vars should be equal", aPlan.getContextVars(), aScope.getContextVars());
	}

	@Test
	public void testVisitChildrenDefault() {
		// Scans are chained by shared variables, e.g. scan1 ends with var 2 and scan2 starts with
		// it. Union and join operands are built directly as scopes so the visitor must descend
		// through nested scopes.
		ScanNode aScan1 = scan(0,1,2);
		ScanNode aScan2 = scan(2,3,4);
		ScanNode aScan3 = scan(4,5,6);
		ScanNode aScan4 = scan(6,7,8);
		ScanNode aScan5 = scan(8,9,10);
		SingletonNode aSingleton = PlanNodes.singleton();
		UnionPlanNode aUnion = PlanNodes.union(PlanNodes.scope().addScan(aScan2).build(), PlanNodes.scope().addScan(aScan3).build());
		SingletonNode aDemuxerChild = PlanNodes.singleton();

		SingletonNode aOrderChild = PlanNodes.singleton();
		OrderPlanNode aOrder = PlanNodes.order().arg(aOrderChild).orderBy(OrderBy.asc(ValueProviders.True())).build();
		JoinPlanNode aJoin = PlanNodes.join().leftOuter().left(PlanNodes.scope().addScan(aScan4).build()).right(PlanNodes.scope().addScan(aScan5).build()).build();

		// The nodes the visitor must reach, including scans inside union operands and join sides
		// and the singleton under the order node.
		Set<PlanNode> aNodes = ImmutableSet.of(aScan1, aScan2, aScan3, aScan4, aScan5, aSingleton, aOrder, aUnion, aJoin, aOrderChild, aDemuxerChild);

		// A hand-built scope mixing all three slots: a scan, joined elements (singleton, union,
		// outer join) and an order.
		ScopeNode aScope = PlanNodes.scope().addScan(aScan1).join(aSingleton).join(aUnion).join(aJoin).addOrder(aOrder).build();

		// Declared final so the anonymous visitor below can capture it; the overrides only add to
		// it.
		final Set<PlanNode> aVisited = Sets.newHashSet();

		// Each override calls super.visit first, so BasePlanNodeVisitor's default traversal into
		// children runs before the node is recorded. Removing that call would stop the walk below
		// the top scope and make the assertions fail for nested nodes.
		aScope.accept(new BasePlanNodeVisitor() {
			@Override
			public void visit(ScanNode theNode) {
				super.visit(theNode);
				aVisited.add(theNode);
			}

			@Override
			public void visit(JoinPlanNode theNode) {
				super.visit(theNode);
				aVisited.add(theNode);
			}

			@Override
			public void visit(UnionPlanNode theNode) {
				super.visit(theNode);
				aVisited.add(theNode);
			}

			@Override
			public void visit(FilterPlanNode theNode) {
				super.visit(theNode);
				aVisited.add(theNode);
			}

			@Override
			public void visit(SingletonNode theNode) {
				super.visit(theNode);
				aVisited.add(theNode);
			}

			@Override
			public void visit(EmptyNode theNode) {
				super.visit(theNode);
				aVisited.add(theNode);
			}

			@Override
			public void visit(OrderPlanNode theNode) {
				super.visit(theNode);
				aVisited.add(theNode);
			}

			@Override
			public void visit(SortPlanNode theNode) {
				super.visit(theNode);
				aVisited.add(theNode);
			}

			@Override
			public void visit(PropertyFunctionPlanNode theNode) {
				super.visit(theNode);
				aVisited.add(theNode);
			}

			@Override
			public void visit(ReasoningPlanNode theNode) {
				super.visit(theNode);
				aVisited.add(theNode);
			}

			@Override
			public void visit(ScopeNode theNode) {
				super.visit(theNode);
				aVisited.add(theNode);
			}
		});

		// Only reachability is checked; the visit order and any extra nodes visited are not.
		for (PlanNode aNode : aNodes) {
			Assert.assertTrue(aNode + " should have been visited", aVisited.contains(aNode));
		}
	}

	@Test
	public void verifyOrderHasDummyChildren() {
		ScanNode aLeftScan = scan(0, 1, 2);
		ScanNode aRightScan = scan(0, 3, 4);

		// The same order over an inner join as in testOrderIsPreserved, checking the form of the
		// orders kept by the scope.
		PlanNode aOrderPlan = PlanNodes.order().orderBy(OrderBy.asc(ValueProviders.variable(0))).arg(PlanNodes.join(aLeftScan, aRightScan)).build();
		ScopeNode aOrderScope = (ScopeNode) ScopeCollapse.collapse(aOrderPlan);

		// Every order node kept by the scope must have an Empty-typed arg, so the order never
		// carries the scan subtree itself.
		for (OrderPlanNode aNode : aOrderScope.getOrders()) {
			Assert.assertEquals(PlanNodeType.Empty, aNode.getArg().getType());
		}
	}

	/**
	 * Builds an SPO-ordered scan whose subject, predicate and object are variables with the given
	 * ids; scan(0, 1, 2) uses vars 0, 1 and 2. Reusing an id in two scans makes them share that
	 * variable.
	 */
	private ScanNode scan(int theSubj, int thePred, int theObj) {
		return PlanNodes.scan().order(IndexOrder.SPO).subject(PlanNodes.var(theSubj)).predicate(PlanNodes.var(thePred)).object(PlanNodes.var(theObj)).build();
	}

}
