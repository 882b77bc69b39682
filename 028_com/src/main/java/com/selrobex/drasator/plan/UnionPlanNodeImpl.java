/*
 * Implements the union plan node over two children, together with its builder. The builder derives
 * the node's variable sets from the children when it creates the node. All variables are the union
 * of both sides, while each role set and the assured set keep only ids present in both. Sort type
 * is likewise the intersection of the children's sort types, computed from the children on every
 * call.
 */
package com.selrobex.drasator.plan;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

final class UnionPlanNodeImpl extends AbstractBinaryPlanNode implements UnionPlanNode  {

    UnionPlanNodeImpl(PlanNode theLeft, PlanNode theRight, double theCost, double theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
        super(theLeft, theRight, true , theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
    }

    UnionPlanNodeImpl(UnionPlanNodeImpl theUnionNode) {
        super(theUnionNode);
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Union;
    }

    @Override
    public UnionPlanNodeBuilder toBuilder() {
        // Only the children, cost and cardinality are copied, because the variable sets are
        // derived again from the children when the builder creates a node.
        UnionPlanNodeBuilderImpl aBuilder = new UnionPlanNodeBuilderImpl()
            .left(getLeft())
            .right(getRight())
            .cost(getCost())
            .cardinality(getCardinality());

        return aBuilder;
    }


    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public SortType getSortType() {
        // Computed from both children on every call rather than stored.
        return getLeft().getSortType().intersect(getRight().getSortType());
    }

    @Override
    public String toString() {
        // Sort keys appear in the text only when the node reports itself as sorted.
        return "Union("+(getSortType().isSorted() ? "sort keys=" + getSortType().getSortKeys() + " " : "")+"card="+getCardinality()+" cost="+getCost()+")";
    }

    @Override
    public UnionPlanNode copy() {
        // Uses the copy constructor, which passes this node to the base class copy.
        return new UnionPlanNodeImpl(this);
    }

    final static class UnionPlanNodeBuilderImpl extends AbstractBinaryPlanNodeBuilder<UnionPlanNode> implements UnionPlanNodeBuilder {

        @Override
        public UnionPlanNodeBuilderImpl left(PlanNode theLeft) {
            super.left(theLeft);
            return this;
        }

        @Override
        public UnionPlanNodeBuilderImpl right(PlanNode theRight) {
            super.right(theRight);
            return this;
        }

        @Override
        public SortType getSortType() {
            return getLeft().getSortType().intersect(getRight().getSortType());
        }

        @Override
        public UnionPlanNodeBuilderImpl cost(double theCost) {
            return (UnionPlanNodeBuilderImpl)super.cost(theCost);
        }

        @Override
        public UnionPlanNodeBuilderImpl cardinality(double theCard) {
            return (UnionPlanNodeBuilderImpl)super.cardinality(theCard);
        }

        @Override
        protected UnionPlanNode createNode() {
            ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
            // Both sides' variables are merged, and ImmutableSet keeps each id once.
            aAllVars.addAll(mLeft.getAllVars()).addAll(mRight.getAllVars());
            // A variable keeps a role only if both branches give it that role, so left subjects
            // {1,2} and right subjects {2,3} give {2}. immutableCopy turns each live intersection
            // view into a fixed set.
            return new UnionPlanNodeImpl(mLeft, mRight, mCost, mCardinality,
                                         Sets.intersection(getLeft().getSubjectVars(), getRight().getSubjectVars()).immutableCopy(),
                                         Sets.intersection(getLeft().getPredicateVars(), getRight().getPredicateVars()).immutableCopy(),
                                         Sets.intersection(getLeft().getObjectVars(), getRight().getObjectVars()).immutableCopy(),
                                         Sets.intersection(getLeft().getContextVars(), getRight().getContextVars()).immutableCopy(),
                                         Sets.intersection(getLeft().getAssuredVars(), getRight().getAssuredVars()).immutableCopy(),
                                         aAllVars.build());
        }
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        // Only UnionPlanNodeImpl instances pass this check in equality comparisons.
        return theObj instanceof UnionPlanNodeImpl;
    }
}
