/*
 * Implements the projection plan node and its builder. ProjectionPlanNodeBuilderImpl requires a
 * projection in validate, and createNode derives the sort order before calling the main
 * constructor. That constructor derives the duplicate flag and the variable sets from the argument
 * node. toBuilder goes the other way, seeding a fresh builder with cost, cardinality, argument and
 * projection so that a changed node can be built. Equality combines the projection with the
 * superclass's checks.
 */
package com.selrobex.drasator.plan;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

final class ProjectionPlanNodeImpl extends AbstractUnaryPlanNode implements ProjectionPlanNode {

    private final Projection mProjection;
    private final SortType mSortType;

    /**
     * For example, an argument over variables {1,2,3} projected onto {1,2} drops variable 3, so
     * the node is flagged as having duplicates even if the argument had none. The projected
     * variables are passed to the superclass as an immutable set, next to the argument's full
     * variable set.
     */
    protected ProjectionPlanNodeImpl(Projection theProj, SortType theSortType, PlanNode theArg, double theCost, double theCardinality) {
        // Duplicates are possible if the argument has them, if the projection is multiplexed, or if the
        // projection drops any of the argument's variables.
        super(theArg, theArg.hasDuplicates() || theProj.isMultiplexed() || !theProj.getProjectedVariables().containsAll(theArg.getAllVars()),
              theCost, theCardinality,
              theArg.getSubjectVars(), theArg.getPredicateVars(), theArg.getObjectVars(), theArg.getContextVars(),
              ImmutableSet.copyOf(theProj.getProjectedVariables()),
              theArg.getAllVars()
        );

        mProjection = theProj;
        mSortType = theSortType;
    }

    protected ProjectionPlanNodeImpl(ProjectionPlanNodeImpl theNode) {
        super(theNode);
        // The projection and sort type references are shared with the source node, not rebuilt.
        mProjection = theNode.mProjection;
        mSortType = theNode.mSortType;
    }

    public PlanNodeType getType() {
        return PlanNodeType.Projection;
    }

    public SortType getSortType() {
        return mSortType;
    }

    @Override
    public String toString() {
        return "Projection(" + mProjection + ", card=" + getCardinality() + ", cost=" + getCost() + ")";
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof ProjectionPlanNodeImpl;
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == null) {
            return false;
        }
        else if (theObj == this) {
            return true;
        }
        else if (theObj instanceof ProjectionPlanNode) {
            final ProjectionPlanNode aNode = (ProjectionPlanNode) theObj;

            // Accepts any ProjectionPlanNode, not only this class. The projection is compared
            // first, and the rest of the comparison is left to the superclass.
            return mProjection.equals(aNode.getProjection())
                && super.equals(theObj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with the projection hash, matching the two parts that
        // equals compares.
        return super.hashCode() + mProjection.hashCode();
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Projection getProjection() {
        return mProjection;
    }

    public ProjectionPlanNodeBuilder toBuilder() {
        // The sort type is not passed on, because createNode recomputes it from the argument and
        // the projection when the builder builds.
        return new ProjectionPlanNodeBuilderImpl().cost(mCost)
                                                  .cardinality(mCardinality)
                                                  .arg(getArg())
                                                  .projection(mProjection);
    }

    @Override
    public ProjectionPlanNode copy() {
        return new ProjectionPlanNodeImpl(this);
    }

    static final class ProjectionPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<ProjectionPlanNode> implements ProjectionPlanNodeBuilder {

        private Projection mProjection;

        @Override
        protected void validate() {
            super.validate();

            // checkState throws IllegalStateException when no projection was set.
            Preconditions.checkState(mProjection != null, "You must specify a projection");
        }

        @Override
        public ProjectionPlanNodeBuilder arg(PlanNode theNode) {
            // Narrows the superclass setter's result to this builder type so that chaining can
            // continue to projection(...).
            return (ProjectionPlanNodeBuilder) super.arg(theNode);
        }

        @Override
        public ProjectionPlanNodeBuilder cardinality(double theCardinality) {
            return (ProjectionPlanNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public ProjectionPlanNodeBuilder cost(double theCost) {
            return (ProjectionPlanNodeBuilder) super.cost(theCost);
        }

        @Override
        protected ProjectionPlanNode createNode() {
            // The argument's sort order survives only when its single sort key is among the
            // projected variables. For example, an argument sorted on 2 and projected onto {1,2}
            // keeps its sort type, while projecting onto {1} gives UNSORTED.
            return new ProjectionPlanNodeImpl(mProjection,
                                              mProjection.getProjectedVariables().contains(mArg.getSortType().getSingleSortKey()) ? mArg.getSortType() : SortType.UNSORTED,
                                              mArg,
                                              mCost,
                                              mCardinality);
        }

        @Override
        public ProjectionPlanNodeBuilder projection(Projection theProjection) {
           // A null is accepted here and is rejected later by validate.
           mProjection = theProjection;
            return this;
        }

        @Override
        public Projection getProjection() {
            return mProjection;
        }
    };
}
