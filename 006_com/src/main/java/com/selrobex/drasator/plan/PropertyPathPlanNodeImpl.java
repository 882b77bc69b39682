/*
 * Plan node for a property path: an inner path expression repeated between a start and an end
 * variable, with a minimum length, an optional context variable, active graph ids and an optional
 * filter set. The node takes its variable sets from the inner path. Its sort order is the inner
 * path's sort keys cut down to the start and end names, and it applies only when neither end has a
 * value. Nodes come from the nested builder, whose createNode folds nested property paths with
 * matching ends into one node. toBuilder feeds a node's fields back into a fresh builder.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.index.Variable;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * All fields are final, but getActiveGraph and getFilteredValues return the stored array and set
 * themselves, so whatever a caller does to them shows in this node.
 */
final class PropertyPathPlanNodeImpl extends AbstractPlanNode implements PropertyPathPlanNode {

    /**
     * The starting position of the path
     */
    private final Variable mPathStart;

    /**
     * The ending position of the path
     */
    private final Variable mPathEnd;

    /**
     * The context for which to evaluate the path.
     */
    private final Variable mContext;

    /**
     * The active named graph of the query
     */
    private final long[] mActiveGraph;

    /**
     * The path expression
     */
    private final PlanNode mPath;

    /**
     * The minimum path length.
     */
    private final long mMinLength;

    /**
     * The filtered values of the path, may be null
     */
    private final Set<Long> mFilteredValues;

    PropertyPathPlanNodeImpl(PlanNode thePath, long theMinLength,
                             Variable thePathStart, Variable thePathEnd,
                             Variable theContext,
                             long[] theActiveGraph,
                             Set<Long> theFilteredValues,
                             double theCost,
                             double theCardinality,
                             ImmutableSet<Integer> theAssuredVars) {

        // Subject, predicate, object, context and all-variable sets are those of the inner path;
        // only the assured set comes from the caller. The leading flag is fixed to false here,
        // where the reuse node passes its source's hasDuplicates().
        super(false, theCost, theCardinality,
              thePath.getSubjectVars(),
              thePath.getPredicateVars(),
              thePath.getObjectVars(),
              thePath.getContextVars(),
              theAssuredVars,
              thePath.getAllVars());

        mActiveGraph = theActiveGraph;
        mContext = theContext;
        mMinLength = theMinLength;
        mPathStart = thePathStart;
        mPathEnd = thePathEnd;
        mPath = thePath;
        mFilteredValues = theFilteredValues;
    }

    PropertyPathPlanNodeImpl(PropertyPathPlanNodeImpl thePropertyPathPlanNode) {
        super(thePropertyPathPlanNode);

        mPath = thePropertyPathPlanNode.mPath;
        mMinLength = thePropertyPathPlanNode.mMinLength;
        mPathStart = thePropertyPathPlanNode.mPathStart;
        mPathEnd = thePropertyPathPlanNode.mPathEnd;
        // The array is duplicated so the copy and the original do not share it, while the path,
        // the ends and the filter set stay shared references.
        mActiveGraph = Arrays.copyOf(thePropertyPathPlanNode.mActiveGraph, thePropertyPathPlanNode.mActiveGraph.length);
        // The context goes through Copyables.copy instead of being shared like the ends.
        mContext = Copyables.copy(thePropertyPathPlanNode.getContext());
        mFilteredValues = thePropertyPathPlanNode.mFilteredValues;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.PropertyPath;
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof PropertyPathPlanNodeImpl;
    }

