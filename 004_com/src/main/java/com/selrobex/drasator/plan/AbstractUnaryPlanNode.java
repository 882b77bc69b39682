/*
 * Holds the single input node shared by all one-argument plan nodes and adds it to equality and
 * hashing on top of what the general plan-node base compares. Two constructors accept the
 * cardinality either as a raw double or as a Cardinality, and a copy constructor reuses the
 * source's argument. The argument is fixed at construction and cannot be replaced.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableSet;

/**
 * Base class for unary (single-argument) plan nodes.
 */
public abstract class AbstractUnaryPlanNode extends AbstractPlanNode implements UnaryPlanNode {

	/**
	 * May be null; equals and hashCode both handle that case.
	 */
	private final PlanNode mArg;

	protected AbstractUnaryPlanNode(final PlanNode theArg,
	                                final boolean theDuplicates,
	                                final double theCost,
	                                final double theCardinality,
	                                final ImmutableSet<Integer> theSubjVars,
	                                final ImmutableSet<Integer> thePredVars,
	                                final ImmutableSet<Integer> theObjVars,
	                                final ImmutableSet<Integer> theContextVars,
	                                final ImmutableSet<Integer> theAssuredVars,
	                                final ImmutableSet<Integer> theAllVars) {
		// A raw double is wrapped through Cardinality.of before the main constructor runs.
		this(theArg, theDuplicates, theCost, Cardinality.of(theCardinality), theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
	}

	protected AbstractUnaryPlanNode(final PlanNode theArg,
	                                final boolean theDuplicates,
	                                final double theCost,
	                                final Cardinality theCardinality,
	                                final ImmutableSet<Integer> theSubjVars,
	                                final ImmutableSet<Integer> thePredVars,
	                                final ImmutableSet<Integer> theObjVars,
	                                final ImmutableSet<Integer> theContextVars,
	                                final ImmutableSet<Integer> theAssuredVars,
	                                final ImmutableSet<Integer> theAllVars) {
		super(theDuplicates, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
		mArg = theArg;
	}

	/**
	 * Copy ctor
	 */
	protected AbstractUnaryPlanNode(final AbstractUnaryPlanNode theNode) {
		super(theNode);
		mArg = theNode.mArg;
	}

	@Override
	public boolean equals(final Object theObj) {
		// Asking the other object's canEquals(this) keeps equality symmetric across subclasses;
		// the arguments are compared with a null-tolerant check last.
		return theObj instanceof AbstractUnaryPlanNode && 
		       ((AbstractUnaryPlanNode) theObj).canEquals(this) &&
		       super.equals(theObj) && 
		       Objects.equal(mArg, ((UnaryPlanNode) theObj).getArg());
	}

	@Override
	public int hashCode() {
		// A null argument contributes 0, so the hash is then just the base hash.
		final int aArgHashCode = mArg == null ? 0 : mArg.hashCode();
		return super.hashCode() + aArgHashCode;
	}

	@Override
	public final PlanNode getArg() {
		return mArg;
	}
}
