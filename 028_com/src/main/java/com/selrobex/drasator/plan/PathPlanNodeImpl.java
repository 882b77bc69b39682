/*
 * Describes a query-plan node that searches for paths over a wrapped plan node, binding a path
 * variable, start and end variables, optional fixed endpoints, a shortest-only flag, a length
 * limit and a graph context. Both constructors are private, so within this file nodes come only
 * from the nested builder's createNode or from copy. The node exposes the wrapped plan's subject,
 * predicate, object, context and full variable sets as its own. toBuilder turns a node back into a
 * builder carrying the same fields, so a changed node can be rebuilt from an existing one.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Optional;
import java.util.Set;

/**
 * Holds only final fields, so a built node's fields never change after construction.
 */
final class PathPlanNodeImpl extends AbstractPlanNode implements PathPlanNode {
    /**
     * The path
     */
    private final PlanNode mPath;
    /**
     * The variable name used in the query to bind to the path
     */
    private final Variable mPathVar;
    /**
     * The variable name used to bind to the start of the path
     */
    private final Variable mPathStartVar;
    /**
     * The variable name used to bind to the end of the path
     */
    private final Variable mPathEndVar;
    /**
     * The node to start the search from
     */
    private final Optional<Constant> mPathStart;
    /**
     * The path is known to end at the specified node.
     */
    private final Optional<QueryTerm> mPathEnd;
    /**
     * Whether or not only the shortest paths between s-o should be returned
     */
    private final boolean mShortest;
    /**
     * The maximum allowed length of the resulting paths
     */
    private final int mLengthLimit;
    /**
     * The context in which to consider the edges of the graph
     */
    private final QueryTerm mContext;

    private PathPlanNodeImpl(PlanNode thePath, Variable thePathVar, Variable thePathStartVar, Variable thePathEndVar, boolean theShortest, com.selrobex.drasator.plan.filter.expr.Constant thePathStart, QueryTerm thePathEnd, QueryTerm theContext, int theLengthLimit, double theCost, Cardinality theCardinality, ImmutableSet<Integer> theAssuredVars) {
        // The variable sets all come from the wrapped path, while the assured variables are
        // supplied by the builder rather than derived here.
        super(false, theCost, theCardinality, thePath.getSubjectVars(), thePath.getPredicateVars(), thePath.getObjectVars(), thePath.getContextVars(), theAssuredVars, thePath.getAllVars());

        mPath = thePath;
        mPathVar = thePathVar;
        mPathStartVar = thePathStartVar;
        mPathEndVar = thePathEndVar;
        // A null start or end from the builder becomes Optional.empty, meaning that endpoint has
        // no fixed term and is rendered as just its variable.
        mPathStart = Optional.ofNullable(thePathStart);
        mPathEnd = Optional.ofNullable(thePathEnd);
        mShortest = theShortest;
        mContext = theContext;
        mLengthLimit = theLengthLimit;
    }

    private PathPlanNodeImpl(PathPlanNodeImpl thePropertyPathPlanNode) {
        super(thePropertyPathPlanNode);

        mPath = thePropertyPathPlanNode.mPath;
        mPathVar = thePropertyPathPlanNode.mPathVar;
        mPathStartVar = thePropertyPathPlanNode.mPathStartVar;
        mPathEndVar = thePropertyPathPlanNode.mPathEndVar;
        mPathStart = thePropertyPathPlanNode.mPathStart;
        mPathEnd = thePropertyPathPlanNode.mPathEnd;
        mShortest = thePropertyPathPlanNode.mShortest;
        // Only the context goes through Copyables.copy; every other field is assigned directly
        // from the source node.
        mContext = Copyables.copy(thePropertyPathPlanNode.getContext());
        mLengthLimit = thePropertyPathPlanNode.mLengthLimit;
    }

    @Override
    public boolean isShortest() {
        return mShortest;
    }

    /**
     * @return the variables which are used to bind to the paths
     */
    public Set<Integer> getBoundVars() {
        // Collects the start and end variable names plus the context name when the context is a
        // variable, but not the path variable itself; the set drops duplicates, so a start and end
        // sharing a name give one entry.
        final ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();

        aBuilder.add(mPathStartVar.getName());
        aBuilder.add(mPathEndVar.getName());

        // The context may be null, which equals, toString and toBuilder also allow.
        if (mContext != null && mContext.isVariable()) {
            aBuilder.add(mContext.getName());
        }

        return aBuilder.build();
    }

