/*
 * Holds an ordered list of update nodes together with the namespaces that apply to them, reporting
 * PlanNodeType.Update and passing itself to the visitor. The constructor snapshots the given
 * updates into an ImmutableList, so copies and builders can share that list. toBuilder seeds a
 * builder with the current list and namespaces, and createNode hands them back to the constructor
 * to make a new sequence.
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

    private final ImmutableList<UpdatePlanNode> mUpdates;

    private final Namespaces mNamespaces;

    public UpdateSequencePlanNodeImpl(Namespaces theNamespaces, Iterable<UpdatePlanNode> theUpdates) {
        // The base-class arguments are fixed values that do not depend on the namespaces or the
        // updates held here.
        super(false,
              1.0,
              1.0,
              ImmutableSet.of(),
              ImmutableSet.of(),
              ImmutableSet.of(),
              ImmutableSet.of(),
              ImmutableSet.of(),
              ImmutableSet.of());

        mNamespaces = theNamespaces;
        // ImmutableList.copyOf keeps the iteration order and rejects null elements with
        // NullPointerException, and later changes to theUpdates do not reach this node.
        mUpdates = ImmutableList.copyOf(theUpdates);
    }

    UpdateSequencePlanNodeImpl(UpdateSequencePlanNodeImpl theNode) {
        super(theNode);

        mNamespaces = theNode.mNamespaces;
        // Sharing the list is fine because it cannot be changed through this node or its builder.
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
        // Uses the same two fields that equals compares, so equal sequences give equal hashes;
        // list order counts, so [insert A, delete B] and [delete B, insert A] differ.
        return Objects.hashCode(mUpdates, mNamespaces);
    }

    @Override
    public boolean equals(Object theObj) {
        if (super.equals(theObj)) {
            UpdateSequencePlanNodeImpl aNode = (UpdateSequencePlanNodeImpl) theObj;

            return mUpdates.equals(aNode.mUpdates) &&
                   mNamespaces.equals(aNode.mNamespaces);
        }

        return false;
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

    private class UpdateSequencePlanNodeBuilderImpl
            extends AbstractUpdatePlanNodeBuilder<UpdateSequencePlanNode>
            implements UpdateSequencePlanNodeBuilder {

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
            // Copies again so the builder holds its own snapshot, independent of the caller's
            // iterable.
            mUpdates = ImmutableList.copyOf(theUpdates);
            return this;
        }

        @Override
        protected UpdateSequencePlanNode createNode() {
            return new UpdateSequencePlanNodeImpl(mNamespaces, mUpdates);
        }
    }
}
