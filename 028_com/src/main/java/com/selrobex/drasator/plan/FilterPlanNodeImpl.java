/*
 * Implements the filter node: it keeps its argument's subject, predicate, object, context and
 * assured variable sets, adds the condition's variables to the full variable set, and keeps the
 * argument's sort order. Instances come from FilterNodeBuilderImpl, whose validate requires a
 * condition, or from the copy constructor, which also copies the condition. Equality and hashing
 * add the condition to what the base class compares.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Set;

/**
 * Plan node to filter the results with a boolean condition.
 */
final class FilterPlanNodeImpl extends AbstractUnaryPlanNode implements FilterPlanNode {

    // The filtering condition
    private final Expression mCondition;

    FilterPlanNodeImpl(PlanNode theArg, Expression theCondition, double theCost, Cardinality theCardinality) {
        super(theArg, theCost, theCardinality, theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(), theArg.getAssuredVars(), PlanUtil.getAllVariables(theArg.getAllVars(), theCondition));

        mCost = theCost;
        mCardinality = theCardinality;
        mCondition = theCondition;
    }

    FilterPlanNodeImpl(FilterPlanNodeImpl theNode) {
        super(theNode);

        // The condition is copied so the new node does not share an expression object with the
        // original; a null condition stays null.
        mCondition = theNode.mCondition == null ? null : (Expression)theNode.mCondition.copy();
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Filter;
    }

    @Override
    public FilterPlanNode.FilterPlanNodeBuilder toBuilder() {
        // The builder gets a copy of the constraint but the same argument node, so a node built
        // from it shares its argument with this one.
        return new FilterNodeBuilderImpl()
                .arg(getArg())
                .constraint((Expression) getConstraint().copy())
                .cost(getCost())
                .cardinality(getCardinality());
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public SortType getSortType() {
        // we only maintain the sort order of the arg, we never create
        // a new sort order.
        return getArg() != null ? getArg().getSortType() : SortType.UNSORTED;
    }

    @Override
    public String toString() {
        return "Filter (" + (mCondition != null ? mCondition : "") + " card=" + getCardinality() + " cost=" +getCost() + ")";
    }

    @Override
    public FilterPlanNode copy() {
        return new FilterPlanNodeImpl(this);
    }

    @Override
    public Expression getConstraint() {
        return mCondition;
    }

    @Override
    public Set<Integer> vars() {

        Expression aFilter = getConstraint();

        // With no condition there are no filter variables; otherwise they are collected from the
        // expression.
        if (aFilter == null) {
            return Collections.emptySet();
        }

        return CollectVariables.vars(aFilter);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof FilterPlanNodeImpl;
    }

    @Override
    public int hashCode() {
        // Adding the condition's hash keeps hashCode consistent with equals, which also compares
        // the condition; a null condition adds 0.
        return super.hashCode() + (mCondition == null ? 0 : mCondition.hashCode());
    }

    @Override
    public boolean equals(Object theObj) {
        return super.equals(theObj) && Objects.equal(mCondition, ((FilterPlanNodeImpl)theObj).mCondition);
    }

    public static final class FilterNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<FilterPlanNode> implements FilterPlanNodeBuilder {

        private Expression mCondition;

        @Override
        public FilterPlanNodeBuilder cardinality(Cardinality theCardinality) {
            // The cast narrows the base builder's return type so chained calls keep the filter
            // builder interface.
            return (FilterPlanNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public FilterPlanNodeBuilder cost(double theCost) {
            return (FilterPlanNodeBuilder) super.cost(theCost);
        }

        @Override
        public FilterPlanNodeBuilder constraint(Expression theCondition) {
            mCondition = theCondition;
            return this;
        }

        @Override
        public Expression getConstraint() {
            return mCondition;
        }

        @Override
        public FilterPlanNodeBuilder arg(PlanNode theNode) {
            super.arg(theNode);
            return this;
        }

        @Override
        protected void validate() {
            super.validate();

            // A builder whose condition is still null fails this check with an
            // IllegalStateException.
            Preconditions.checkState(mCondition != null, "Filter nodes must have a condition");
        }

        @Override
        protected FilterPlanNode createNode() {
            // Hands the builder's collected argument, condition, cost and cardinality to the main
            // constructor.
            return new FilterPlanNodeImpl(mArg, mCondition, mCost, mCardinality);
        }
    }
}