    @Override
    public int getMaxLength() {
        return mLengthLimit;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Path;
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof PathPlanNodeImpl;
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == null) {
            return false;
        }
        else if (theObj == this) {
            return true;
        }
        else if (theObj instanceof PathPlanNode) {
            // Any PathPlanNode implementation is compared through its getters, not only this
            // class, and super.equals is checked last.
            final PathPlanNode aNode = (PathPlanNode) theObj;

            return mPathVar.equals(aNode.getPathVariable()) &&
                   mPathStart.equals(aNode.getPathStart()) &&
                   mPathEnd.equals(aNode.getPathEnd()) &&
                   mPath.equals(aNode.getPath()) &&
                   mShortest == aNode.isShortest() &&
                   Objects.equal(mContext, aNode.getContext()) &&
                   mLengthLimit == aNode.getMaxLength() &&
                   super.equals(theObj);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Every field hashed here is also compared in equals, so equal nodes hash alike; nodes
        // that differ only in context or length limit share a hash.
        return Objects.hashCode(mPath, mPathVar, mPathStart, mPathEnd, mShortest);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        final SortType aSortType = getSortType();

        // With mShortest true and a non-cyclic node the label starts "ShortestPaths"; with
        // mShortest false and a cyclic one it is "AllCyclicPaths".
        sb.append(mShortest ? "Shortest" : "All");
        sb.append(isCyclic() ? "Cyclic" : "");
        sb.append("Paths");
        sb.append('[').append(getCardinality()).append(']');

        sb.append('(');
        sb.append(getPathVariable()).append(", ");
        sb.append(toString(getPathStart(), getPathStartVariable()));
        sb.append(" -> ");
        sb.append(toString(getPathEnd(), getPathEndVariable()));

        if (mContext != null) {
            sb.append(", graph=").append(mContext);
        }

        // getSortType in this class always returns UNSORTED.
        if (aSortType != null && aSortType.isSorted()) {
            sb.append(", sort=").append(aSortType.getSortKeys());
        }

        // The builder defaults the limit to -1, so a node built without maxLength prints no length
        // limit.
        if (mLengthLimit >= 0) {
            sb.append(", length limit=").append(mLengthLimit);
        }

        sb.append(", cost=").append(getCost());

        sb.append(')');

        return sb.toString();
    }

