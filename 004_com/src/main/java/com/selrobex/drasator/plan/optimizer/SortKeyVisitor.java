/*
 * Carries a sort-key preference down the plan tree: each operator sets mPreferredSortKeys for its
 * children, visits them, then restores the previous value so siblings and ancestors see their own.
 * Subclasses read the field when they reach leaf operators such as scans. Binary operators choose
 * preferences per evaluation strategy and may change them between the left and the right visit.
 * Sorting clears the preference, while grouping, distinct and reduced derive one from their own
 * variables.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * Subclasses rely on mPreferredSortKeys being restored after every operator; any new override that
 * changes it must restore it before returning.
 */
abstract class SortKeyVisitor extends OptimizingVisitor {
	/**
	 * The current set of preferred sort keys. An empty preference means to use the default behavior for 
	 * the visited operators.
	 */
	SortKeyPreferences mPreferredSortKeys;

	SortKeyVisitor() {
		this(SortKeyPreferences.noPreferences());
	}

	SortKeyVisitor(SortKeyPreferences theSortKeyPreferences) {
		mPreferredSortKeys = theSortKeyPreferences;
	}

	/**
	 * Visits the node under temporary preferences and returns mNode, the rewritten node the visit
	 * leaves behind. The caller's preferences are restored before returning.
	 */
	PlanNode withPreferences(PlanNode theNode, SortKeyPreferences thePreferredSortKeys) {
		SortKeyPreferences aOldPreferences = mPreferredSortKeys;
		mPreferredSortKeys = thePreferredSortKeys;
		theNode.accept(this);
		mPreferredSortKeys = aOldPreferences;
		return mNode;
	}

	@Override
	protected PlanNode transform(FilterPlanNode theFilter) {
		// We operate normally on filter
		return unaryTransform(theFilter);
	}

