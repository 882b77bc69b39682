/*
 * Describes a path search over a child plan from a start terminal to an end terminal, bound to a
 * path variable. Its options cover shortest-only, cyclic, reversed, a maximum length, a result
 * limit and an evaluation mode. The builder collects these options, and validate checks that the
 * path, start and end are present. createNode then passes them on with a variable set made of the
 * path variable and the two terminals' variables. That set serves as both the assured and the
 * all-variable set, while subject, predicate, object and context variables come from the child
 * plan. Sort type and rendering dispatch on the kind of terminal through visitors, and toBuilder
 * copies every option back into a fresh builder.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Implementation of {@link PathPlanNode}
 */
final class PathPlanNodeImpl extends AbstractPlanNode implements PathPlanNode {

    private final Variable mPathVar;

    private final PathTerminal mPathStart;

    private final PathTerminal mPathEnd;

    private final boolean mShortest;

    private final PlanNode mPath;

    /**
     * Maximum path length; a negative value, such as the builder default of -1, is left out of
     * toString.
     */
    private final int mLengthLimit;

    /**
     * Result limit, defaulting to Integer.MAX_VALUE in the builder; unlike most options it takes
     * no part in equals or hashCode.
     */
    private final long mLimit;

    private final boolean mReversed;

    private final boolean mCyclic;

    /**
     * Evaluation mode, carried through to toBuilder; it is also left out of equals and hashCode.
     */
    private final Evaluation mEval;

    private PathPlanNodeImpl(PlanNode thePath,
                             Variable thePathVar,
                             PathTerminal thePathStart,
                             PathTerminal thePathEnd,
                             boolean theShortest,
                             boolean theCyclic,
                             int theLengthLimit,
                             long theLimit,
                             boolean theReversed,
                             Evaluation theEval,
                             double theCost,
                             Cardinality theCardinality,
                             ImmutableSet<Integer> theAssuredVars) {
        // The duplicates flag is always false here, and the given variable set is passed twice, as
        // both the assured and the all-variable set.
        super(false,
              theCost,
              theCardinality,
              thePath.getSubjectVars(),
              thePath.getPredicateVars(),
              thePath.getObjectVars(),
              thePath.getContextVars(),
              theAssuredVars,
              theAssuredVars);
        mPath = thePath;
        mPathVar = thePathVar;
        mPathStart = thePathStart;
        mPathEnd = thePathEnd;
        mShortest = theShortest;
        mCyclic = theCyclic;
        mLengthLimit = theLengthLimit;
        mLimit = theLimit;
        mReversed = theReversed;
        mEval = theEval;
    }

    /**
     * Copy constructor shares the path plan, path variable and terminals with the source instead
     * of copying them.
     */
    private PathPlanNodeImpl(PathPlanNodeImpl thePathPlanNode) {
        super(thePathPlanNode);
        mPath = thePathPlanNode.mPath;
        mPathVar = thePathPlanNode.mPathVar;
        mPathStart = thePathPlanNode.mPathStart;
        mPathEnd = thePathPlanNode.mPathEnd;
        mShortest = thePathPlanNode.mShortest;
        mCyclic = thePathPlanNode.mCyclic;
        mLengthLimit = thePathPlanNode.mLengthLimit;
        mLimit = thePathPlanNode.mLimit;
        mReversed = thePathPlanNode.mReversed;
        mEval = thePathPlanNode.mEval;
    }

    /**
     * @see com.selrobex.drasator.plan.PathPlanNode#isReversed()
     */
    @Override
    public boolean isReversed() {
        return mReversed;
    }

    /**
     * @see com.selrobex.drasator.plan.PathPlanNode#getEvaluation()
     */
    @Override
    public Evaluation getEvaluation() {
        return mEval;
    }

    /**
     * @see com.selrobex.drasator.plan.PathPlanNode#isCyclic()
     */
    @Override
    public boolean isCyclic() {
        return mCyclic;
    }

    /**
     * @see com.selrobex.drasator.plan.PathPlanNode#isShortest()
     */
    @Override
    public boolean isShortest() {
        return mShortest;
    }

    /**
     * @see com.selrobex.drasator.plan.PathPlanNode#getBoundVars()
     */
    @Override
    public Set<Integer> getBoundVars() {
        // Bound variables are exactly the assured set fixed by the builder: the path variable's
        // name and the start and end terminals' variables.
        return getAssuredVars();
    }

