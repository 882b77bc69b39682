/*
 * Holds a query plan as a root node, a query dataset and variable info, built only through the
 * static factories because both constructors are private. create puts an empty node in place of a
 * null root, and it derives variable info from the root when handed the PlanUtil.NO_INFO marker.
 * copy(Plan, PlanNode) swaps in a new root but keeps the dataset and info. Equality and hashing
 * use only the root and the dataset, so two plans that differ only in variable info compare equal.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;

import java.util.Objects;

/**
 * A plan. Contains a root {@link PlanNode}.
 * The Copyable implementation is shallow relative to the nodes.
 */
public final class Plan implements Copyable<Plan> {

	public static final long NO_LIMIT = -1;

	private final PlanNode mNode;
	private final PlanVarInfo mVarInfo;
	private final QueryDataset mQueryDataset;

	private Plan(PlanNode theNode, QueryDataset theQueryDataset, PlanVarInfo theInfo) {
		mNode = theNode;
		mQueryDataset = theQueryDataset;
		mVarInfo = theInfo;
	}

	/**
	 * Copies the node, info and dataset references from the source rather than duplicating them,
	 * which is what makes copy() shallow relative to the nodes.
	 */
	private Plan(Plan thePlan) {
		mNode = thePlan.getNode();
		mVarInfo = thePlan.mVarInfo;
		mQueryDataset = thePlan.mQueryDataset;
	}

	@Override
	public String toString() {
		return PlanUtil.toString(this);
	}

	public PlanVarInfo getVarInfo() {return mVarInfo;}


	public PlanNode getNode() {
		return mNode;
	}

	public QueryDataset getQueryDataset() {
		return mQueryDataset;
	}

	@Override
	public Plan copy() {
		return new Plan(this);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mNode, mQueryDataset);
	}

	@Override
	public boolean equals(final Object theObject) {
		if (theObject == null) {
			return false;
		}
		if (theObject == this) {
			return true;
		}
		if (theObject instanceof Plan) {
			final Plan aPlan = (Plan) theObject;
			return mNode.equals(aPlan.mNode) && mQueryDataset.equals(aPlan.getQueryDataset());
		}
		return false;
	}

	public static Plan copy(Plan thePlan, PlanNode theRoot) {
		return new Plan(theRoot, thePlan.getQueryDataset(), thePlan.getVarInfo());
	}

	public static Plan create(PlanNode theNode , QueryDataset theQueryDataset) {
		return create(theNode, theQueryDataset, PlanUtil.NO_INFO);
	}

	public static Plan create(PlanNode theNode , QueryDataset theQueryDataset, PlanVarInfo theInfo) {

		// if you gave us no plan we'll let you have no plan
		PlanNode aRoot = theNode == null ? PlanNodes.empty() : theNode;
		return new Plan(aRoot, theQueryDataset, theInfo == PlanUtil.NO_INFO ? PlanVarInfo.create(aRoot) : theInfo);
	}
}
