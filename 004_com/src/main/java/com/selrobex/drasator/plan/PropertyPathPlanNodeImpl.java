/*
 * Builds and represents a query plan node for a property path: an inner path plan node walked from
 * a start term to an end term, with an optional context term, a dataset scope, a minimum length, a
 * set of filtered values and evaluation info. The builder stores each setting. At build time,
 * createNode folds nested property path nodes whose endpoints match the outer ones, either
 * directly or swapped, and collects the assured variables from any variable start, end and
 * context. The finished node takes its subject, predicate, object and context variables from the
 * inner path. Nodes are immutable, and copy() and toBuilder() give new instances.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.util.PropertyPathUtils;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * <p>Implementation of {@link PropertyPathPlanNode}</p>
 *
 */
final class PropertyPathPlanNodeImpl extends AbstractPlanNode implements PropertyPathPlanNode {

	/**
	 * The terms at each end of the path; each one is reported as a bound and assured variable only
	 * when it is a variable.
	 */
	private final QueryTerm mPathStart;
	private final QueryTerm mPathEnd;
	/**
	 * May be null, meaning no graph context; getScope derives a scope from it when mScope is null.
	 */
	private final QueryTerm mContext;
	private final QueryDataset.Scope mScope;
	private final PropertyPathEvaluationInfo mEvalInfo;
    private final PlanNode mPath;
    /**
     * Minimum path length after builder folding; toString prints it as "n+".
     */
    private final int mMinLength;
    /**
     * Passed through exactly as given to the builder, whose default is null.
     */
    private final LongSet mFilteredValues;

    /**
     * Only createNode calls this, supplying assured vars built from the same terms getBoundVars
     * reads; that one set is passed to the superclass twice.
     */
    private PropertyPathPlanNodeImpl(final PlanNode thePath,
                                     final int theMinLength,
                                     final QueryTerm thePathStart,
                                     final QueryTerm thePathEnd,
                                     final QueryTerm theContext,
                                     final QueryDataset.Scope theScope,
                                     final LongSet theFilteredValues,
                                     final PropertyPathEvaluationInfo theInfo,
                                     final double theCost,
                                     final Cardinality theCardinality,
                                     final ImmutableSet<Integer> theAssuredVars) {
        // property path nodes pass through the subject, predicate, object and context names from the path itself
        super(false, theCost, theCardinality,
              thePath.getSubjectVars(),
              thePath.getPredicateVars(),
              thePath.getObjectVars(),
              thePath.getContextVars(),
              theAssuredVars,
              theAssuredVars);

        mContext = theContext;
        mScope = theScope;
        mMinLength = theMinLength;
        mPathStart = thePathStart;
        mPathEnd = thePathEnd;
        mPath = thePath;
        mEvalInfo = theInfo;
        mFilteredValues = theFilteredValues;
    }

	private PropertyPathPlanNodeImpl(final PropertyPathPlanNodeImpl thePropertyPathPlanNode) {
		super(thePropertyPathPlanNode);
        mPath = thePropertyPathPlanNode.mPath.copy();
        // Reads through getEvaluationInfo, so a null field is copied from DEFAULT and the copy
        // never holds null.
        mEvalInfo = thePropertyPathPlanNode.getEvaluationInfo().copy();
        mMinLength = thePropertyPathPlanNode.mMinLength;
        // Start and end terms and the filtered set are shared with the source, while the path is
        // copied and the context goes through Copyables.copy.
        mPathStart = thePropertyPathPlanNode.mPathStart;
        mPathEnd = thePropertyPathPlanNode.mPathEnd;
		mContext = Copyables.copy(thePropertyPathPlanNode.getContext());
		mScope = thePropertyPathPlanNode.mScope;
        mFilteredValues = thePropertyPathPlanNode.mFilteredValues;
	}

    @Override
    public Set<Integer> getBoundVars() {
        // Builds a fresh set each call; for example start ?x, a constant end and context ?g give
        // the names of x and g.
        ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        if (mPathStart.isVariable()) {
            aBuilder.add(mPathStart.getName());
        }
        if (mPathEnd.isVariable()) {
            aBuilder.add(mPathEnd.getName());
        }
        if (mContext != null && mContext.isVariable()) {
            aBuilder.add(mContext.getName());
        }
        return aBuilder.build();
    }

	@Override
	public PropertyPathEvaluationInfo getEvaluationInfo() {
		// Callers never receive null here; an unset evaluation info reads as DEFAULT.
		return mEvalInfo == null ? PropertyPathEvaluationInfo.DEFAULT : mEvalInfo;
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.PropertyPath;
	}