    /**
     * Creates a string like "const AS var"
     *
     * @param theEnd the term to append
     * @param theVar the variable to append
     *
     * @return the string
     */
    private String toString(Optional<? extends QueryTerm> theEnd, Variable theVar) {
        // A constant endpoint prints its value, any other term prints itself, and an absent
        // endpoint prints only the variable, each joined to the variable with " AS ".
        if (theEnd.isPresent()) {
            if (theEnd.get().isConstant()) {
                return theEnd.get().getValue() + " AS " + theVar;
            }
            else {
                return theEnd.get() + " AS " + theVar;
            }
        }
        else {
            return theVar.toString();
        }
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Variable getPathVariable() {
        return mPathVar;
    }

    @Override
    public Variable getPathStartVariable() {
        return mPathStartVar;
    }

    @Override
    public Variable getPathEndVariable() {
        return mPathEndVar;
    }

    @Override
    public Optional<Constant> getPathStart() {
        return mPathStart;
    }

    @Override
    public Optional<QueryTerm> getPathEnd() {
        return mPathEnd;
    }

    @Override
    public PlanNode getPath() {
        return mPath;
    }

    @Override
    public SortType getSortType() {
        // Path results are reported as unsorted whatever the ordering of the wrapped plan.
        return SortType.UNSORTED;
    }

    @Override
    public PathPlanNodeBuilder toBuilder() {
        // Optionals are unwrapped back to null so the builder holds the same nullable form the
        // constructor expects; assured variables are not passed and are recomputed in createNode.
        return new PathPlanNodeBuilderImpl()
                .context(Copyables.copy(mContext))
                .path(mPath)
                .pathVariable(mPathVar)
                .pathStartVariable(mPathStartVar)
                .pathEndVariable(mPathEndVar)
                .shortest(mShortest)
                .pathStart(mPathStart.orElse(null))
                .pathEnd(mPathEnd.orElse(null))
                .maxLength(mLengthLimit)
                .cardinality(getCardinality())
                .cost(getCost());
    }

    @Override
    public PathPlanNode copy() {
        return new PathPlanNodeImpl(this);
    }

    @Override
    public QueryDataset.Scope getScope() {
        // The scope is derived solely from the context term, which may be null.
        return QueryDataset.Scope.of(mContext);
    }

    @Override
    public QueryTerm getContext() {
        return mContext;
    }

    /**
     * Collects the node's settings through chained setters; later calls overwrite earlier ones,
     * including the pair of fields set together by the projection forms of pathStart and pathEnd.
     */
    static final class PathPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<PathPlanNode> implements PathPlanNodeBuilder {
        private Variable mPathVar;
        private Variable mPathStartVar;
        private Variable mPathEndVar;
        private Constant mPathStart;
        private QueryTerm mPathEnd;
        private boolean mShortest;
        private PlanNode mPath;
        private QueryTerm mContext;
        /**
         * Negative means no limit was given; maxLength can set it, and toString hides any negative
         * value.
         */
        private int mLengthLimit = -1;

        @Override
        public PathPlanNodeBuilder context(QueryTerm theContext) {
            mContext = theContext;
            return this;
        }

        @Override
        public PathPlanNodeBuilder path(PlanNode theNode) {
            mPath = theNode;
            return this;
        }

        @Override
        public PathPlanNodeBuilder shortest(boolean theShortest) {
            mShortest = theShortest;
            return this;
        }

        @Override
        public PathPlanNodeBuilder pathVariable(Variable theVariable) {
            mPathVar = theVariable;
            return this;
        }

        @Override
        public PathPlanNodeBuilder pathStartVariable(Variable theVariable) {
            mPathStartVar = theVariable;
            return this;
        }

        @Override
        public PathPlanNodeBuilder pathEndVariable(Variable theVariable) {
            mPathEndVar = theVariable;
            return this;
        }

        @Override
        public PathPlanNodeBuilder pathStart(Constant theVariable) {
            mPathStart = theVariable;
            return this;
        }

        @Override
        public PathPlanNodeBuilder pathEnd(QueryTerm theEnd) {
            mPathEnd = theEnd;
            return this;
        }

        @Override
        public PathPlanNodeBuilder pathStart(ProjectionElement<?> theExpr) {
            // If the projection source is a variable, then this means the same variable scopes are exposed and constrained on the LHS
            if (theExpr.getProjectionSource() instanceof Variable) {
                mPathStartVar = (Variable) theExpr.getProjectionSource();
                mPathStart = null;
            }
            else {
                mPathStartVar = Expressions.variable(theExpr.getProjectionTarget());
                mPathStart = (Constant) theExpr.getProjectionSource();
            }

            return this;
        }

        @Override
        public PathPlanNodeBuilder pathEnd(ProjectionElement<?> theExpr) {
            // Unlike pathStart, the end always takes the projection target as its variable and
            // keeps the source as a general QueryTerm, so a variable source stays recorded as the
            // end term.
            mPathEndVar = Expressions.variable(theExpr.getProjectionTarget());
            mPathEnd = (QueryTerm) theExpr.getProjectionSource();

            return this;
        }

        @Override
        public PathPlanNodeBuilder maxLength(int theLimit) {
            mLengthLimit = theLimit;
            return this;
        }

        @Override
        public PathPlanNodeBuilder cost(double theCost) {
            // The cast narrows the inherited return type so calls can chain into path-specific
            // setters.
            return (PathPlanNodeBuilder) super.cost(theCost);
        }

        @Override
        public PathPlanNodeBuilder cardinality(Cardinality theCardinality) {
            // Same narrowing as cost, for the cardinality setter.
            return (PathPlanNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        protected PathPlanNode createNode() {
            // The path, start and end variables are the assured set; ImmutableSet.of collapses
            // repeated names, so a shared start and end name yields two entries.
            final ImmutableSet<Integer> aAssuredVars = ImmutableSet.of(mPathVar.getName(),
                                                                       mPathStartVar.getName(),
                                                                       mPathEndVar.getName());
            // Cost and cardinality come from the inherited builder fields set through cost and
            // cardinality.
            return new PathPlanNodeImpl(mPath, mPathVar, mPathStartVar, mPathEndVar, mShortest, mPathStart, mPathEnd, mContext, mLengthLimit, mCost, mCardinality, aAssuredVars);
        }

        @Override
        protected void validate() {
            super.validate();

            // These checks cover only the wrapped path and the start and end variables; context,
            // endpoints, length limit and path variable are not checked here.
            Preconditions.checkState(mPath != null, "You must specify a path expression for this path");
            Preconditions.checkState(mPathStartVar != null, "You must specify a path variable for this path");
            Preconditions.checkState(mPathEndVar != null, "You must specify a path end variable for this path");
        }
    }
}