    /**
     * @see com.selrobex.drasator.plan.PathPlanNode#getMaxLength()
     */
    @Override
    public int getMaxLength() {
        return mLengthLimit;
    }

    /**
     * @see com.selrobex.drasator.plan.PathPlanNode#getLimit()
     */
    @Override
    public long getLimit() {
        return mLimit;
    }

    /**
     * @see com.selrobex.drasator.plan.PlanNode#getType()
     */
    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Path;
    }

    /**
     * @see com.selrobex.drasator.plan.AbstractPlanNode#canEquals(java.lang.Object)
     */
    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof PathPlanNodeImpl;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object theObj) {
        if (theObj == null) {
            return false;
        }
        else if (theObj == this) {
            return true;
        }
        else if (theObj instanceof PathPlanNode) {
            // Any PathPlanNode implementation can compare equal, since the other side is read
            // through its getters rather than its fields.
            PathPlanNode aNode = (PathPlanNode) theObj;

            // Compares the same eight fields that hashCode hashes, which keeps the two consistent;
            // super.equals is checked last.
            return mPathVar.equals(aNode.getPathVariable()) &&
                   mPathStart.equals(aNode.getPathStart()) &&
                   mPathEnd.equals(aNode.getPathEnd()) &&
                   mPath.equals(aNode.getPath()) &&
                   mShortest == aNode.isShortest() &&
                   mLengthLimit == aNode.getMaxLength() &&
                   mReversed == aNode.isReversed() &&
                   mCyclic == aNode.isCyclic() &&
                   super.equals(theObj);
        }

        else {
            return false;
        }
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Limit, evaluation, cost and cardinality are not hashed; this override does not call the
        // inherited hash.
        return Objects.hashCode(mPath, mPathVar, mPathStart, mPathEnd, mShortest, mLengthLimit, mReversed, mCyclic);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        SortType aSortType = getSortType();

        // Builds a label such as ShortestCyclicPaths[cardinality](pathVar, start -> end, length
        // limit=3, cost=…), where All replaces Shortest for non-shortest searches and the Cyclic
        // part is empty for acyclic ones.
        sb.append(mShortest ? "Shortest" : "All");

        sb.append(isCyclic() ? "Cyclic" : "");

        sb.append("Paths");

        sb.append('[').append(getCardinality()).append(']');

        sb.append('(');

        sb.append(getPathVariable()).append(", ");

        renderTerminal(getPathStart(), sb);

        sb.append(" -> ");

        renderTerminal(getPathEnd(), sb);

        // Sort keys appear only when getSortType, which is decided by the start terminal, reports
        // a sorted type.
        if (aSortType != null && aSortType.isSorted()) {
            sb.append(", sort=").append(aSortType.getSortKeys());
        }
        // Any non-negative limit, including 0, is printed; the default of -1 is skipped.
        if (mLengthLimit >= 0) {
            sb.append(", length limit=").append(mLengthLimit);
        }

        sb.append(", cost=").append(getCost());

        sb.append(')');

        return sb.toString();
    }

    /**
     * Render a path terminal into the provided buffer
     *
     * @param theTerminal the terminal to render
     * @param theBuilder the buffer to render into
     */
    private void renderTerminal(PathTerminal theTerminal, final StringBuilder theBuilder) {
        // Every terminal kind prints its variable; a constant terminal also appends " = " and its
        // constant, so a start bound to a constant reads as the variable, an equals sign and that
        // constant.
        theTerminal.accept(new PathTerminalVisitor<Void>() {
            @Override
            public Void visit(VariablePathTerminal theTerminal) {
                theBuilder.append(Expressions.variable(theTerminal.getVariable()));

                return null;
            }

            @Override
            public Void visit(ConstantPathTerminal theTerminal) {
                theBuilder.append(Expressions.variable(theTerminal.getVariable()));

                theBuilder.append(" = ");

                theBuilder.append(theTerminal.getConstant());

                return null;
            }

            @Override
            public Void visit(PatternPathTerminal theTerminal) {
                theBuilder.append(Expressions.variable(theTerminal.getVariable()));

                return null;
            }
        });
    }

    /**
     * @see com.selrobex.drasator.plan.PlanNode#accept(com.selrobex.drasator.plan.PlanNodeVisitor)
     */
    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * @see com.selrobex.drasator.plan.PathPlanNode#getPathVariable()
     */
    @Override
    public Variable getPathVariable() {
        return mPathVar;
    }

    /**
     * @see com.selrobex.drasator.plan.PathPlanNode#getPathStart()
     */
    @Override
    public PathTerminal getPathStart() {
        return mPathStart;
    }

    /**
     * @see com.selrobex.drasator.plan.PathPlanNode#getPathEnd()
     */
    @Override
    public PathTerminal getPathEnd() {
        return mPathEnd;
    }

    /**
     * @see com.selrobex.drasator.plan.PathPlanNode#getPath()
     */
    @Override
    public PlanNode getPath() {
        return mPath;
    }

    /**
     * @see com.selrobex.drasator.plan.PathPlanNode#getSortType()
     */
    @Override
    public SortType getSortType() {
        // The sort follows the start terminal alone; the end terminal never affects it.
        return mPathStart.accept(new PathTerminalVisitor<SortType>() {
            @Override
            public SortType visit(VariablePathTerminal theTerminal) {
                // starting variable determines the sort

                int aStartVar = theTerminal.getVariable();

                // A variable start keeps an order only if the child path plan's sort is compatible
                // with that variable; otherwise the output is unsorted.
                return mPath.getSortType().isCompatible(aStartVar)
                       ? SortType.by(aStartVar)
                       : SortType.UNSORTED;
            }

            @Override
            public SortType visit(ConstantPathTerminal theTerminal) {
                // a constant start is always sorted by its variable
                return SortType.by(theTerminal.getVariable());
            }

            @Override
            public SortType visit(PatternPathTerminal theTerminal) {
                // only sorted if the pattern's sort is compatible with the start variable

                int aStartVar = theTerminal.getVariable();

                // For a pattern start, the compatibility check uses the pattern's own plan, not
                // the child path plan.
                return theTerminal.getPattern().getSortType().isCompatible(aStartVar)
                       ? SortType.by(aStartVar)
                       : SortType.UNSORTED;
            }
        });
    }

    /**
     * @see com.selrobex.drasator.plan.AbstractPlanNode#toBuilder()
     */
    @Override
    public PathPlanNodeBuilder toBuilder() {
        // Every option, including limit and evaluation, goes back to the builder; the assured
        // variables are not passed, because createNode recomputes them from the path variable and
        // terminals.
        return
            new PathPlanNodeBuilderImpl()
                .path(mPath)
                .pathVariable(mPathVar)
                .pathStart(mPathStart)
                .pathEnd(mPathEnd)
                .shortest(mShortest)
                .cyclic(mCyclic)
                .maxLength(mLengthLimit)
                .limit(mLimit)
                .reversed(mReversed)
                .evaluation(mEval)
                .cardinality(getCardinality())
                .cost(getCost());
    }

    /**
     * @see com.selrobex.drasator.plan.PathPlanNode#copy()
     */
    @Override
    public PathPlanNode copy() {
        return new PathPlanNodeImpl(this);
    }

    /**
     * Mutable builder for path nodes; any field left unset keeps the default shown below, and
     * shortest defaults to false.
     */
    final static class PathPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<PathPlanNode> implements PathPlanNodeBuilder {

        private Variable mPathVar;

        private PathTerminal mPathStart;

        private PathTerminal mPathEnd;

        private boolean mShortest;

        private PlanNode mPath;

        private Evaluation mEval;

        /**
         * -1 is the builder's value for no length limit, and toString skips it.
         */
        private int mLengthLimit = -1;

        /**
         * The default limit is the int maximum widened to a long.
         */
        private long mLimit = Integer.MAX_VALUE;

        private boolean mCyclic = false;

        private boolean mReversed = false;

        /**
         * @see com.selrobex.drasator.plan.PathPlanNode.PathPlanNodeBuilder#reversed(boolean)
         */
        @Override
        public PathPlanNodeBuilder reversed(final boolean theReversed) {
            mReversed = theReversed;
            return this;
        }

        /**
         * @see com.selrobex.drasator.plan.PathPlanNode.PathPlanNodeBuilder#path(com.selrobex.drasator.plan.PlanNode)
         */
        @Override
        public PathPlanNodeBuilder path(final PlanNode theNode) {
            mPath = theNode;
            return this;
        }

        /**
         * @see com.selrobex.drasator.plan.PathPlanNode.PathPlanNodeBuilder#shortest(boolean)
         */
        @Override
        public PathPlanNodeBuilder shortest(final boolean theShortest) {
            mShortest = theShortest;
            return this;
        }

        /**
         * @see com.selrobex.drasator.plan.PathPlanNode.PathPlanNodeBuilder#cyclic(boolean)
         */
        @Override
        public PathPlanNodeBuilder cyclic(final boolean theCyclic) {
            mCyclic = theCyclic;
            return this;
        }

        /**
         * @see com.selrobex.drasator.plan.PathPlanNode.PathPlanNodeBuilder#pathVariable(com.selrobex.drasator.plan.filter.expr.Variable)
         */
        @Override
        public PathPlanNodeBuilder pathVariable(final Variable theVariable) {
            mPathVar = theVariable;
            return this;
        }

        /**
         * @see com.selrobex.drasator.plan.PathPlanNode.PathPlanNodeBuilder#pathStart(com.selrobex.drasator.plan.PathTerminal)
         */
        @Override
        public PathPlanNodeBuilder pathStart(final PathTerminal theTerminal) {
            mPathStart = theTerminal;
            return this;
        }

        /**
         * @see com.selrobex.drasator.plan.PathPlanNode.PathPlanNodeBuilder#pathEnd(com.selrobex.drasator.plan.PathTerminal)
         */
        @Override
        public PathPlanNodeBuilder pathEnd(final PathTerminal theTerminal) {
            mPathEnd = theTerminal;
            return this;
        }

        /**
         * @see com.selrobex.drasator.plan.PathPlanNode.PathPlanNodeBuilder#maxLength(int)
         */
        @Override
        public PathPlanNodeBuilder maxLength(final int theLimit) {
            mLengthLimit = theLimit;
            return this;
        }

        /**
         * @see com.selrobex.drasator.plan.PathPlanNode.PathPlanNodeBuilder#limit(long)
         */
        @Override
        public PathPlanNodeBuilder limit(final long theLimit) {
            mLimit = theLimit;
            return this;
        }

        /**
         * @see com.selrobex.drasator.plan.PathPlanNode.PathPlanNodeBuilder#evaluation(com.selrobex.drasator.plan.PathPlanNode.Evaluation)
         */
        @Override
        public PathPlanNodeBuilder evaluation(final Evaluation theEval) {
            mEval = theEval;
            return this;
        }

        @Override
        public PathPlanNodeBuilder cost(final double theCost) {
            return (PathPlanNodeBuilder) super.cost(theCost);
        }

        @Override
        public PathPlanNodeBuilder cardinality(final Cardinality theCardinality) {
            return (PathPlanNodeBuilder) super.cardinality(theCardinality);
        }

        /**
         * @see com.selrobex.drasator.plan.AbstractPlanNodeBuilder#createNode()
         */
        @Override
        protected PathPlanNode createNode() {
            // ImmutableSet.of drops repeats, so when start and end share one variable the set
            // holds two ids instead of three; the path variable and both terminals are
            // dereferenced here, so a null one fails with NullPointerException.
            return new PathPlanNodeImpl(mPath,
                                        mPathVar,
                                        mPathStart,
                                        mPathEnd,
                                        mShortest,
                                        mCyclic,
                                        mLengthLimit,
                                        mLimit,
                                        mReversed,
                                        mEval,
                                        mCost,
                                        mCardinality,
                                        ImmutableSet.of(mPathVar.getName(), mPathStart.getVariable(), mPathEnd.getVariable()));
        }

        /**
         * @see com.selrobex.drasator.plan.AbstractPlanNodeBuilder#validate()
         */
        @Override
        protected void validate() {
            // Runs the inherited checks, then requires the path, start and end, each failing with
            // IllegalStateException and its message; the path variable is not checked here.
            super.validate();

            Preconditions.checkState(mPath != null, "You must specify a path expression for this path");

            Preconditions.checkState(mPathStart != null, "You must specify the start expression for this path");

            Preconditions.checkState(mPathEnd != null, "You must specify the end expression for this path");
        }
    }
}
