/*
 * Pairs a plan's root PlanNode with the PlanVarInfo describing its variables. The copy paths keep
 * the same PlanVarInfo reference while the root may change, so derived plans share one variable
 * mapping. Equality and hashing depend only on the root node. The create methods never produce a
 * null root, and they build a PlanVarInfo from that root when none is given.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;

/**
 * <p>A plan is a simple tuple of a result node and a {@link PlanVarInfo}.</p>
 *
 * <p>The delineation is useful because the {@link PlanVarInfo} is often shared between subsequent subplans.</p>
 */
public final class Plan implements Copyable<Plan> {

	public static final long NO_LIMIT = -1;

	private final PlanNode mNode;

	private final PlanVarInfo mVarInfo;

	private Plan(final PlanNode theNode, final PlanVarInfo theInfo) {
		mNode = theNode;
		mVarInfo = theInfo;
	}

	private Plan(final Plan thePlan) {
		this(thePlan, thePlan.mNode);
	}

	/**
	 * Only the root comes from the arguments, so a plan produced by the static copy(Plan,
	 * PlanNode) shares its source's PlanVarInfo object rather than getting a new one.
	 */
	private Plan(final Plan thePlan, PlanNode theRoot) {
		mNode = theRoot;
		mVarInfo = thePlan.mVarInfo;
	}

	@Override
	public String toString() {
		return PlanUtil.toString(this);
	}

	public PlanVarInfo getVarInfo() {
		return mVarInfo;
	}

	public PlanNode getNode() {
		return mNode;
	}

	public Plan copy() {
		return new Plan(this);
	}

	@Override
	public int hashCode() {
		// Two plans with equal nodes but different PlanVarInfo compare equal and hash alike,
		// because only mNode takes part.
		return mNode.hashCode();
	}

	@Override
	public boolean equals(final Object theObject) {
		if (theObject == null) {
			return false;
		}
		else if (theObject == this) {
			return true;
		}
		else if (theObject instanceof Plan) {
			Plan aPlan = Plan.class.cast(theObject);

			return mNode.equals(aPlan.mNode);
		}

		return false;
	}

	public static Plan copy(final Plan thePlan, final PlanNode theNode) {
		return new Plan(thePlan, theNode);
	}

	public static Plan create(PlanNode theNode) {
		return create(theNode, null);
	}

	public static Plan create(PlanNode theNode, PlanVarInfo theInfo) {
		// A null node is swapped for PlanNodes.empty() first, so PlanVarInfo.create is given that
		// empty node rather than null.
		theNode = theNode == null ? PlanNodes.empty() : theNode;
		return new Plan(theNode, theInfo == null ? PlanVarInfo.create(theNode) : theInfo);
	}
}