	@Override
	protected boolean canEquals(final Object theObj) {
		return theObj instanceof PropertyPathPlanNodeImpl;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}

		if (theObj == this) {
			return true;
		}

		// Accepts any PropertyPathPlanNode implementation, not just this class, then leaves the
		// remaining comparison to super.equals.
		if (theObj instanceof PropertyPathPlanNode) {
			final PropertyPathPlanNode aNode = (PropertyPathPlanNode) theObj;

			// Scope is compared through getScope, so a node with null scope and null context
			// equals one with an explicit Default scope if everything else matches.
			return mMinLength == aNode.getMinLength()&&
			       mPathStart.equals(aNode.getPathStart()) &&
			       mPathEnd.equals(aNode.getPathEnd()) &&
			       mPath.equals(aNode.getPath()) &&
                   Objects.equal(mContext, aNode.getContext()) &&
                   getScope().equals(aNode.getScope()) &&
			       super.equals(theObj);
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Leaves out context and filtered values; equal nodes still hash alike because they agree
		// on every field used here, and scope again goes through getScope.
		return Objects.hashCode(mMinLength, mPath, mPathStart, mPathEnd, getScope());
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

        final SortType aSortType = getSortType();

		// Example: start ?s, end ?o, no context, unsorted, min length 1 prints as
		// PropertyPath[card](?s -> ?o 1+, cost=c).
		sb.append("PropertyPath");
		sb.append('[').append(getCardinality()).append(']');
		sb.append('(');
		sb.append(getPathStart()).append(" -> ").append(getPathEnd()).append(' ');
		if (mContext != null) {
			sb.append("in ").append(mContext).append(' ');
		}
        if (aSortType != null && aSortType.isSorted()) {
            sb.append("sort=").append(aSortType.getSortKeys()).append(' ');
        }
		sb.append(mMinLength).append('+');
		sb.append(", cost=").append(getCost());
		sb.append(')');

		return sb.toString();
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public QueryTerm getPathStart() {
		return mPathStart;
	}

	@Override
	public QueryTerm getPathEnd() {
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
        // Order depends on the endpoints and on the inner path's sort type, combined by
        // PropertyPathUtils.
        return PropertyPathUtils.getSortType(mPathStart, mPathEnd, mPath.getSortType());
    }

	@Override
	public PropertyPathPlanNodeBuilder toBuilder() {
		// Passes the already folded path and min length, so building again re-runs folding on the
		// result. Evaluation info is the raw field and may be null. Assured vars are not passed
		// because createNode recomputes them.
		return new PropertyPathPlanNodeBuilderImpl()
		.context(Copyables.copy(mContext))
		.scope(mScope)
		.path(mPath)
		.evaluationInfo(mEvalInfo)
		.minLength(mMinLength)
		.pathStart(Copyables.copy(mPathStart))
		.pathEnd(Copyables.copy(mPathEnd))
		.filter(mFilteredValues)
		.cardinality(getCardinality())
		.cost(getCost());
	}

	@Override
	public PropertyPathPlanNode copy() {
		return new PropertyPathPlanNodeImpl(this);
	}

	@Override
	public QueryTerm getContext() {
		return mContext;
	}

	@Override
	public QueryDataset.Scope getScope() {
		// With no explicit scope, Scope.of gives Default for a null context, All or Default for
		// matching constant contexts, and Named for any other context, variables included.
		return mScope == null
		       ? QueryDataset.Scope.of(mContext)
		       : mScope;
	}

    @Override
    public LongSet getFilteredValues() {
        return mFilteredValues;
    }

    /**
	 * <p>Builder implementation for {@link PropertyPathPlanNode.PropertyPathPlanNodeBuilder}.</p>
	 *
	 */
	static final class PropertyPathPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<PropertyPathPlanNode>
			implements PropertyPathPlanNodeBuilder {

        private QueryTerm mPathStart;
        private QueryTerm mPathEnd;
        private PlanNode mPath;
        /**
         * If never set, it stays 0, and folding keeps it 0, since 0 times any nested minimum is 0.
         */
        private int mMinLength = 0;

		private QueryTerm mContext;
		private QueryDataset.Scope mScope;
		private PropertyPathEvaluationInfo mEvaluationInfo;
        /**
         * Null unless filter() is called; stored without change.
         */
        private LongSet mFilteredValues = null;

		@Override
		public PropertyPathPlanNodeBuilder context(final QueryTerm theContext) {
			mContext = theContext;
			return this;
		}

		@Override
		public PropertyPathPlanNodeBuilder scope(QueryDataset.Scope theScope) {
			mScope = theScope;
			return this;
		}

		@Override
		public PropertyPathPlanNodeBuilder evaluationInfo(final PropertyPathEvaluationInfo theInfo) {
			mEvaluationInfo = theInfo;
			return this;
		}

		@Override
		public int getMinLength() {
			return mMinLength;
		}

		@Override
		public PropertyPathPlanNodeBuilder minLength(final int theMinLength) {
			mMinLength = theMinLength;
			return this;
		}

		@Override
		public PlanNode getPath() {
			return mPath;
		}

		@Override
		public PropertyPathPlanNodeBuilder path(final PlanNode theNode) {
			mPath = theNode;
			return this;
		}

		@Override
		public QueryTerm getPathStart() {
			return mPathStart;
		}

		@Override
		public PropertyPathPlanNodeBuilder pathStart(final QueryTerm theVariable) {
			mPathStart = theVariable;
			return this;
		}

		@Override
		public QueryTerm getPathEnd() {
			return mPathEnd;
		}

		@Override
		public PropertyPathPlanNodeBuilder pathEnd(final QueryTerm theVariable) {
			mPathEnd = theVariable;
			return this;
		}

        @Override
        public PropertyPathPlanNodeBuilder cost(final double theCost) {
            // Narrows the base builder's return type so chained calls keep the property path
            // setters.
            return (PropertyPathPlanNodeBuilder) super.cost(theCost);
        }

        @Override
        public PropertyPathPlanNodeBuilder cardinality(final Cardinality theCardinality) {
            return (PropertyPathPlanNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public PropertyPathPlanNodeBuilder filter(final LongSet theFilteredValues) {
            mFilteredValues = theFilteredValues;
            return this;
        }

        @Override
		protected PropertyPathPlanNode createNode() {
            // Works on locals so the builder can be reused; mPath must be non-null, which validate
            // checks.
            PlanNode aPath = mPath;
            int aMinLength = mMinLength;

            // need to fold in the properties of any path nodes under this property path
            while (aPath.getType() == PlanNodeType.PropertyPath) {
                PropertyPathPlanNode aNestedPath = (PropertyPathPlanNode) aPath;

                // A swapped match also folds; for example, outer ?x to ?y over nested ?y to ?x
                // collapses into one node. Objects.equal is null-safe on both sides.
                boolean aMatch = Objects.equal(mPathStart, aNestedPath.getPathStart()) && Objects.equal(mPathEnd, aNestedPath.getPathEnd());
                boolean aInverseMatch = Objects.equal(mPathEnd, aNestedPath.getPathStart()) && Objects.equal(mPathStart, aNestedPath.getPathEnd());

                if (aMatch || aInverseMatch) {
                    aPath = aNestedPath.getPath();
                    // The minimums multiply, e.g. an outer 1 over a nested 2 gives 2, and 2 over 3
                    // gives 6. The product is kept in a local, leaving this builder's field as set.
                    aMinLength *= aNestedPath.getMinLength();
                }
                else {
                    // Folding stops at the first nested path whose endpoints differ, keeping that
                    // node as the inner path.
                    break;
                }
            }

            // Same rule as getBoundVars: variable start, end and context are assured; constants
            // and a null context add nothing.
            ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();
            if (mPathStart.isVariable()) {
                aAssuredVars.add(mPathStart.getName());
            }
            if (mPathEnd.isVariable()) {
                aAssuredVars.add(mPathEnd.getName());
            }
            if (mContext != null && mContext.isVariable()) {
                aAssuredVars.add(mContext.getName());
            }

            // Cost and cardinality come from fields set through the base builder's cost() and
            // cardinality().
            return new PropertyPathPlanNodeImpl(aPath, aMinLength, mPathStart, mPathEnd, mContext, mScope, mFilteredValues, mEvaluationInfo, mCost, mCardinality, aAssuredVars.build());
		}

		@Override
		protected void validate() {
			// The base checks run first; then path, start and end must be set, because createNode
			// and the node's methods dereference all three without null checks.
			super.validate();

			Preconditions.checkState(mPath != null, "You must specify a path expression for this property path");
			Preconditions.checkState(mPathStart != null, "You must specify a path start variable for this property path");
			Preconditions.checkState(mPathEnd != null, "You must specify a path end variable for this property path");
		}
	}
}
