/*
 * Plan node that carries planner hints over its single child without changing the child's output.
 * The constructor takes the duplicates flag, cost, cardinality and every variable set from the
 * child, and getSortType asks the child. The node differs from its child only by the hints, which
 * equals and hashCode include alongside the superclass's state.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.util.EnhancedProperties;
import com.google.common.base.Objects;

public class HintNodeImpl extends AbstractUnaryPlanNode implements HintNode {

    private final EnhancedProperties mHints;

    /**
     * The copy shares the same hints object with the source node.
     */
    protected HintNodeImpl(HintNodeImpl theNode) {
        super(theNode);
        mHints = theNode.mHints;
    }

    HintNodeImpl(PlanNode theChild, EnhancedProperties theHints) {
        super(theChild, theChild.hasDuplicates(), theChild.getCost(), theChild.getCardinality(),
              theChild.getSubjectVars(), theChild.getPredicateVars(), theChild.getObjectVars(), theChild.getContextVars(), theChild.getAssuredVars(), theChild.getAllVars());

        mHints = theHints;

    }

    @Override
    public EnhancedProperties hints() {
        return mHints;
    }

    /**
     * Rebuilds from the current child and the same hints object. Cost and the other properties are
     * derived again from the child when createNode runs the constructor.
     */
    @Override
    public HintNodeBuilder toBuilder() {
        return new HintNodeImpl.HintNodeBuilderImpl().arg(getArg()).hints(mHints);
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Hint;
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof HintNodeImpl;
    }

    /**
     * @return {@inheritDoc}
     */
    @Override
    public SortType getSortType() {
        return getArg().getSortType();
    }



    /**
     * Accepts any HintNode, requiring equal hints before the superclass comparison.
     */
    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        if (theObj == null) {
            return false;
        }
        if (theObj instanceof HintNode) {
            HintNode aNode = (HintNode) theObj;
            return mHints.equals(aNode.hints()) && super.equals(theObj);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mHints, super.hashCode());
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public HintNode copy() {
        return new HintNodeImpl(this);
    }

    public static final class HintNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<HintNode>
            implements HintNodeBuilder {

        private EnhancedProperties mHints;

        /**
         * Calls the superclass and returns this, so the chain keeps the HintNodeBuilder type.
         */
        @Override
        public HintNodeBuilder arg(PlanNode theArg) {
            super.arg(theArg);
            return this;
        }

        @Override
        public HintNodeBuilder hints(EnhancedProperties theHints) {
            mHints = theHints;
            return this;
        }

        @Override
        protected HintNode createNode() {
            return new HintNodeImpl(mArg, mHints);
        }
    }



}
