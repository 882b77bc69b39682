/*
 * Implements the projection plan node. From the child node and the Projection, the constructor
 * derives three things: whether the output may hold duplicates, which projected variables are
 * always bound, and which sort order survives. Copies share the projection and the sort type with
 * the original. toBuilder feeds the current cost, cardinality, child and projection back into a
 * builder, whose createNode runs the deriving constructor again. Equality adds the projection to
 * the base comparison.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntScatterSet;
import com.carrotsearch.hppc.IntSet;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

final class ProjectionPlanNodeImpl extends AbstractUnaryPlanNode implements ProjectionPlanNode {

    private final Projection mProjection;

    private final SortType mSortType;

    private ProjectionPlanNodeImpl(final Projection proj,
                                   final PlanNode arg,
                                   final double cost,
                                   final Cardinality card) {

        // Duplicates become possible in three cases: the child already has them, several
        // expressions are multiplexed, or some child variable is not projected. In the last case,
        // rows that differ only in a dropped variable can become equal; for example, child vars
        // {1, 2} projected to {1} set the flag. Subject, predicate, object and context variables
        // pass through from the child, and the last argument is the projected variable set.
        super(arg,
              arg.hasDuplicates() || proj.isMultiplexed() || !proj.getProjectedVariables().containsAll(arg.getAllVars()),
              cost,
              card,
              arg.getSubjectVars(),
              arg.getPredicateVars(),
              arg.getObjectVars(),
              arg.getContextVars(),
              getAssuredVariables(proj, arg.getAssuredVars()),
              proj.getProjectedVariables());

        mProjection = proj;

        mSortType = computeSortType(arg, proj);
    }

    /**
     * A variable is assured only if every expression assures it, so a multiplexed projection takes
     * the intersection of the expressions' sets and stops once it is empty. For example,
     * expressions giving {1} and {1, 2} yield {1}.
     */
    private static ImmutableSet<Integer> getAssuredVariables(final Projection projection, final ImmutableSet<Integer> argAssuredVars) {

        if (!projection.isMultiplexed()) {
            // size() counts projected variables, so a single expression with no elements yields
            // the empty set without being evaluated.
            if (projection.size() > 0) {
                return getAssuredVariables(projection.iterator().next(), argAssuredVars);
            }
            else {
                return ImmutableSet.of();
            }
        }

        // Seeded from the first expression's set on the first pass, then narrowed by each later
        // expression.
        Set<Integer> aAssured = null;

        for (ProjectionExpression aProjExpr : projection) {
            if (aAssured == null) {
                final Set<Integer> aProjExprVars = getAssuredVariables(aProjExpr, argAssuredVars);
                aAssured = Sets.newHashSetWithExpectedSize(aProjExprVars.size());
                aAssured.addAll(aProjExprVars);
            }
            else {
                aAssured.retainAll(getAssuredVariables(aProjExpr, argAssuredVars));
                if (aAssured.isEmpty()) {
                    break;
                }
            }
        }

        return aAssured == null
               ? ImmutableSet.of()
               : ImmutableSet.copyOf(aAssured);
    }

    /**
     * A target is assured when its source is a variable assured in the child, or when its source
     * is not a plain variable at all, as with a constant. A variable source that the child does
     * not assure leaves its target out.
     */
    private static ImmutableSet<Integer> getAssuredVariables(final ProjectionExpression expr, final ImmutableSet<Integer> argAssuredVars) {
        ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();

        expr.forEach(theElement -> {
            if (theElement.getProjectionSource() instanceof Variable) {
                final Variable aSource = (Variable) theElement.getProjectionSource();
                if (argAssuredVars.contains(aSource.getName())) {
                    // NOTE: if it is anyway assured in the child node, then it remains assured
                    aBuilder.add(theElement.getProjectionTarget());

                }
            }
            else {
                aBuilder.add(theElement.getProjectionTarget());
            }
        });

        return aBuilder.build();
    }


    private ProjectionPlanNodeImpl(final ProjectionPlanNodeImpl node) {
        super(node);

        mProjection = node.mProjection;
        mSortType = node.getSortType();
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Projection;
    }

    @Override
    public SortType getSortType() {
        return mSortType;
    }

    /**
     * Makes two tries. First, the child's sort type restricted to the projected variables is kept
     * whole if it is still simple sorted. Otherwise, every projected variable starts as a sort key
     * and loses it in two cases: its source variable is not compatible with the child's sort type,
     * or its source is an expression that is not constant. For example, elements 1, 2 as 4 and a
     * computed value as 5, with 1 compatible and 2 not, leave the keys {1}.
     */
    private static SortType computeSortType(final PlanNode theArg, final Projection theProjection) {
        // if I was simple sorted previously and all projections are retained, then just keep the sort type
        final SortType aVarSortType = theArg.getSortType().intersect(theProjection.getProjectedVariables());
        if (aVarSortType.isSimpleSorted()) {
            return aVarSortType;
        }

        // If the order of the bindings coming out of this projection differs from the order going into the projection,
        // then we need to remove that variable from the sort key, however we need to be careful around constants

        final IntSet aSortKeys = new IntScatterSet(theProjection.getProjectedVariables().size());
        // use all projected variables as the sort keys and then remove as we find anomalies
        theProjection.getProjectedVariables().forEach(aSortKeys::add);

        theProjection.iterator().forEachRemaining(expr -> {
            expr.iterator().forEachRemaining(element -> {
                final Expression aSource = element.getProjectionSource();
                if (aSource instanceof Variable) {
                    if (!theArg.getSortType().isCompatible(((Variable) aSource).getName())) {
                        aSortKeys.removeAll(element.getProjectionTarget());
                    }
                }
                // constants keep their sort key, any other expression drops it
                else if (!Expressions.isConstant(aSource)) {
                    aSortKeys.removeAll(element.getProjectionTarget());
                }
            });
        });
        // Keys come out in the hash set's iteration order, which need not match the projection
        // order.
        final ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        for (IntCursor c : aSortKeys) {
            aBuilder.add(c.value);
        }
        return SortType.by(aBuilder.build());
    }

    @Override
    public String toString() {
        // Sort keys are printed only when the output is simple sorted.
        return "Projection(" + mProjection + (getSortType().isSimpleSorted() ? ", sort keys=" + getSortType().getSortKeys():"") + ", card=" + getCardinality() + ", cost=" + getCost() +  ")";
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof ProjectionPlanNodeImpl;
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == null) {
            return false;
        }
        else if (theObj == this) {
            return true;
        }
        else if (theObj instanceof ProjectionPlanNode) {
            final ProjectionPlanNode aNode = (ProjectionPlanNode) theObj;
            // Accepts any ProjectionPlanNode on the other side. It compares the projections first
            // and leaves the rest to the base comparison.
            return mProjection.equals(aNode.getProjection())
                &&  super.equals(theObj);
        }

        return false;
    }

    public int hashCode() {
        // Adds the projection's hash to the base hash, so nodes that differ only in projection
        // usually hash differently.
        return super.hashCode() + mProjection.hashCode();
    }

    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Projection getProjection() {
        return mProjection;
    }

    @Override
    public ProjectionPlanNodeBuilder toBuilder() {
        // A node built from this builder goes through the deriving constructor again. The
        // duplicate flag, assured variables and sort type are then recomputed from the current
        // child, unlike with copy().
        return new ProjectionPlanNodeBuilderImpl().cost(mCost).cardinality(mCardinality).arg(getArg()).projection(mProjection);
    }

    @Override
    public ProjectionPlanNode copy() {
        // Shares this node's projection and sort type instead of recomputing them, and the
        // projection itself is not deep-copied.
        return new ProjectionPlanNodeImpl(this);
    }

    static final class ProjectionPlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<ProjectionPlanNode> implements ProjectionPlanNodeBuilder {

        private Projection mProjection;

        @Override
        protected void validate() {
            super.validate();

            // The base checks run first, and then a projection is required.
            Preconditions.checkState(mProjection != null, "You must specify a projection");
        }

        @Override
        public ProjectionPlanNodeBuilder arg(final PlanNode theNode) {
            // The cast narrows the inherited chaining setter, so chained calls can continue into
            // projection().
            return (ProjectionPlanNodeBuilder) super.arg(theNode);
        }

        @Override
        public ProjectionPlanNodeBuilder cardinality(final Cardinality theCardinality) {
            return (ProjectionPlanNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public ProjectionPlanNodeBuilder cost(final double theCost) {
            return (ProjectionPlanNodeBuilder) super.cost(theCost);
        }

        @Override
        protected ProjectionPlanNode createNode() {
            // Goes through the private constructor, so the derived fields reflect the mArg set at
            // build time.
            return new ProjectionPlanNodeImpl(mProjection, mArg, mCost, mCardinality);
        }



        @Override
        public ProjectionPlanNodeBuilder projection(final Projection theProjection) {
            mProjection = theProjection;

            return this;
        }

        @Override
        public Projection getProjection() {
            return mProjection;
        }
    }
}
