/*
 * Models a plan step that follows a path sub-plan repeatedly between a start term and an end term,
 * with a minimum repetition count, an optional context term, active graph ids and a filter set.
 * Nodes are made through the nested builder. Its setters fill fields, validate demands a path,
 * start and end, and createNode folds directly nested paths that share the same or swapped
 * endpoints and gathers the assured variables. toBuilder feeds a node's values back into a fresh
 * builder, and copy duplicates the node.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.Copyables;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;

final class PropertyPathPlanNodeImpl extends AbstractPlanNode implements PropertyPathPlanNode {
	private final QueryTerm mPathStart;
	private final QueryTerm mPathEnd;
	private final QueryTerm mContext;
	private final long[] mActiveGraph;
	private final PlanNode mPath;
	private final long mMinLength;
	private final LongSet mFilteredValues;

	PropertyPathPlanNodeImpl(final PlanNode thePath, final long theMinLength, final QueryTerm thePathStart, final QueryTerm thePathEnd, final QueryTerm theContext, long[] theActiveGraph, LongSet theFilteredValues, final double theCost, final double theCardinality, ImmutableSet<Integer> theAssuredVars) {
		// Subject, predicate, object, context and all-variable sets come straight from the path
		// sub-plan, so the node exposes the same variables as the path it walks; only the assured
		// set is supplied separately.
		super(false, theCost, theCardinality, thePath.getSubjectVars(), thePath.getPredicateVars(), thePath.getObjectVars(), thePath.getContextVars(), theAssuredVars, thePath.getAllVars());

		mActiveGraph = theActiveGraph;
		mContext = theContext;
		mMinLength = theMinLength;
		mPathStart = thePathStart;
		mPathEnd = thePathEnd;
		mPath = thePath;
		mFilteredValues = theFilteredValues;
	}

	PropertyPathPlanNodeImpl(final PropertyPathPlanNodeImpl thePropertyPathPlanNode) {
		super(thePropertyPathPlanNode);

		mPath = thePropertyPathPlanNode.mPath;
		mMinLength = thePropertyPathPlanNode.mMinLength;
		mPathStart = thePropertyPathPlanNode.mPathStart;
		mPathEnd = thePropertyPathPlanNode.mPathEnd;
		// The active graph array is duplicated with Arrays.copyOf and the context is passed
		// through Copyables.copy, while the path, endpoints and filter set are the same objects as
		// in the source node.
		mActiveGraph = Arrays.copyOf(thePropertyPathPlanNode.mActiveGraph, thePropertyPathPlanNode.mActiveGraph.length);
		mContext = Copyables.copy(thePropertyPathPlanNode.getContext());
		mFilteredValues = thePropertyPathPlanNode.mFilteredValues;
	}

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.PropertyPath;
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof PropertyPathPlanNodeImpl;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof PropertyPathPlanNode) {
			final PropertyPathPlanNode aNode = (PropertyPathPlanNode) theObj;

			return    mMinLength == aNode.getMinLength()
			       && mPathStart.equals(aNode.getPathStart())
			       && mPathEnd.equals(aNode.getPathEnd())
			       && mPath.equals(aNode.getPath())
			       && Arrays.equals(mActiveGraph, aNode.getActiveGraph())
			       && Objects.equal(mContext, aNode.getContext())
			       && super.equals(theObj);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes a subset of the fields equals compares, leaving out the context, so equal nodes
		// still hash alike.
		return Objects.hashCode(mMinLength, mPath, mPathStart, mPathEnd, Arrays.hashCode(mActiveGraph));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		SortType aSortType = getSortType();

		sb.append("PropertyPath");
		sb.append('[').append(getCardinality()).append(']');
		sb.append('(');
		sb.append(getPathStart())
		  .append(" -> ")
		  .append(getPathEnd())
		  .append(' ');

		if (mContext != null) {
			sb.append("in ").append(mContext);
		}

		if (aSortType != null && aSortType.isSorted()) {
			sb.append("sort=").append(aSortType.getSortKeys()).append(' ');
		}

		// The minimum length is printed with a plus sign, so a minimum of 1 shows as 1+ just
		// before the closing parenthesis.
		sb.append(mMinLength).append('+');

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
		// Delegates to SortTypeUtils with both endpoints and the path's own sort type; the static
		// getSortType below serves the builder instead.
		return SortTypeUtils.forPropertyPath(mPathStart, mPathEnd, mPath.getSortType());
	}

	/**
	 * Keeps only those endpoint names that are already sort keys of the path: a path sorted by {3,
	 * 5} with start 3 and end 9 yields a sort by {3}. The start is added before the end.
	 */
	static SortType getSortType(final PlanNode thePathExpr, final QueryTerm theStart, final QueryTerm theEnd) {
		final Collection<Integer> aPathSortKeys = thePathExpr.getSortType().getSortKeys();

		ImmutableSet.Builder<Integer> aKeysBuilder = ImmutableSet.builder();
		if (aPathSortKeys.contains(theStart.getName())) {
			aKeysBuilder.add(theStart.getName());
		}

		if (aPathSortKeys.contains(theEnd.getName())) {
			aKeysBuilder.add(theEnd.getName());
		}

		return SortType.by(aKeysBuilder.build());
	}

	@Override
	public PropertyPathPlanNodeBuilder toBuilder() {
		// Assured variables and sort type are not carried over, because createNode recomputes the
		// assured set when this builder is built.
		return new PropertyPathPlanNodeBuilderImpl()
		    .activeGraph(mActiveGraph)
		    .context(mContext)
		    .path(mPath)
		    .minLength(mMinLength)
		    .pathStart(mPathStart)
		    .pathEnd(mPathEnd)
		    .filter(mFilteredValues)
		    .cardinality(getCardinality())
		    .cost(getCost());
	}

	@Override
	public PropertyPathPlanNode copy() {
		return new PropertyPathPlanNodeImpl(this);
	}

	@Override
	public long[] getActiveGraph() {
		return mActiveGraph;
	}

	@Override
	public QueryTerm getContext() {
		return mContext;
	}

	@Override
	public LongSet getFilteredValues() {
		return mFilteredValues;
	}

	public boolean isSortable() {
		return isSortableExpr(mPath, mPathStart, mPathEnd, mMinLength);
	}

	/**
	 * Sortable only when the path is sorted and neither endpoint is a constant.
	 */
	private static boolean isSortableExpr(final PlanNode thePath, final QueryTerm theStart, final QueryTerm theEnd, final long theMinLength) {
		return thePath.getSortType().isSorted()
		       && !theStart.isConstant()
		       && !theEnd.isConstant();
	}

	static final class PropertyPathPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<PropertyPathPlanNode> implements PropertyPathPlanNodeBuilder {
		private QueryTerm mPathStart;
		private QueryTerm mPathEnd;
		private PlanNode mPath;
		/**
		 * Unset builder fields default to a minimum length of 0, no filter set and a one-element
		 * active graph array holding -1.
		 */
		private long mMinLength = 0;
		private QueryTerm mContext;
		private LongSet mFilteredValues = null;
		private long[] mNamedGraphs = new long[] {-1L};

		@Override
		public PropertyPathPlanNodeBuilder context(final QueryTerm theContext) {
			mContext = theContext;
			return this;
		}

		@Override
		public PropertyPathPlanNodeBuilder activeGraph(long... theGraphs) {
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
		public PropertyPathPlanNodeBuilder minLength(final long theMinLength) {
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
			return (PropertyPathPlanNodeBuilder) super.cost(theCost);
		}

		@Override
		public PropertyPathPlanNodeBuilder cardinality(final double theCardinality) {
			return (PropertyPathPlanNodeBuilder) super.cardinality(theCardinality);
		}

		@Override
		public PropertyPathPlanNodeBuilder filter(LongSet theFilteredValues) {
			mFilteredValues = theFilteredValues;
			return this;
		}

		@Override
		public boolean isSortable() {
			return isSortableExpr(mPath, mPathStart, mPathEnd, mMinLength);
		}

		@Override
		protected PropertyPathPlanNode createNode() {
			// Collapsing works on local variables, so the builder's own path and minimum length
			// stay as set and a second build gives the same node.
			PlanNode aPath = mPath;
			long aMinLength = mMinLength;

			// collapse directly nested paths over the same (or inverted) endpoints
			while (aPath.getType() == PlanNodeType.PropertyPath) {
				PropertyPathPlanNode aNestedPath = (PropertyPathPlanNode)aPath; 
				final boolean aMatch = Objects.equal(mPathStart, aNestedPath.getPathStart()) && Objects.equal(mPathEnd, aNestedPath.getPathEnd());
				final boolean aInverseMatch = Objects.equal(mPathEnd, aNestedPath.getPathStart()) && Objects.equal(mPathStart, aNestedPath.getPathEnd()); 
				// Stops at the first nested path whose endpoints differ, so any deeper layers stay
				// inside it.
				if (!aMatch && !aInverseMatch) {
	 				break;
				}

				//noinspection ConstantConditions
				aPath = aNestedPath.getPath();
				// Minimum lengths multiply as layers fold: an outer minimum of 2 over an inner
				// minimum of 3 gives 6, and an outer 0 stays 0 whatever is nested.
				aMinLength *= aNestedPath.getMinLength();
			}

			ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();
			// Assured variables come from the path as set on the builder, not from the collapsed
			// one, and each endpoint that PlanUtil does not report as bound is added by name.
			aAssuredVars.addAll(mPath.getAssuredVars());
			if (!PlanUtil.isBound(mPathStart)) {
				aAssuredVars.add(mPathStart.getName());
			}
			if (!PlanUtil.isBound(mPathEnd)) {
				aAssuredVars.add(mPathEnd.getName());
			}

			// The builder's active graph array is handed to the node as it is.
			return new PropertyPathPlanNodeImpl(aPath, aMinLength, mPathStart, mPathEnd, mContext, mNamedGraphs, mFilteredValues, mCost, mCardinality, aAssuredVars.build());
		}

		@Override
		public SortType getSortType() {
			// Reports UNSORTED when the expression is not sortable; otherwise it picks the
			// endpoint sort keys out of the path's keys, as the static getSortType does.
			if (!isSortable()) {
				return SortType.UNSORTED;
			}

			return PropertyPathPlanNodeImpl.getSortType(mPath, mPathStart, mPathEnd);
		}

		@Override
		protected void validate() {
			// Path, start and end are required, and checkState throws IllegalStateException for
			// each one that is missing; context, filter and active graph may stay at their
			// defaults.
			super.validate();

			Preconditions.checkState(mPath != null, "You must specify a path expression for this property path");
			Preconditions.checkState(mPathStart != null, "You must specify a path start variable for this property path");
			Preconditions.checkState(mPathEnd != null, "You must specify a path end variable for this property path");
		}
	}
}
