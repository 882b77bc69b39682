/*
 * Unit tests that build small query plans from scans, scopes, unions, filters and left-outer
 * joins, run ScopeOptimizer.optimize over them with a DummyIndexReader, and compare the result
 * with a hand-built expected plan through equals. The active tests pin two rewrites: copying a
 * low-cardinality scan from a scope into the joined union branches, filter or left side of an
 * optional that share a variable with it, and hoisting a scan that occurs in every union branch up
 * to the enclosing scope. The remaining active tests check shapes that must come back unchanged.
 * Mock reasoning nodes and ignored tests describe pulling reasoning operators out of union
 * branches.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.DummyIndexReader;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.AbstractReasoningPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ReasoningNodeBuilder;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class ScopeOptimizerTests {

	/**
	 * Scan one (cardinality 5000, variables 0, 1, 3) shares variables 0 and 3 with scan two and
	 * only variable 0 with scan three; the expected plan drops it from the top scope and adds it
	 * to both union branches, so one shared variable is enough for the push.
	 */
	@Test
	public void testPushSelectiveScan() {
		ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = PlanNodes.scope();

		ScanNode aScanOne = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(1)).object(new Variable(3))
				                      .order(IndexOrder.POS)
		                              .cardinality(5000)
		                              .build();
		ScanNode aScanTwo = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(2)).object(new Variable(3))
				                      .order(IndexOrder.SPO)
		                              .cardinality(100000)
		                              .build();
		ScanNode aScanThree = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(5)).object(new Variable(6))
				                      .order(IndexOrder.OPS)
		                              .cardinality(100000)
		                              .build();
		aScopeNodeBuilder.addScan(aScanOne);
		// The union is joined into the same scope that holds scan one as a sibling, which is the
		// position the optimizer pushes from.
		aScopeNodeBuilder.join(PlanNodes.union(
			scopeOf(aScanTwo),
			scopeOf(aScanThree)
		));

		ScopeNode aRoot = aScopeNodeBuilder.build();

		PlanNode aOptimized = ScopeOptimizer.optimize(aRoot, new DummyIndexReader());

		// optimize returns a plain PlanNode, so the test first checks that the root is still a
		// scope before casting.
		Assert.assertTrue("Optimize should have returned a scope node at the top level", aOptimized instanceof ScopeNode);
		ScopeNode aOptimizedRoot = (ScopeNode) aOptimized;

		// In the expected plan the top scope keeps no scans at all, only the union; each branch
		// holds scan one followed by its own scan.
		PlanNode aExpected = PlanNodes.scope().join(PlanNodes.union(
				scopeOf(aScanOne, aScanTwo),
				scopeOf(aScanOne, aScanThree)
		)).build();

		Assert.assertEquals(aExpected, aOptimizedRoot);
	}

	/**
	 * Same three scans as the test above, but the second branch wraps scan three in a filter
	 * inside a nested scope; the expected plan shows the push going through the filter into the
	 * innermost scope.
	 */
	@Test
	public void testDeepPushSelectiveScan() {
		ScanNode aScanOne = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(1)).object(new Variable(3))
		                             .order(IndexOrder.POS)
		                             .cardinality(5000)
		                             .build();
		ScanNode aScanTwo = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(2)).object(new Variable(3))
		                             .order(IndexOrder.SPO)
		                             .cardinality(100000)
		                             .build();
		ScanNode aScanThree = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(5)).object(new Variable(6))
		                               .order(IndexOrder.OPS)
		                               .cardinality(100000)
		                               .build();
		PlanNode aRoot = PlanNodes.scope().addScan(aScanOne).join(PlanNodes.union(
			scopeOf(aScanTwo),
			PlanNodes.scope().join(PlanNodes.filter(
				ValueProviders.True(),
				scopeOf(aScanThree))).build()
		)).build();

		aRoot = ScopeOptimizer.optimize(aRoot, new DummyIndexReader());

		PlanNode aExpected = PlanNodes.scope().join(PlanNodes.union(
				scopeOf(aScanOne, aScanTwo),
				PlanNodes.scope().join(PlanNodes.filter(
					ValueProviders.True(),
					scopeOf(aScanOne, aScanThree)
				)).build()
		)).build();

		Assert.assertEquals(aExpected, aRoot);
	}

	/**
	 * Unlike the union case, the expected plan keeps scan one in the top scope and also copies it
	 * into the left side of the left-outer join only; the right, optional side is left as it was.
	 */
	@Test
	public void pushSelectiveIntoOptional() {
		ScanNode aScanOne = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(1)).object(new Variable(3))
				                      .order(IndexOrder.POS)
		                              .cardinality(5000)
		                              .build();
		ScanNode aScanTwo = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(2)).object(new Variable(3))
				                      .order(IndexOrder.SPO)
		                              .cardinality(100000)
		                              .build();
		ScanNode aScanThree = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(5)).object(new Variable(6))
				                      .order(IndexOrder.OPS)
		                              .cardinality(100000)
		                              .build();

		PlanNode aRoot = PlanNodes.scope().addScan(aScanOne).join(PlanNodes.join()
		                                                                   .leftOuter()
		                                                                   .left(scopeOf(aScanTwo))
		                                                                   .right(scopeOf(aScanThree))
		                                                                   .build()).build();

		aRoot = ScopeOptimizer.optimize(aRoot, new DummyIndexReader());

		PlanNode aExpected = PlanNodes.scope().addScan(aScanOne).join(PlanNodes.join()
		                                                                      .leftOuter()
		                                                                      .left(scopeOf(aScanOne, aScanTwo))
		                                                                      .right(scopeOf(aScanThree))
		                                                                      .build()).build();

		Assert.assertEquals(aExpected, aRoot);
	}

	/**
	 * Builds a scope whose scans go in through addScan in argument order; a call with no arguments
	 * binds here because ScanNode is the more specific parameter type, and the result is an empty
	 * scope either way.
	 */
	private ScopeNode scopeOf(ScanNode... theScans) {
		ScopeNode.ScopeNodeBuilder aBuilder = PlanNodes.scope();
		
		for (ScanNode aScan : theScans) {
			aBuilder.addScan(aScan);
		}
		return aBuilder.build();
	}

	/**
	 * Builds a scope by joining each node, for unions, filters and reasoning mocks; a mixed call
	 * such as scopeOf(aScanOne, top(...)) also resolves here, so the scan then enters through join
	 * instead of addScan.
	 */
	private ScopeNode scopeOf(PlanNode... theNodes) {
		ScopeNode.ScopeNodeBuilder aBuilder = PlanNodes.scope();

		for (PlanNode aScan : theNodes) {
			aBuilder.join(aScan);
		}
		return aBuilder.build();
	}


	/**
	 * Scan one has cardinality 50001 against 5000 in the pushing tests, and here shares only
	 * variable 0 with each branch since scan two's object is variable 4; the optimized plan must
	 * equal the input.
	 */
	@Test
	public void testDoNotPushNonSelectiveScan() {
		ScanNode aScanOne = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(1)).object(new Variable(3))
				                      .order(IndexOrder.POS)
		                              .cardinality(50001)
		                              .build();

		ScanNode aScanTwo = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(2)).object(new Variable(4))
				                      .order(IndexOrder.SPO)
		                              .build();
		aScanTwo.setCardinality(100000);
		ScanNode aScanThree = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(5)).object(new Variable(6))
				                      .order(IndexOrder.OPS)
		                              .cardinality(100000)
		                              .build();

		PlanNode aRoot = PlanNodes.scope().addScan(aScanOne).join(PlanNodes.union(
			scopeOf(aScanTwo),
			scopeOf(aScanThree)
		)).build();

		PlanNode aOptimizedRoot = ScopeOptimizer.optimize(aRoot, new DummyIndexReader());

		Assert.assertEquals(aRoot, aOptimizedRoot);
	}

	/**
	 * Scan one is very selective (cardinality 10) but uses variables 10, 1 and 3, none of which
	 * occur in scan two (0, 2, 4) or scan three (0, 5, 6), so there is nothing to join on and the
	 * plan must stay unchanged.
	 */
	@Test
	public void testDoNotPushSelectiveButUnjoinableScan() {
		ScanNode aScanOne = PlanNodes.scan().subject(new Variable(10)).predicate(new Variable(1)).object(new Variable(3))
				                      .order(IndexOrder.POS)
		                              .cardinality(10)
		                              .build();

		ScanNode aScanTwo = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(2)).object(new Variable(4))
				                      .order(IndexOrder.SPO)
		                              .build();
		aScanTwo.setCardinality(100000);

		ScanNode aScanThree = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(5)).object(new Variable(6))
				                      .order(IndexOrder.OPS)
		                              .cardinality(100000)
		                              .build();

		PlanNode aRoot = PlanNodes.scope().addScan(aScanOne).join(PlanNodes.union(
			scopeOf(aScanTwo),
			scopeOf(aScanThree)
		)).build();

		PlanNode aOptimizedRoot = ScopeOptimizer.optimize(aRoot, new DummyIndexReader());

		Assert.assertEquals(aRoot, aOptimizedRoot);
	}

	/**
	 * Both union branches hold the same scan, the second as a copy(), so the match is by equality
	 * rather than identity; the expected plan lifts one instance into the outer scope and keeps
	 * each branch as an empty scope instead of removing it.
	 */
	@Test
	public void testPopTheSameScanOutOfUnion() {
		ScanNode aScanOne = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(1)).object(new Variable(3))
		                             .order(IndexOrder.POS)
		                             .cardinality(2000)
		                             .build();

		PlanNode aRoot = PlanNodes.scope().join(PlanNodes.union(
			scopeOf(aScanOne),
			scopeOf(aScanOne.copy())
		)).build();

		PlanNode aOptimizedRoot = ScopeOptimizer.optimize(aRoot, new DummyIndexReader());

		PlanNode aExpected = PlanNodes.scope().addScan(aScanOne).join(PlanNodes.union(
			scopeOf(),
			scopeOf()
		)).build();

		Assert.assertEquals(aExpected, aOptimizedRoot);
	}

	/**
	 * Scan one (0, 1, 2) appears in both branches, but in the first branch it is the only link
	 * between scan two (3, 1, 4) and scan three (5, 2, 6), which share no variable; the expected
	 * result is the unchanged input, so no hoisting happens here.
	 */
	@Test
	public void testAvoidLoopJoins() {
		ScanNode aScanOne = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(1)).object(new Variable(2))
				                      .order(IndexOrder.POS)
		                              .cardinality(2000)
		                              .build();

		ScanNode aScanTwo = PlanNodes.scan().subject(new Variable(3)).predicate(new Variable(1)).object(new Variable(4))
				                      .order(IndexOrder.POS)
		                              .cardinality(100)
		                              .build();

		ScanNode aScanThree = PlanNodes.scan().subject(new Variable(5)).predicate(new Variable(2)).object(new Variable(6))
				                      .order(IndexOrder.POS)
		                              .cardinality(100)
		                              .build();
		PlanNode aRoot = PlanNodes.scope().join(PlanNodes.union(
			scopeOf(aScanOne, aScanTwo, aScanThree),
			scopeOf(aScanOne)
		)).build();

		PlanNode aOptimizedRoot = ScopeOptimizer.optimize(aRoot, new DummyIndexReader());
		Assert.assertEquals(aRoot, aOptimizedRoot);
	}


	/**
	 * Scan one sits in both branches of an inner union and directly in the outer union's other
	 * branch; the expected plan hoists it past both union levels to the root and empties all three
	 * scopes while keeping the inner union in place.
	 */
	@Test
	public void testPopTheSameScanOutOfNestedUnion() {
		ScanNode aScanOne = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(1)).object(new Variable(3))
		                             .order(IndexOrder.POS)
		                             .cardinality(2000)
		                             .build();

		PlanNode aRoot = PlanNodes.scope().join(PlanNodes.union(
			scopeOf(PlanNodes.union(
					scopeOf(aScanOne),
					scopeOf(aScanOne))
			),
			scopeOf(aScanOne)
		)).build();

		PlanNode aExpected = PlanNodes.scope().addScan(aScanOne).join(PlanNodes.union(
			scopeOf(PlanNodes.union(
					scopeOf(),
					scopeOf()
			)),
			scopeOf()
		)).build();

		PlanNode aOptimizedRoot = ScopeOptimizer.optimize(aRoot, new DummyIndexReader());
		Assert.assertEquals(aExpected, aOptimizedRoot);
	}

	/**
	 * Same duplicate-in-every-branch shape as the hoisting tests, but one occurrence sits under a
	 * filter; the expected result is the unchanged input, so a filter stops hoisting even though
	 * testDeepPushSelectiveScan shows it does not stop pushing.
	 */
	@Test
	public void testDoNotPopTheSameScanFromInsideNestedFilter() {
		ScanNode aScanOne = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(1)).object(new Variable(3))
		                             .order(IndexOrder.POS)
		                             .cardinality(10000)
		                             .build();

		PlanNode aRoot = PlanNodes.scope().join(PlanNodes.union(
			PlanNodes.scope().join(PlanNodes.filter(
					ValueProviders.True(),
					scopeOf(aScanOne)
			)).build(),
			scopeOf(aScanOne)
		)).build();

		PlanNode aOptimizedRoot = ScopeOptimizer.optimize(aRoot, new DummyIndexReader());
		Assert.assertEquals(aRoot, aOptimizedRoot);
	}

	/**
	 * Ignored test: both branches contain a MockTop on variable 2, yet per its message the plan is
	 * expected back unchanged because a top operator cannot be extracted.
	 */
	@Test
	@Ignore
	public void testDontExtractTop() throws Exception {
		ScanNode aScanOne = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(1)).object(new Variable(2))
		                             .order(IndexOrder.POS)
		                             .cardinality(2000)
		                             .build();

		ScanNode aScanTwo = PlanNodes.scan().subject(new Variable(3)).predicate(new Variable(1)).object(new Variable(2))
		                             .order(IndexOrder.POS)
		                             .cardinality(100)
		                             .build();

		PlanNode aNode = scopeOf(PlanNodes.union(
			scopeOf(aScanOne, top(PlanNodes.var(2))),
			scopeOf(aScanTwo, top(PlanNodes.var(2)))
		));

		PlanNode aOptimizedRoot = ScopeOptimizer.optimize(aNode, new DummyIndexReader());

		Assert.assertEquals("Should be equal to original, top cannot be extracted", aNode, aOptimizedRoot);
	}

	/**
	 * Each helper call creates a new mock, and the ignored extraction tests build their expected
	 * plans from fresh calls, so they expect mocks with the same variables to compare equal.
	 */
	private ReasoningPlanNode top(Variable theVar) {
		return new MockTop(theVar);
	}

	private ReasoningPlanNode type(Variable theSubj, Variable theObj) {
		return new MockType(theSubj, theObj);
	}

	private ReasoningPlanNode property(Variable theSubj, Variable theObj) {
		return new MockPropOp(theSubj, theObj);
	}

	/**
	 * Reasoning node of type TOP bound to one variable, used only to sit in plans and be compared:
	 * translate always throws TranslateException, so it is never turned into an operator.
	 */
	private class MockTop extends AbstractReasoningPlanNode {

		private MockTop(Variable theVar) {
			super(PlanNodes.singleton(),
			      Sets.newLinkedHashSet(),
			      Sets.newLinkedHashSet(Sets.newHashSet(theVar)),
			      Lists.newArrayList(-1L),
			      ReasoningOperatorType.TOP,
			      100000,
			      100000,
			      ImmutableSet.of(),
			      ImmutableSet.of(),
			      ImmutableSet.of(theVar.getName()),
			      ImmutableSet.of(),
			      ImmutableSet.of(theVar.getName()),
			      ImmutableSet.of(theVar.getName()));
		}

		@Override
		public ReasoningOperator translate(ExecutionContext theConnection, Operator theNode) throws TranslateException {
			throw new TranslateException("Cannot translate");
		}

		/**
		 * Copy constructor behind copy(); it hands the source node to the base class's copy
		 * constructor.
		 */
		private MockTop(AbstractReasoningPlanNode theNode) {
			super(theNode);
		}

		@Override
		protected ReasoningNodeBuilder createBuilder() {
			return null;
		}

		@Override
		public PlanNode copy() {
			return new MockTop(this);
		}

		/**
		 * Equality hook of the base class; this version accepts only MockTop instances.
		 */
		@Override
		protected boolean canEquals(Object theObj) {
			return theObj instanceof MockTop;
		}
	}

	/**
	 * Reasoning node of type Hybrid_Type from a subject variable to an object variable, passing
	 * 10000 in both numeric arguments where MockTop passes 100000; like MockTop its translate
	 * always throws.
	 */
	private class MockType extends AbstractReasoningPlanNode {
		private MockType(Variable theSubj, Variable theObj) {
			super(PlanNodes.singleton(), Sets.newLinkedHashSet(Sets.newHashSet(theSubj)),
			      Sets.newLinkedHashSet(Sets.newHashSet(theObj)),
			      Lists.newArrayList(-1L),
			      ReasoningOperatorType.Hybrid_Type, 10000, 10000,
			      ImmutableSet.of(theSubj.getName()),
			      ImmutableSet.of(),
			      ImmutableSet.of(theObj.getName()),
			      ImmutableSet.of(),
			      ImmutableSet.of(theSubj.getName(),theObj.getName()),
			      ImmutableSet.of(theSubj.getName(),theObj.getName())
			);
		}

		private MockType(AbstractReasoningPlanNode theNode) {
			super(theNode);
		}

		@Override
		public ReasoningOperator translate(ExecutionContext theConnection, Operator theNode) throws TranslateException {
			throw new TranslateException("Cannot translate");
		}

		@Override
		protected ReasoningNodeBuilder createBuilder() {
			return null;
		}

		/**
		 * Returns MockType instead of PlanNode, allowed as a covariant override, built through the
		 * copy constructor.
		 */
		@Override
		public MockType copy() {
			return new MockType(this);
		}

		@Override
		protected boolean canEquals(Object theObj) {
			return theObj instanceof MockType;
		}
	}

	/**
	 * Same shape as MockType but with operator type Hybrid_Property, so property-operator
	 * extraction can be tested apart from type extraction.
	 */
	private class MockPropOp extends AbstractReasoningPlanNode {
		private MockPropOp(Variable theSubj, Variable theObj) {
			super(PlanNodes.singleton(), Sets.newLinkedHashSet(Sets.newHashSet(theSubj)),
			      Sets.newLinkedHashSet(Sets.newHashSet(theObj)),
			      Lists.newArrayList(-1L),
			      ReasoningOperatorType.Hybrid_Property, 10000, 10000,
			      ImmutableSet.of(theSubj.getName()),
			      ImmutableSet.of(),
			      ImmutableSet.of(theObj.getName()),
			      ImmutableSet.of(),
			      ImmutableSet.of(theSubj.getName(),theObj.getName()),
			      ImmutableSet.of(theSubj.getName(),theObj.getName())
			);
		}

		private MockPropOp(AbstractReasoningPlanNode theNode) {
			super(theNode);
		}

		@Override
		public ReasoningOperator translate(ExecutionContext theConnection, Operator theNode) throws TranslateException {
			throw new TranslateException("Cannot translate");
		}

		/**
		 * Accepts only MockPropOp instances, the same pattern as the other two mocks.
		 */
		@Override
		protected boolean canEquals(Object theObj) {
			return theObj instanceof MockPropOp;
		}

		@Override
		protected ReasoningNodeBuilder createBuilder() {
			return null;
		}

		@Override
		public MockPropOp copy() {
			return new MockPropOp(this);
		}
	}

	/**
	 * Ignored test: the expected plan moves the MockType on variables 2 and 4 out of both union
	 * branches into the outer scope, ahead of the union, leaving each branch with just its scan.
	 */
	@Test
	@Ignore
	public void testExtractTypeOp() throws Exception {
		ScanNode aScanOne = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(1)).object(new Variable(2))
		                             .order(IndexOrder.POS)
		                             .cardinality(2000)
		                             .build();

		ScanNode aScanTwo = PlanNodes.scan().subject(new Variable(3)).predicate(new Variable(1)).object(new Variable(2))
		                             .order(IndexOrder.POS)
		                             .cardinality(100)
		                             .build();

		PlanNode aNode = scopeOf(PlanNodes.union(
			scopeOf(aScanOne, type(PlanNodes.var(2), PlanNodes.var(4))),
			scopeOf(aScanTwo, type(PlanNodes.var(2), PlanNodes.var(4)))
		));

		PlanNode aExpected = scopeOf(type(PlanNodes.var(2), PlanNodes.var(4)),
		                             PlanNodes.union(
			                             scopeOf(aScanOne),
			                             scopeOf(aScanTwo)
		                             ));

		PlanNode aOptimizedRoot = ScopeOptimizer.optimize(aNode, new DummyIndexReader());

		Assert.assertEquals("Should have extracted the type operator from the union", aExpected, aOptimizedRoot);
	}

	/**
	 * Ignored counterpart of testExtractTypeOp using MockPropOp on the same variables and scans.
	 */
	@Test
	@Ignore
	public void testExtractPropOp() throws Exception {
		ScanNode aScanOne = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(1)).object(new Variable(2))
		                             .order(IndexOrder.POS)
		                             .cardinality(2000)
		                             .build();

		ScanNode aScanTwo = PlanNodes.scan().subject(new Variable(3)).predicate(new Variable(1)).object(new Variable(2))
		                             .order(IndexOrder.POS)
		                             .cardinality(100)
		                             .build();

		PlanNode aNode = scopeOf(PlanNodes.union(
			scopeOf(aScanOne, property(PlanNodes.var(2), PlanNodes.var(4))),
			scopeOf(aScanTwo, property(PlanNodes.var(2), PlanNodes.var(4)))
		));

		PlanNode aExpected = scopeOf(property(PlanNodes.var(2), PlanNodes.var(4)),
		                             PlanNodes.union(
			                             scopeOf(aScanOne),
			                             scopeOf(aScanTwo)
		                             ));

		PlanNode aOptimizedRoot = ScopeOptimizer.optimize(aNode, new DummyIndexReader());

		Assert.assertEquals("Should have extracted the property op operator from the union", aExpected, aOptimizedRoot);
	}

	/**
	 * Ignored and empty, so it asserts nothing.
	 */
	@Test
	@Ignore
	public void testExtractTBoxOp() throws Exception {
	}


	/**
	 * Ignored test: scan three (1, 5, 6) occurs in both branches and links to scans one and two
	 * through variable 1, but shares no variable with the MockType on 2 and 4; the plan is
	 * expected back unchanged.
	 */
	@Test
	@Ignore
	public void testDontExtractReasoningOpThatDoesntJoin() {
		ScanNode aScanOne = PlanNodes.scan().subject(new Variable(0)).predicate(new Variable(1)).object(new Variable(2))
		                             .order(IndexOrder.POS)
		                             .cardinality(2000)
		                             .build();

		ScanNode aScanTwo = PlanNodes.scan().subject(new Variable(3)).predicate(new Variable(1)).object(new Variable(2))
		                             .order(IndexOrder.POS)
		                             .cardinality(100)
		                             .build();

		ScanNode aScanThree = PlanNodes.scan().subject(new Variable(1)).predicate(new Variable(5)).object(new Variable(6))
		                               .order(IndexOrder.POS)
		                               .cardinality(100)
		                               .build();

		PlanNode aNode = scopeOf(PlanNodes.union(
			scopeOf(aScanOne, aScanThree,
			        type(PlanNodes.var(2), PlanNodes.var(4))),
			scopeOf(aScanTwo, aScanThree,
			        type(PlanNodes.var(2), PlanNodes.var(4)))
		));

		PlanNode aOptimizedRoot = ScopeOptimizer.optimize(aNode, new DummyIndexReader());

		Assert.assertEquals("Should not have extracted the reasoning op because it doesnt join w/ the other scan " +
		                    "that can be extracted", aNode, aOptimizedRoot);
	}

	/**
	 * Ignored and empty, so it asserts nothing.
	 */
	@Test
	@Ignore
	public void testExtractReasoningOpAndScans() {
	}
}
