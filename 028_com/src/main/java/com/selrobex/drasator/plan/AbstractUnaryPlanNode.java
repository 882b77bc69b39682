/*
 * Adds one child argument to the shared plan-node state. Equality extends the base type check with
 * a mutual canEquals check and argument equality, and the hash adds the argument's hash to the
 * type hash. The double-cardinality constructor forwards to the Cardinality one.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

public abstract class AbstractUnaryPlanNode extends AbstractPlanNode implements UnaryPlanNode {

	private final PlanNode mArg;

	protected AbstractUnaryPlanNode(PlanNode theArg,
	                                double theCost,
	                                double theCardinality,
	                                ImmutableSet<Integer> theSubjVars,
	                                ImmutableSet<Integer> thePredVars,
	                                ImmutableSet<Integer> theObjVars,
	                                ImmutableSet<Integer> theContextVars,
	                                ImmutableSet<Integer> theAssuredVars,
	                                ImmutableSet<Integer> theAllVars) {
		// Wraps the raw number with Cardinality.of and forwards.
		this(theArg, theCost, Cardinality.of(theCardinality), theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
	}

	protected AbstractUnaryPlanNode(PlanNode theArg,
	                                double theCost,
	                                Cardinality theCardinality,
	                                ImmutableSet<Integer> theSubjVars,
	                                ImmutableSet<Integer> thePredVars,
	                                ImmutableSet<Integer> theObjVars,
	                                ImmutableSet<Integer> theContextVars,
	                                ImmutableSet<Integer> theAssuredVars,
	                                ImmutableSet<Integer> theAllVars) {
		super(theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
		mArg = theArg;
	}

	protected AbstractUnaryPlanNode(AbstractUnaryPlanNode theNode) {
		super(theNode);
		// The argument is shared with the source node, not copied.
		mArg = theNode.mArg;
	}

	@Override
	public boolean equals(Object theObj) {
		// The argument is read through getArg on the other node; two null arguments count as
		// equal.
		return (theObj instanceof AbstractUnaryPlanNode) &&
		       ((AbstractUnaryPlanNode)theObj).canEquals(this) &&
		       super.equals(theObj) &&
		       Objects.equal(mArg, ((UnaryPlanNode) theObj).getArg());
	}

	@Override
	public int hashCode() {
		// A null argument adds 0, so hashing doesn't throw on a childless node.
		int aArgHashCode = (mArg == null ? 0 : mArg.hashCode());
		return super.hashCode() + aArgHashCode;
	}

	@Override
	public final PlanNode getArg() {
		return mArg;
	}

}
