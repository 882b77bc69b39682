/*
 * Keeps an ordered list of update plan nodes together with their namespaces, as an immutable plan
 * node. Every instance passes the same fixed arguments to the base class (false, two 1.0 values
 * and six empty sets), whatever its children are. toBuilder seeds a builder with the node's
 * current values, and the builder's createNode makes a new node, so edits never touch the existing
 * one. copy shares the same list and namespaces. Equality and hashing cover the updates and
 * namespaces, on top of whatever the base class compares.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.common.rdf.model.Namespaces;
import com.selrobex.drasator.plan.AbstractPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

final class UpdateSequencePlanNodeImpl extends AbstractPlanNode implements UpdateSequencePlanNode {
	/**
	 * The list is immutable, so copies and builders can share it without either one seeing the
	 * other's changes.
	 */
	private final ImmutableList<UpdatePlanNode> mUpdates;

	private final Namespaces mNamespaces;

	public UpdateSequencePlanNodeImpl(Namespaces theNamespaces, Iterable<UpdatePlanNode> thePlanNodes) {
		super(false, 1.0, 1.0, ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(),
                ImmutableSet.of(), ImmutableSet.of());

		mNamespaces = theNamespaces;
		// copyOf takes a snapshot, so later changes to the caller's iterable do not reach the
		// node; Guava rejects null elements here with a NullPointerException.
		mUpdates = ImmutableList.copyOf(thePlanNodes);
	}

	UpdateSequencePlanNodeImpl(UpdateSequencePlanNodeImpl theNode) {
		super(theNode);

		mNamespaces = theNode.mNamespaces;
		// Sharing the list reference is enough, because the list cannot be modified.
		mUpdates = theNode.mUpdates;
	}

	@Override
    public Iterable<UpdatePlanNode> getUpdates() {
		return mUpdates;
	}

	@Override
    protected boolean canEquals(Object theObj) {
		return theObj instanceof UpdateSequencePlanNodeImpl;
	}

	@Override
    public int hashCode() {
		return Objects.hashCode(mUpdates, mNamespaces);
	}

	@Override
    public boolean equals(Object theObj) {
		if (super.equals(theObj)) {
			// The cast relies on super.equals having returned true for this object.
			UpdateSequencePlanNodeImpl aNode = (UpdateSequencePlanNodeImpl) theObj;
			return mUpdates.equals(aNode.mUpdates) &&
				   mNamespaces.equals(aNode.mNamespaces);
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
    public void accept(PlanNodeVisitor theVisitor) {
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

	/**
	 * Inner builder that keeps its own namespaces and updates, seeded from the node it came from;
	 * each setter returns this so calls can be chained.
	 */
	private class UpdateSequencePlanNodeBuilderImpl extends AbstractUpdatePlanNodeBuilder<UpdateSequencePlanNode> implements UpdateSequencePlanNodeBuilder {

		private ImmutableList<UpdatePlanNode> mUpdates;
		private Namespaces mNamespaces;

        public UpdateSequencePlanNodeBuilderImpl(UpdateSequencePlanNodeImpl theUpdateSequencePlanNode) {

			mNamespaces = theUpdateSequencePlanNode.mNamespaces;
			mUpdates = theUpdateSequencePlanNode.mUpdates;
        }

		@Override
        public UpdateSequencePlanNodeBuilder namespaces(Namespaces theNamespaces) {
			mNamespaces = theNamespaces;
			return this;
        }

		@Override
        public UpdateSequencePlanNodeBuilder updates(Iterable<UpdatePlanNode> theUpdates) {
			// Copied again so the node built later does not depend on the caller's iterable.
			mUpdates = ImmutableList.copyOf(theUpdates);

			return this;
        }

		@Override
        protected UpdateSequencePlanNode createNode() {
			// Builds a fresh node from whatever namespaces and updates the builder holds at this
			// point.
			return new UpdateSequencePlanNodeImpl(mNamespaces, mUpdates);
        }
	}
}