	@Override
	protected PlanNode transform(MinusPlanNode theNode) {
		// Both sides strongly prefer the keys shared by the original left and right sort types,
		// computed before either side is rewritten.
		SortKeyPreferences aOldPreferences = mPreferredSortKeys;
		MinusPlanNode.MinusPlanNodeBuilder aBuilder = theNode.toBuilder();
		switch (theNode.getEvaluation()) {
			case SortedHashLookup:
				mPreferredSortKeys = SortKeyPreferences.strong(Sets.intersection(theNode.getLeft()
				                                                                        .getSortType()
				                                                                        .getSortKeys(),
				                                                                 theNode.getRight()
				                                                                        .getSortType()
				                                                                        .getSortKeys()));
				leftVisit(theNode, aBuilder);
				rightVisit(theNode, aBuilder);
				break;
			// The left keeps the inherited preference. The right strongly prefers the variables
			// the original left side assures.
			case SkipLookup:
				leftVisit(theNode, aBuilder);
				mPreferredSortKeys = SortKeyPreferences.strong(theNode.getLeft().getAssuredVars());
				rightVisit(theNode, aBuilder);
				break;
			// The right side has no preference, since the hash table or loop does not depend on
			// its order.
			case HashLookup:
			case Loop:
				leftVisit(theNode, aBuilder);
				mPreferredSortKeys = SortKeyPreferences.noPreferences();
				rightVisit(theNode, aBuilder);
				break;
		}
		mPreferredSortKeys = aOldPreferences;
		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(JoinPlanNode theNode) {
		// In each strategy that visits the left first, the left sees the inherited preference,
		// because the field is only changed between the two visits.
		SortKeyPreferences aOldPreferences = mPreferredSortKeys;
		JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

		switch (theNode.getJoinType()) {
			case Bind:
				// Left side keeps the current preferences, right side gets none
				leftVisit(theNode, aBuilder);
				mPreferredSortKeys = SortKeyPreferences.noPreferences();
				rightVisit(theNode, aBuilder);
				break;
			case NestedLoop:
				// Current preferences on the left; the right weakly prefers the left's assured vars
				leftVisit(theNode, aBuilder);
				mPreferredSortKeys = SortKeyPreferences.weak(theNode.getLeft().getAssuredVars());
				rightVisit(theNode, aBuilder);
				break;
			case GraceHash:
				// No preferences on either side
				mPreferredSortKeys = SortKeyPreferences.noPreferences();
				binaryVisit(theNode, aBuilder);
				break;
			case Hash:
				// Left side keeps the current preferences, right side gets none
				leftVisit(theNode, aBuilder);
				mPreferredSortKeys = SortKeyPreferences.noPreferences();
				rightVisit(theNode, aBuilder);
				break;
			case DirectHash:
				// The right side strongly prefers the left's assured vars
				leftVisit(theNode, aBuilder);
				mPreferredSortKeys = SortKeyPreferences.strong(theNode.getLeft().getAssuredVars());
				rightVisit(theNode, aBuilder);
				break;
			// A merge join needs both inputs ordered on the join key, hence a strong preference on
			// both sides.
			case Merge:
				// Both sides must be sorted on the join key
				mPreferredSortKeys = SortKeyPreferences.strong(theNode.getJoinKey());
				binaryVisit(theNode, aBuilder);
				break;
			default:
				// A new join type must be added here, or optimization of any plan using it fails.
				throw new IllegalArgumentException("Unknown join type " + theNode.getJoinType());
		}
		mPreferredSortKeys = aOldPreferences;
		return aBuilder.build();
	}

	/**
	 * Visits the builder's current left child, which may already be rewritten, and stores the
	 * result back. The currentParent and resetParent calls frame the visit.
	 */
	void leftVisit(BinaryPlanNode theOldNode, BinaryPlanNodeBuilder<?> theBuilder) {
		currentParent(theOldNode);
		theBuilder.getLeft().accept(this);
		theBuilder.left(getNode());
		resetParent();
	}

	void rightVisit(BinaryPlanNode theOldNode, BinaryPlanNodeBuilder<?> theBuilder) {
		currentParent(theOldNode);
		theBuilder.getRight().accept(this);
		theBuilder.right(getNode());
		resetParent();
	}

	@Override
	protected PlanNode transform(NaryJoinPlanNode theNode) {
		// All inputs strongly prefer the shared join key, as each input of a merge join must be
		// ordered on it.
		SortKeyPreferences aOldPreferences = mPreferredSortKeys;
		// Operator is merge join
		mPreferredSortKeys = SortKeyPreferences.strong(theNode.getJoinKey());
		NaryJoinPlanNode.NaryJoinPlanNodeBuilder aBuilder = theNode.toBuilder();
		naryVisit(theNode, aBuilder);
		mPreferredSortKeys = aOldPreferences;
		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(SortPlanNode theNode) {
		// We don't care about subtree sort key because the internal sort will be run anyway.
		return unaryVisit(theNode, SortKeyPreferences.noPreferences());
	}

	@Override
	protected PlanNode transform(GroupPlanNode theNode) {
		// Grouped aggregation weakly prefers the group variables. Ungrouped aggregation with no
		// inherited preference weakly prefers the variables read by the aggregates, so COUNT(?x)
		// gives weak {x]. Otherwise the default traversal applies.
		if (!theNode.getGroupVars().isEmpty()) {
			return unaryVisit(theNode, SortKeyPreferences.weak(theNode.getGroupVars()));
		}
		else if (mPreferredSortKeys.isEmpty()) {
			final Set<Integer> aArgVars = Sets.newHashSet();
			theNode.getAggregates().values().forEach(aAgg -> {
				aAgg.accept(new BaseExpressionVisitor() {
					@Override
					public void visit(Variable theProvider) {
						aArgVars.add(theProvider.getName());
					}
				});
			});
			return unaryVisit(theNode, SortKeyPreferences.weak(aArgVars));
		}
		else {
			return super.transform(theNode);
		}
	}

	@Override
	protected PlanNode transform(DistinctPlanNode theNode) {
		return forDistinct(theNode);
	}

	@Override
	protected PlanNode transform(ReducedPlanNode theNode) {
		return forDistinct(theNode);
	}

	/**
	 * Narrows the preference to the argument's variables and keeps its strength. With no overlap,
	 * a strong preference passes through unchanged and a weak one becomes a weak preference on all
	 * argument variables. For weak {x} over arguments {y, z}, the child gets weak {y, z}.
	 */
	private PlanNode forDistinct(UnaryPlanNode theNode) {
		Set<Integer> aCombinedPreference = Sets.intersection(mPreferredSortKeys.getVarNames(), theNode.getArg()
		                                                                                               .getAllVars());
		boolean aIsStrong = mPreferredSortKeys.isStrong();
		if (aCombinedPreference.isEmpty()) {
			return unaryVisit(theNode,
			                  aIsStrong
			                  ? mPreferredSortKeys
			                  : SortKeyPreferences.weak(theNode.getArg().getAllVars()));
		}
		else {
			return unaryVisit(theNode,
			                  aIsStrong
			                  ? SortKeyPreferences.strong(aCombinedPreference)
			                  : SortKeyPreferences.weak(aCombinedPreference));
		}
	}

	/**
	 * Same swap, visit and restore pattern as withPreferences, but it rebuilds the unary node
	 * through its builder.
	 */
	protected PlanNode unaryVisit(UnaryPlanNode theNode, SortKeyPreferences thePreferredSortKeys) {
		SortKeyPreferences aOldPreferences = mPreferredSortKeys;
		mPreferredSortKeys = thePreferredSortKeys;
		UnaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();
		unaryVisit(theNode, aBuilder);
		mPreferredSortKeys = aOldPreferences;
		return aBuilder.build();
	}
}
