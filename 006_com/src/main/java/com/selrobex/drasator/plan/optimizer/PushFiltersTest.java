/*
 * Tests the PushFilters optimizer. Each test builds a small plan tree with the PlanNodes builders,
 * made of scans with subject, predicate and object variables, nested joins and filters, then calls
 * optimize on the top filter and checks where each filter ended up. Tests where a filter should
 * move walk the returned tree with an anonymous BasePlanNodeVisitor. For each filter it meets, the
 * visitor asserts what kind of node sits directly beneath it and sets a flag in a final boolean
 * array, because an anonymous class cannot assign captured locals. Tests where a filter should
 * stay put only assert the type of the returned root.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PushFiltersTest {

	/**
	 * All three scans share subject variable 0, and only the third binds variable 5, as its
	 * predicate. A filter on variable 5 placed over the joins is therefore expected to end
	 * directly above that third scan.
	 */
	@Test
	public void testSimplePush() throws Exception {
		ScanNode aScanOne = PlanNodes.scan()
				.subject(new Variable(0))
				.predicate(new Variable(1))
				.object(new Variable(3))
				.order(IndexOrder.POS)
				.cardinality(100)
				.build();
		ScanNode aScanTwo = PlanNodes.scan()
				.subject(new Variable(0))
				.predicate(new Variable(2))
				.object(new Variable(3))
				.order(IndexOrder.SPO)
				.cardinality(200)
				.build();
		ScanNode aScanThree = PlanNodes.scan()
				.subject(new Variable(0))
				.predicate(new Variable(5))
				.object(new Variable(6))
				.order(IndexOrder.OPS)
				.cardinality(300)
				.build();
		// The tree is join(scanOne, join(scanTwo, scanThree)), so the filter must pass both joins
		// to reach scan three.
		JoinPlanNode aJoin = PlanNodes.join()
				.cardinality(300)
				.left(aScanOne)
				.right(PlanNodes.join()
						.cardinality(300)
						.left(aScanTwo)
						.right(aScanThree)
						.build())
				.build();

		FilterPlanNode aFilter = PlanNodes.filter()
				.condition(ValueProviders.gt(ValueProviders.variable(5),
						ValueProviders.False()))
				.arg(aJoin)
				.build();

		final PlanNode aNewRoot = new PushFilters().optimize(aFilter, null, null);

		// This one-element array is a mutable flag the visitor can set. Without the assertTrue at
		// the end, a result with no filter in it would pass silently.
		final boolean[] aCheckDone = new boolean[1];
		assertNotNull(aNewRoot);
		aNewRoot.accept(new BasePlanNodeVisitor() {

			@Override
			public void visit(FilterPlanNode theNode) {
				// The filter's argument must be a scan. Predicate variable name 5 identifies it as
				// scan three rather than scan one or scan two, whose predicates are 1 and 2.
				assertEquals(PlanNodeType.Scan, theNode.getArg().getType());
				assertEquals(5L, ((ScanNode) theNode.getArg()).getPredicate().getName());
				aCheckDone[0] = true;
			}


		});
		assertTrue(aCheckDone[0]);

	}

	/**
	 * Scan two binds variable 4 as its object here. Each of the two stacked filters, on variable 5
	 * and on variable 4, therefore has exactly one scan that binds its variable, and each is
	 * expected to sit directly above a different scan.
	 */
	@Test
	public void testPushTwoFilters() throws Exception {
		ScanNode aScanOne = PlanNodes.scan()
				.subject(new Variable(0))
				.predicate(new Variable(1))
				.object(new Variable(3))
				.order(IndexOrder.POS)
				.cardinality(100)
				.build();
		ScanNode aScanTwo = PlanNodes.scan()
				.subject(new Variable(0))
				.predicate(new Variable(2))
				.object(new Variable(4))
				.order(IndexOrder.SPO)
				.cardinality(200)
				.build();
		ScanNode aScanThree = PlanNodes.scan()
				.subject(new Variable(0))
				.predicate(new Variable(5))
				.object(new Variable(6))
				.order(IndexOrder.OPS)
				.cardinality(300)
				.build();
		JoinPlanNode aJoin = PlanNodes.join()
				.cardinality(300)
				.left(aScanOne)
				.right(PlanNodes.join()
						.cardinality(300)
						.left(aScanTwo)
						.right(aScanThree)
						.build())
				.build();

		final ValueProvider aConditionOne = ValueProviders.gt(ValueProviders.variable(5),
		                                                      ValueProviders.False());
		final ValueProvider aConditionTwo = ValueProviders.gt(ValueProviders.variable(4),
		                                                      ValueProviders.False());

		FilterPlanNode aFilterOne = PlanNodes.filter()
		                                  .condition(aConditionOne)
		                                  .cardinality(300)
		                                  .arg(PlanNodes.filter()
		                                           .condition(aConditionTwo)
		                                           .cardinality(300)
		                                           .arg(aJoin)
		                                           .build()).build();

		final PlanNode aNewRoot = new PushFilters().optimize(aFilterOne, null, null);

		final boolean[] aChecks = new boolean[2];
		assertNotNull(aNewRoot);
		aNewRoot.accept(new BasePlanNodeVisitor() {

			@Override
			public void visit(FilterPlanNode theNode) {
				assertEquals(PlanNodeType.Scan, theNode.getArg().getType());
				// Filters are told apart by comparing their condition with equals against the
				// condition objects kept from construction. Each branch then checks one of the two
				// pushed filters.
				if (theNode.getCondition().equals(aConditionOne)) {
					assertEquals(5L, ((ScanNode) theNode.getArg()).getPredicate().getName());
					aChecks[0] = true;
				}
				else if (theNode.getCondition().equals(aConditionTwo)) {
					// Scan two is the only scan whose object is variable 4.
					assertEquals(4L, ((ScanNode) theNode.getArg()).getObject().getName());
					aChecks[1] = true;
				}
			}


		});
		assertTrue(aChecks[0]);
		assertTrue(aChecks[1]);

	}

	/**
	 * The scans are the same as in the simple push, but the outer join is a hash join with
	 * cardinality 1. The test expects the filter to stay at the root instead of moving down to
	 * scan three.
	 */
	@Test
	public void testDoNotPushDueToHighCardinality() throws Exception {
		ScanNode aScanOne = PlanNodes.scan()
				.subject(new Variable(0))
				.predicate(new Variable(1))
				.object(new Variable(3))
				.order(IndexOrder.POS)
				.cardinality(100)
				.build();
		ScanNode aScanTwo = PlanNodes.scan()
				.subject(new Variable(0))
				.predicate(new Variable(2))
				.object(new Variable(3))
				.order(IndexOrder.SPO)
				.cardinality(200)
				.build();
		ScanNode aScanThree = PlanNodes.scan()
				.subject(new Variable(0))
				.predicate(new Variable(5))
				.object(new Variable(6))
				.order(IndexOrder.OPS)
				.cardinality(300)
				.build();
		JoinPlanNode aJoin = PlanNodes.join()
				.hash()
				.cardinality(1)
				.left(aScanOne)
				.right(PlanNodes.join()
				                .cardinality(300)
				                .left(aScanTwo)
				                .right(aScanThree)
				                .build())
				.build();

		FilterPlanNode aFilter = PlanNodes.filter()
		                                  .condition(ValueProviders.gt(ValueProviders.variable(5),
		                                                               ValueProviders.False()))
		                                  .arg(aJoin)
		                                  .build();

		final PlanNode aNewRoot = new PushFilters().optimize(aFilter, null, null);
		assertNotNull(aNewRoot);
		assertEquals(PlanNodeType.Filter, aNewRoot.getType());
	}


	/**
	 * All three scans share subject 0 and predicate 21 and differ only in their object: variables
	 * 3, 1 and 2. Each inequality names two of those objects, so no single scan binds both
	 * variables of any condition. For example, condition one (1 ≠ 2) needs scans two and three,
	 * which meet only at the inner join.
	 */
	@Test
	public void testPushThreeFilters() throws Exception {
		ScanNode aScanOne = PlanNodes.scan()
		                             .subject(new Variable(0))
		                             .predicate(new Variable(21))
		                             .object(new Variable(3))
		                             .order(IndexOrder.POS)
		                             .cardinality(1)
		                             .build();
		ScanNode aScanTwo = PlanNodes.scan()
		                             .subject(new Variable(0))
		                             .predicate(new Variable(21))
		                             .object(new Variable(1))
		                             .order(IndexOrder.POS)
		                             .cardinality(1)
		                             .build();
		ScanNode aScanThree = PlanNodes.scan()
		                             .subject(new Variable(0))
		                             .predicate(new Variable(21))
		                             .object(new Variable(2))
		                             .order(IndexOrder.POS)
		                             .cardinality(1)
		                             .build();

		JoinPlanNode aJoin = PlanNodes.join()
		                              .cardinality(2)
		                              .left(aScanOne)
		                              .right(PlanNodes.join()
		                                              .cardinality(2)
		                                              .left(aScanTwo)
		                                              .right(aScanThree)
		                                              .build())
		                              .build();

		final ValueProvider aConditionOne = ValueProviders.ne(ValueProviders.variable(1),
		                                                      ValueProviders.variable(2));
		final ValueProvider aConditionTwo = ValueProviders.ne(ValueProviders.variable(3),
		                                                      ValueProviders.variable(2));
		final ValueProvider aConditionThree = ValueProviders.ne(ValueProviders.variable(3),
		                                                      ValueProviders.variable( 1));

		FilterPlanNode aFilterOne = PlanNodes.filter()
		                                     .condition(aConditionOne)
		                                     .cardinality(2)
		                                     .arg(PlanNodes.filter()
		                                                   .condition(aConditionTwo)
		                                                   .cardinality(2)
		                                                   .arg(PlanNodes.filter()
		                                                                 .condition(aConditionThree)
		                                                                 .arg(aJoin)
		                                                                 .cardinality(2)
		                                                                 .build()).build())
		                                     .build();

		final PlanNode aNewRoot = new PushFilters().optimize(aFilterOne, null, null);

		assertNotNull(aNewRoot);
		// Only the root is checked: with every condition spanning two scans, a filter is still
		// expected at the top.
		assertEquals(PlanNodeType.Filter, aNewRoot.getType());
	}

	/**
	 * The inner filter refers to variable 123456, which no scan binds. The outer filter refers to
	 * variable 5, bound only by scan three. The outer filter is expected to move past the inner
	 * one down to scan three, while the inner one stays above a join.
	 */
	@Test
	public void testPushOneFilterThroughAnother() throws Exception {
		ScanNode aScanOne = PlanNodes.scan()
				.subject(new Variable(0))
				.predicate(new Variable(1))
				.object(new Variable(3))
				.order(IndexOrder.POS)
				.cardinality(100)
				.build();
		ScanNode aScanTwo = PlanNodes.scan()
				.subject(new Variable(0))
				.predicate(new Variable(2))
				.object(new Variable(4))
				.order(IndexOrder.SPO)
				.cardinality(200)
				.build();
		ScanNode aScanThree = PlanNodes.scan()
				.subject(new Variable(0))
				.predicate(new Variable(5))
				.object(new Variable(6))
				.order(IndexOrder.OPS)
				.cardinality(300)
				.build();
		JoinPlanNode aJoin = PlanNodes.join()
				.cardinality(300)
				.left(aScanOne)
				.right(PlanNodes.join()
						.cardinality(300)
						.left(aScanTwo)
						.right(aScanThree)
						.build())
				.build();

		final ValueProvider aConditionOne = ValueProviders.gt(ValueProviders.variable(5),
		                                                      ValueProviders.False());
		final ValueProvider aConditionTwo = ValueProviders.gt(ValueProviders.variable(123456),
		                                                      ValueProviders.False());

		FilterPlanNode aFilterOne = PlanNodes.filter()
		                                  .condition(aConditionOne)
		                                  .cardinality(300)
		                                  .arg(PlanNodes.filter()
		                                           .condition(aConditionTwo)
		                                           .cardinality(300)
		                                           .arg(aJoin)
		                                           .build()).build();

		final PlanNode aNewRoot = new PushFilters().optimize(aFilterOne, null, null);

		final boolean[] aChecks = new boolean[2];
		assertNotNull(aNewRoot);
		aNewRoot.accept(new BasePlanNodeVisitor() {

			@Override
			public void visit(FilterPlanNode theNode) {
				if (theNode.getCondition().equals(aConditionOne)) {
					assertEquals(PlanNodeType.Scan, theNode.getArg().getType());
					assertEquals(5L, ((ScanNode) theNode.getArg()).getPredicate().getName());
					aChecks[0] = true;
				}
				else if (theNode.getCondition().equals(aConditionTwo)) {
					// No scan binds variable 123456, so this filter is expected directly over a
					// join, not over a scan.
					assertEquals(PlanNodeType.Join, theNode.getArg().getType());
					aChecks[1] = true;
				}
				// This visitor passes itself on to the filter's argument, so the search continues
				// below each filter it meets.
				theNode.getArg().accept(this);
			}


		});
		assertTrue(aChecks[0]);
		assertTrue(aChecks[1]);

	}

	/**
	 * The filter's variable 1 is the start of the path and also the predicate of the scan inside
	 * the path. Even so, the filter is expected to stay directly above the property path node
	 * rather than move inside it.
	 */
	@Test
	public void testNoPushThroughPropertyPath() throws Exception {
		ScanNode aScan = PlanNodes.scan()
				.subject(new Variable(0))
				.predicate(new Variable(1))
				.object(new Variable(3))
				.cardinality(1)
				.order(IndexOrder.POS)
				.build();
		PropertyPathPlanNode aPropPath = PlanNodes.propertyPath()
		                                          .cardinality(1)
		                                          .pathStart(new Variable(1))
		                                          .pathEnd(new Variable(3))
		                                          .path(aScan)
		                                          .context(new Variable(4))
		                                          .build();

		ValueProvider aCondition = ValueProviders.gt(ValueProviders.variable(1),
		                                                      ValueProviders.False());


		FilterPlanNode aFilter = PlanNodes.filter().condition(aCondition).arg(aPropPath).build();

		final PlanNode aNewRoot = new PushFilters().optimize(aFilter, null, null);

		final boolean[] aChecks = new boolean[1];
		assertNotNull(aNewRoot);
		aNewRoot.accept(new BasePlanNodeVisitor() {

			@Override
			public void visit(FilterPlanNode theNode) {

					assertEquals(PlanNodeType.PropertyPath, theNode.getArg().getType());
					aChecks[0] = true;
			}


		});
		assertTrue(aChecks[0]);
	}
}
