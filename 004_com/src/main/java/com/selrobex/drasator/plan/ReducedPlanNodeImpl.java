/*
 * Plan node for the Reduced step over a single input. It takes its own cost and cardinality but
 * copies the input's duplicate flag and variable sets, and it reports the input's sort order.
 * Nodes are created through the nested builder. copy() goes through the copy constructor, and
 * toBuilder passes cost, cardinality and argument back into a fresh builder.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

final class ReducedPlanNodeImpl extends AbstractUnaryPlanNode implements ReducedPlanNode {

    protected ReducedPlanNodeImpl(final PlanNode theInput,
                                  final double theCost,
                                  final Cardinality theCardinality) {
        // The duplicate flag and the subject, predicate, object, context, assured and all-variable
        // sets are copied from the input when the node is built, so this node exposes exactly the
        // input's variables.
        super(theInput,
              theInput.hasDuplicates(),
              theCost,
              theCardinality,
              theInput.getSubjectVars(),
              theInput.getPredicateVars(),
              theInput.getObjectVars(),
              theInput.getContextVars(),
              theInput.getAssuredVars(),
              theInput.getAllVars());
    }

    /**
     * Used by copy() to duplicate the node without going through the builder.
     */
    protected ReducedPlanNodeImpl(ReducedPlanNodeImpl theNode) {
        super(theNode);
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Reduced;
    }

    @Override
    public String toString() {
        return "Reduced"; // FIXME: +args
    }

    @Override
    public SortType getSortType() {
        //preserves the sort order of the argument
        return getArg().getSortType();
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        // Limits equality to other ReducedPlanNodeImpl instances.
        return theObj instanceof ReducedPlanNodeImpl;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ReducedPlanNodeBuilder toBuilder() {
        // Cost, cardinality and argument are everything createNode needs, so building from this
        // builder reproduces an equivalent node.
        return new ReducedPlanNodeBuilderImpl()
            .cost(mCost)
            .cardinality(mCardinality)
            .arg(getArg());
    }

    @Override
    public ReducedPlanNode copy() {
        return new ReducedPlanNodeImpl(this);
    }

    /**
     * Each setter casts the inherited return value to ReducedPlanNodeBuilder so that chained calls
     * keep this narrower type.
     */
    static final class ReducedPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<ReducedPlanNode> implements ReducedPlanNodeBuilder {
        @Override
        public ReducedPlanNodeBuilder arg(PlanNode theNode) {
            return (ReducedPlanNodeBuilder) super.arg(theNode);
        }

        @Override
        public ReducedPlanNodeBuilder cardinality(Cardinality theCardinality) {
            return (ReducedPlanNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public ReducedPlanNodeBuilder cost(double theCost) {
            return (ReducedPlanNodeBuilder) super.cost(theCost);
        }

        @Override
        protected ReducedPlanNode createNode() {
            // Uses the argument, cost and cardinality collected by the builder setters.
            return new ReducedPlanNodeImpl(mArg, mCost, mCardinality);
        }
    }
}