    /**
     * Accepts any PropertyPathPlanNode implementation and reads its fields through the getters.
     * The filtered values take no part, and the base fields are left to super.equals, checked
     * last.
     */
    @Override
    public boolean equals(final Object theObj) {
        if (theObj == null) {
            return false;
        }

        if (theObj == this) {
            return true;
        }

        if (theObj instanceof PropertyPathPlanNode) {
            PropertyPathPlanNode aNode = (PropertyPathPlanNode) theObj;

            // Objects.equal lets either context be null, while start, end and path are
            // dereferenced directly; the builder's validate requires those three to be set.
            return this.mMinLength == aNode.getMinLength() &&
                   this.mPathStart.equals(aNode.getPathStart()) &&
                   this.mPathEnd.equals(aNode.getPathEnd()) &&
                   this.mPath.equals(aNode.getPath()) &&
                   Arrays.equals(this.mActiveGraph, aNode.getActiveGraph()) &&
                   Objects.equal(mContext, aNode.getContext()) &&
                   super.equals(theObj);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields compared in equals, leaving out the context, so equal
        // nodes still get equal hashes.
        return Objects.hashCode(mMinLength, mPath, mPathStart, mPathEnd, Arrays.hashCode(mActiveGraph));
    }

    @Override
    public String toString () {
        StringBuilder sb = new StringBuilder();

        SortType aSortType = getSortType();

        // For cardinality 12.0, a context and minimum length 1 the text has the form
        // PropertyPath[12.0](S -> E in C 1+), where S, E and C are the variables' own toString
        // forms.
        sb.append("PropertyPath");

        sb.append('[').append(getCardinality()).append(']');

        sb.append('(');
        sb.append(getPathStart()).append(" -> ").append(getPathEnd()).append(' ');

        if (mContext != null) {
            sb.append("in ").append(mContext).append(' ');
        }
        // Sort keys are printed only when getSortType reports a sorted order, which needs
        // isSortable to hold.
        if (aSortType != null && aSortType.isSorted()) {
            sb.append("sort=").append(aSortType.getSortKeys()).append(' ');
        }

        sb.append(mMinLength).append('+');

        sb.append(')');

        return sb.toString();
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Variable getPathStart() {
        return mPathStart;
    }

    @Override
    public Variable getPathEnd() {
        return mPathEnd;
    }

    @Override
    public long getMinLength() {
        return mMinLength;
    }

    @Override
    public PlanNode getPath() {
        return mPath;
    }

    @Override
    public SortType getSortType() {
        // A path that is not sortable is reported UNSORTED without looking at the inner path's
        // keys.
        if (!isSortable()) {
            return SortType.UNSORTED;
        }

        SortType aType = getSortType(mPath, mPathStart, mPathEnd);

        return aType;
    }

    /**
     * Keeps those of the inner path's sort keys that are the start or end variable names, start
     * first. Example: inner keys [3, 7] with start named 7 and end named 9 give SortType.by({7});
     * when neither name is a key the set passed is empty. The builder calls this too, so a node
     * and its builder report the same order.
     */
    static SortType getSortType(PlanNode thePathExpr, Variable theStart, Variable theEnd) {

        Collection<Integer> aPathSortKeys = thePathExpr.getSortType().getSortKeys();

        ImmutableSet.Builder<Integer> aKeysBuilder = ImmutableSet.builder();

        if (aPathSortKeys.contains(theStart.getName())) {
            aKeysBuilder.add(theStart.getName());
        }
        if (aPathSortKeys.contains(theEnd.getName())) {
            aKeysBuilder.add(theEnd.getName());
        }

        return SortType.by(aKeysBuilder.build());
    }

    /**
     * The assured variables are not passed, since createNode recomputes them; building the result
     * runs the nesting collapse again on the stored path.
     */
    @Override
    public PropertyPathPlanNode.PropertyPathPlanNodeBuilder toBuilder() {
        return new PropertyPathPlanNodeBuilderImpl().activeGraph(mActiveGraph)
                                                    .context(mContext)
                                                    .cost(mCost)
                                                    .cardinality(mCardinality)
                                                    .path(mPath)
                                                    .minLength(mMinLength)
                                                    .pathStart(mPathStart)
                                                    .pathEnd(mPathEnd)
                                                    .filter(mFilteredValues);
    }

    @Override
    public PropertyPathPlanNode copy() {
        return new PropertyPathPlanNodeImpl(this);
    }

    @Override
    public long[] getActiveGraph() {
        // Returns the stored array itself, not a copy.
        return mActiveGraph;
    }

    @Override
    public Variable getContext() {
        return mContext;
    }

    @Override
    public Set<Long> getFilteredValues() {
        return mFilteredValues;
    }

    /**
     * Returns <code>true</code> if this path is a sortable path, that is, the embedded path
     * expression is sorted and the path start and end are both unbound variables.
     *
     * @return whether the path is sortable
     */
    public boolean isSortable() {
        return isSortableExpr(mPath, mPathStart, mPathEnd, mMinLength);
    }

    /**
     * Static so the built node and its builder apply one test to their own fields.
     */
    private static boolean isSortableExpr(PlanNode thePath, Variable theStart, Variable theEnd, long theMinLength) {
        return thePath.getSortType().isSorted() && !theStart.hasValue() && !theEnd.hasValue();
    }

    /**
     * Setters store the references they are given, validate requires path, start and end, and
     * createNode turns the collected values into a node.
     */
    static final class PropertyPathPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<PropertyPathPlanNode> implements
            PropertyPathPlanNodeBuilder {

        private Variable mPathStart;

        private Variable mPathEnd;

        private PlanNode mPath;

        /**
         * Zero unless minLength is called.
         */
        private long mMinLength = 0;

        private Variable mContext;

        /**
         * Null means no filter; it reaches the node unchanged.
         */
        private Set<Long> mFilteredValues = null;

        /**
         * Defaults to a one-element array whose single id depends on the QUERY_ALL_CONTEXTS
         * setting read when the builder is created: -2 when it is on, -1 otherwise.
         */
        private long[] mNamedGraphs = {DrasatorConfiguration.get().QUERY_ALL_CONTEXTS ? -2L : -1L };

        @Override
        public PropertyPathPlanNode.PropertyPathPlanNodeBuilder context(Variable theContext) {
            mContext = theContext;
            return this;
        }

        @Override
        public PropertyPathPlanNode.PropertyPathPlanNodeBuilder activeGraph(long... theGraphs) {
            // Stores the varargs array itself, so later changes to a passed array show in the
            // built node.
            mNamedGraphs = theGraphs;
            return this;
        }

        @Override
        public long[] getActiveGraph() {
            return mNamedGraphs;
        }

        @Override
        public long getMinLength() {
            return mMinLength;
        }

        @Override
        public PropertyPathPlanNode.PropertyPathPlanNodeBuilder minLength(long theMinLength) {
            mMinLength = theMinLength;
            return this;
        }

        @Override
        public PlanNode getPath() {
            return mPath;
        }

        @Override
        public PropertyPathPlanNode.PropertyPathPlanNodeBuilder path(PlanNode theNode) {
            mPath = theNode;
            return this;
        }

        @Override
        public Variable getPathStart() {
            return mPathStart;
        }

        @Override
        public PropertyPathPlanNode.PropertyPathPlanNodeBuilder pathStart(Variable theVariable) {
            mPathStart = theVariable;
            return this;
        }

        @Override
        public Variable getPathEnd() {
            return mPathEnd;
        }

        @Override
        public PropertyPathPlanNode.PropertyPathPlanNodeBuilder pathEnd(Variable theVariable) {
            mPathEnd = theVariable;
            return this;
        }

        @Override
        public PropertyPathPlanNode.PropertyPathPlanNodeBuilder cost(double theCost) {
            // Narrows the base setter's return type so chained calls stay on this builder's
            // interface.
            return (PropertyPathPlanNode.PropertyPathPlanNodeBuilder) super.cost(theCost);
        }

        @Override
        public PropertyPathPlanNode.PropertyPathPlanNodeBuilder cardinality(double theCardinality) {
            return (PropertyPathPlanNode.PropertyPathPlanNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public PropertyPathPlanNode.PropertyPathPlanNodeBuilder filter(Set<Long> theFilteredValues) {
            mFilteredValues = theFilteredValues;
            return this;
        }

        @Override
        public boolean isSortable() {
            // Tests the fields as currently set, so the answer can change as setters are called.
            return isSortableExpr(mPath, mPathStart, mPathEnd, mMinLength);
        }

        @Override
        protected PropertyPathPlanNode createNode() {
            // Collapses nested property paths whose ends match the outer ends, either the same way
            // round or swapped. Each absorbed level multiplies the minimum length. For example,
            // outer 2 over inner 3 gives 6, and outer 0 over anything gives 0. The product is
            // kept in a local, so the builder field stays as set and a second build gives the
            // same node.
            PlanNode aPath = mPath;
            long aMinLength = mMinLength;

            // check to see if the inner path is itself a property path, if so absorb the
            // inner path into the outer path to generate the largest possible path
            while (aPath.getType() == PlanNodeType.PropertyPath) {
                PropertyPathPlanNode aNestedPath = (PropertyPathPlanNode) aPath;

                boolean aMatch = Objects.equal(mPathStart, aNestedPath.getPathStart())
                                         && Objects.equal(mPathEnd, aNestedPath.getPathEnd());

                // The swapped case: the outer start equals the inner end and the outer end equals
                // the inner start.
                boolean aInverseMatch = Objects.equal(mPathEnd, aNestedPath.getPathStart())
                                                && Objects.equal(mPathStart, aNestedPath.getPathEnd());

                if (!aMatch && !aInverseMatch) {
                    // A nested path with other ends stays as the inner expression, unchanged.
                    break;
                }

                aPath = aNestedPath.getPath();

                aMinLength *= aNestedPath.getMinLength();
            }

            ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();

            // Assured variables are read from mPath as set on the builder, not from aPath after
            // absorbing.
            aAssuredVars.addAll(mPath.getAssuredVars());

            // Start and end become assured only when PlanUtil.isBound says they are not bound.
            if (!PlanUtil.isBound(mPathStart)) {
                aAssuredVars.add(mPathStart.getName());
            }
            if (!PlanUtil.isBound(mPathEnd)) {
                aAssuredVars.add(mPathEnd.getName());
            }

            // The node keeps mNamedGraphs and mFilteredValues as the same references the builder
            // holds.
            return new PropertyPathPlanNodeImpl(aPath, aMinLength, mPathStart, mPathEnd, mContext, mNamedGraphs, mFilteredValues, mCost, mCardinality, aAssuredVars.build());
        }

        @Override
        public SortType getSortType() {
            // Mirrors the node's getSortType on the builder's current fields, so the order is
            // known before build.
            if (!isSortable()) {
                return SortType.UNSORTED;
            }
            return PropertyPathPlanNodeImpl.getSortType(mPath, mPathStart, mPathEnd);
        }

        @Override
        protected void validate() {
            // Base checks run first; context, graphs and filter are not required here.
            super.validate();

            Preconditions.checkState(mPath != null, "You must specify a path expression for this property path");
            Preconditions.checkState(mPathStart != null, "You must specify a path start variable for this property path");
            Preconditions.checkState(mPathEnd != null, "You must specify a path end variable for this property path");
        }
    }
}
