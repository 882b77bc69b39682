/*
 * Represents an ordered list of update plan nodes to be run as one Update-typed node, together
 * with the namespaces it was built with. The public constructor fixes the base node's cost values
 * at 1.0 and all of its sets to empty, so the node's meaning lies entirely in its updates and
 * namespaces. Copies and builders share the already-immutable update list instead of rebuilding
 * it. The builder starts from an existing node's values and creates a fresh node through the
 * public constructor.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.AbstractPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Namespaces;

final class UpdateSequencePlanNodeImpl extends AbstractPlanNode implements UpdateSequencePlanNode {
	private final ImmutableList<UpdatePlanNode> mUpdates;
	private final Namespaces mNamespaces;

	public UpdateSequencePlanNodeImpl(final Namespaces theNamespaces, final Iterable<UpdatePlanNode> thePlanNodes) {
		super(false, 1.0D, 1.0D, ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of());
		mNamespaces = theNamespaces;
		// The list is copied into an immutable list at construction, so later changes to the
		// caller's iterable, such as the list built in UpdatePlanNodes.transform, do not affect
		// this node.
		mUpdates = ImmutableList.copyOf(thePlanNodes);

	}

	/**
	 * Shares the list and namespaces directly, which is fine because the list is immutable.
	 */
	UpdateSequencePlanNodeImpl(final UpdateSequencePlanNodeImpl theNode) {
		super(theNode);
		mNamespaces = theNode.mNamespaces;
		mUpdates = theNode.mUpdates;
	}



	@Override
	public Iterable<UpdatePlanNode> getUpdates() {
		return mUpdates;
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof UpdateSequencePlanNodeImpl;
	}

	@Override
	public int hashCode() {
		// Hashes only the updates and namespaces, the same fields equals compares beyond the base
		// class.
		return Objects.hashCode(mUpdates, mNamespaces);
	}

	@Override
	public boolean equals(final Object theObj) {
		// The cast that follows depends on the base comparison returning true only for a
		// compatible object, which is what canEquals above restricts to this class.
		if (super.equals(theObj)) {
			UpdateSequencePlanNodeImpl aNode = (UpdateSequencePlanNodeImpl) theObj;
			return mUpdates.equals(aNode.mUpdates) && mNamespaces.equals(aNode.mNamespaces);
		}
		else {
			return false;
		}
	}

	@Override
	public Namespaces getNamespaces() {
		return mNamespaces;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Update;
	}

	@Override
	public UpdateSequencePlanNodeBuilder toBuilder() {
		return new UpdateSequencePlanNodeBuilderImpl(this);
	}

	@Override
	public PlanNode copy() {
		return new UpdateSequencePlanNodeImpl(this);
	}


	private static class UpdateSequencePlanNodeBuilderImpl extends AbstractUpdatePlanNodeBuilder<UpdateSequencePlanNode> implements UpdateSequencePlanNodeBuilder {
		private ImmutableList<UpdatePlanNode> mUpdates;
		private Namespaces mNamespaces;

		/**
		 * Seeds the builder from an existing node so that toBuilder can change one property while
		 * keeping the other.
		 */
		public UpdateSequencePlanNodeBuilderImpl(final UpdateSequencePlanNodeImpl theUpdateSequencePlanNode) {
			mNamespaces = theUpdateSequencePlanNode.mNamespaces;
			mUpdates = theUpdateSequencePlanNode.mUpdates;
		}

		@Override
		public UpdateSequencePlanNodeBuilder namespaces(final Namespaces theNamespaces) {
			mNamespaces = theNamespaces;
			return this;
		}

		@Override
		public UpdateSequencePlanNodeBuilder updates(final Iterable<UpdatePlanNode> theUpdates) {
			// Copied at set time, so the builder holds an immutable list and is unaffected by
			// later changes to theUpdates.
			mUpdates = ImmutableList.copyOf(theUpdates);
			return this;
		}

		@Override
		protected UpdateSequencePlanNode createNode() {
			return new UpdateSequencePlanNodeImpl(mNamespaces, mUpdates);
		}
	}
}
