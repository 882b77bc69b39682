/*
 * Rewrites a plan so that equalities between variables in filter and join conditions are carried
 * by variable pairs handed to RenameVariables, not checked by the condition. Nodes are transformed
 * top-down. Each filter or join is first renamed with the pairs gathered above it.
 * FindEquivalentVariables then collects its equality and sameTerm pairs, FilterCleanup strips
 * those expressions from the conditions, and IntroduceDemuxers adds bind nodes for the pairs. The
 * new pairs stay on the shared mVarsToRename list only while the node's children are visited, and
 * Simplify removes a single expression from an And/Or tree.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.common.collect.Maps2;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeBuilder;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.RenameVariables;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This will transform the plan to use joins instead of duplicated filters for equality between variables
 *
 */
final class ImplicitJoinDetection extends TransformingPlanNodeVisitor {

	/**
	 * Works as a stack. Each filter or join pushes the pairs it discovers before visiting its
	 * children and pops exactly that many afterwards, so a pair only affects the subtree below the
	 * node that found it.
	 */
	private final List<Pair<Integer, Integer>> mVarsToRename;
	private final PlanVarInfo mVarInfo;

	private ImplicitJoinDetection(PlanVarInfo theVarInfo, List<Pair<Integer, Integer>> theVars) {
		mVarsToRename = theVars;
		mVarInfo = theVarInfo;
	}

	public static PlanNode makeImplicitJoinsExplicit(PlanNode theNode, PlanVarInfo theVarInfo) {
		ImplicitJoinDetection aJoinDetection = new ImplicitJoinDetection(theVarInfo, Lists.<Pair<Integer, Integer>>newArrayList());
		theNode.accept(aJoinDetection);
		return aJoinDetection.getNode();
	}

	@Override
	protected PlanNode transform(final FilterPlanNode theNode) {
		// Renaming with the inherited pairs happens before discovery, so equalities are looked for
		// in the already rewritten condition.
		Pair<PlanNode, Collection<Pair<Integer, Integer>>> aAfterRenaming = renameAndDiscover(theNode);
		PlanNodeBuilder<?> aBuilder = aAfterRenaming.first.toBuilder();
		// The pairs are pushed before the children are visited so that unaryVisit and binaryVisit
		// apply them to the whole subtree.
		mVarsToRename.addAll(aAfterRenaming.second);
		if (aBuilder instanceof UnaryPlanNodeBuilder<?>) {
			unaryVisit((UnaryPlanNode) aAfterRenaming.first, (UnaryPlanNodeBuilder<?>) aBuilder);
		} else if (aBuilder instanceof BinaryPlanNodeBuilder<?>) {
			binaryVisit((BinaryPlanNode) aAfterRenaming.first, (BinaryPlanNodeBuilder<?>) aBuilder);
		} else {
			// For a result with no children, the renames, now including the pairs just pushed, are
			// applied to the node itself.
			aBuilder = justRename(aAfterRenaming.first).toBuilder();
		}
		// Popping must come after the children are built; earlier, the subtree would miss the
		// renames, and later, sibling subtrees would wrongly receive them.
		cleanUpVarsToRename(aAfterRenaming.second.size());
		return aBuilder.build();
	}

	@Override
	protected PlanNode transform(final JoinPlanNode theNode) {
		Pair<PlanNode, Collection<Pair<Integer, Integer>>> aAfterRenaming = renameAndDiscover(theNode);
		// The cast holds because renaming and cleanup rebuild a join node as a join.
		JoinPlanNode.JoinNodeBuilder aBuilder = ((JoinPlanNode) aAfterRenaming.first).toBuilder();
		mVarsToRename.addAll(aAfterRenaming.second);
		binaryVisit((BinaryPlanNode) aAfterRenaming.first, aBuilder);
		cleanUpVarsToRename(aAfterRenaming.second.size());
		return aBuilder.build();
	}

	private void cleanUpVarsToRename(int theNumToRemove) {
		for (int i = 0; i < theNumToRemove; i++) {
			mVarsToRename.remove(mVarsToRename.size() - 1);
		}
	}

	@Override
	protected PlanNode transform(final ScanNode theNode) {
		// Scans have no conditions to inspect, so they only receive the inherited renames.
		return justRename(theNode);
	}

	@Override
	protected PlanNode transform(final UnionPlanNode theNode) {
		// Unions discover no pairs of their own; their operands are visited with the current stack
		// unchanged.
		PlanNode aAfterRenaming = justRename(theNode);
		UnionPlanNode.UnionPlanNodeBuilder aBuilder = ((UnionPlanNode) aAfterRenaming).toBuilder();
		binaryVisit(theNode, aBuilder);
		return aBuilder.build();
	}

	/**
	 * The returned pair holds the rewritten node and the newly found variable pairs, which the
	 * caller pushes and later pops.
	 */
	private Pair<PlanNode, Collection<Pair<Integer, Integer>>> renameAndDiscover(final PlanNode theNode) {
		PlanNode aResult = RenameVariables.rename(theNode, mVarsToRename);
		FindEquivalentVariables aEqVars = new FindEquivalentVariables(mVarInfo);
		aResult.accept(aEqVars);
		Collection<Pair<Integer, Integer>> aLocalEqVars = aEqVars.getVariablesToRename().values();
		if (!aLocalEqVars.isEmpty()) {
			// The equality expressions found (the map keys) are removed from the conditions before
			// bind nodes are added. Cleanup is skipped entirely when nothing was found.
			aResult = FilterCleanup.simplifyConditions(aResult, aEqVars.getVariablesToRename().keySet());
			aResult = IntroduceDemuxers.introduce(aResult, aLocalEqVars);
		}
		return Pair.create(aResult, aLocalEqVars);
	}

	private PlanNode justRename(final PlanNode theNode) {
		return RenameVariables.rename(theNode, mVarsToRename);
	}

	/**
	 * Introduces bind nodes that map each renamed variable to its replacement, below filters and on the sides of joins
	 * that use the variable.
	 */
	static final class IntroduceDemuxers extends TransformingPlanNodeVisitor {

		/**
		 * Maps the first variable of each pair to a variable expression for the second. A
		 * duplicate first variable keeps only the last pair.
		 */
		private final Map<Integer, Expression> mVarMap = Maps.newHashMap();

		private IntroduceDemuxers(final Collection<Pair<Integer, Integer>> theEqVars) {
			for (Pair<Integer, Integer> aEqVars : theEqVars) {
				mVarMap.put(aEqVars.first, Expressions.variable(aEqVars.second));
			}
		}

		public static PlanNode introduce(final PlanNode theNode, final Collection<Pair<Integer, Integer>> theEqVars) {
			IntroduceDemuxers aIntroDemux = new IntroduceDemuxers(theEqVars);
			theNode.accept(aIntroDemux);
			return aIntroDemux.getNode();
		}

		@Override
		protected PlanNode transform(final FilterPlanNode theNode) {
			FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
			// A filter gets one bind under it covering every pair, whether or not its argument
			// uses the variable.
			aBuilder.arg(PlanNodes.bind().bindAll(mVarMap).arg(theNode.getArg()).build());
			return aBuilder.build();
		}

		@Override
		protected PlanNode transform(final JoinPlanNode theNode) {
			JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
			// Each join side only binds the variables that side uses. A side that uses none stays
			// unwrapped.
			Map<Integer, Expression> aLeftMap = getVarsToRename(theNode.getLeft());
			Map<Integer, Expression> aRightMap = getVarsToRename(theNode.getRight());
			if (!aLeftMap.isEmpty()) {
				aBuilder = aBuilder.left(PlanNodes.bind().bindAll(aLeftMap).arg(theNode.getLeft()).build());
			}
			if (!aRightMap.isEmpty()) {
				aBuilder = aBuilder.right(PlanNodes.bind().bindAll(aRightMap).arg(theNode.getRight()).build());
			}
			return aBuilder.build();
		}

		private Map<Integer, Expression> getVarsToRename(final PlanNode theNode) {
			Map<Integer, Expression> aVarMap = Maps.newHashMap();
			for (Integer aVarToRename : mVarMap.keySet()) {
				if (PlanNodes.usesVar(theNode, aVarToRename)) {
					aVarMap.put(aVarToRename, mVarMap.get(aVarToRename));
				}
			}
			return aVarMap;
		}
	}

	/**
	 * Discovers equivalent variables in filter and join conditions
	 */
	static final class FindEquivalentVariables extends BasePlanNodeVisitor {

		private final PlanVarInfo mVarInfo;
		/**
		 * Keys are the condition subexpressions themselves; FilterCleanup and Simplify later find
		 * them by reference, not by equals.
		 */
		private Map<Expression, Pair<Integer, Integer>> mEqVarMap = Maps.newHashMap();
		private Map<SameTerm, Pair<Integer, Integer>> mSameTermMap = Maps.newHashMap();

		private FindEquivalentVariables(final PlanVarInfo theVarInfo) {
			mVarInfo = theVarInfo;
		}

		@Override
		public void visit(final FilterPlanNode theNode) {
			// Pairs from all filters the visitor reaches are merged. A later entry with the same
			// expression key replaces an earlier one.
			mEqVarMap.putAll(examine(theNode, theNode.getConstraint()));
		}

		private void filter(final PlanNode theNode, final Map<Expression, Pair<Integer, Integer>> theMap) {
			theNode.accept(new BasePlanNodeVisitor() {

				@Override
				public void visit(final PropertyPathPlanNode theNode) {
					Set<Expression> toRemove = Sets.newHashSet();
					for (Map.Entry<Expression, Pair<Integer, Integer>> aEntry : theMap.entrySet()) {
						// Any pair touching a property path's start or end variable is dropped,
						// whichever position it holds in the pair.
						if ((theNode.getPathStart().getName() == aEntry.getValue().first) ||
						    (theNode.getPathStart().getName() == aEntry.getValue().second) ||
						    (theNode.getPathEnd().getName() == aEntry.getValue().first) ||
						    (theNode.getPathEnd().getName() == aEntry.getValue().second)) {
							toRemove.add(aEntry.getKey());
						}
					}
					Maps2.removeKeys(theMap, toRemove);
				}
			});
		}

		@Override
		public void visitJoin(final JoinPlanNode theNode) {
			// A join without a constraint contributes no pairs.
			if (theNode.getConstraint() != null) {
				Map<Expression, Pair<Integer, Integer>> aEqVarMap = examine(theNode, theNode.getConstraint());

				// make sure the filters are applicable to the right side
				for (Map.Entry<Expression, Pair<Integer, Integer>> aEqVarMapEntry : aEqVarMap.entrySet()) {
					Pair<Integer, Integer> aVarPair = aEqVarMapEntry.getValue();
					// The pair is oriented so that its second variable is not used by the right
					// operand. For example, with (3, 7) and a right side that uses 7 but not 3,
					// the pair becomes (7, 3). When the right side uses neither variable, the pair
					// is kept as is.
					if (PlanNodes.usesVar(theNode.getRight(), aVarPair.second)) {
						if (!PlanNodes.usesVar(theNode.getRight(), aVarPair.first)) {
							aEqVarMapEntry.setValue(Pair.create(aVarPair.second, aVarPair.first));
						} else {
							// this is not an acceptable join condition since both use the right part!
							continue;
						}
					}
					mEqVarMap.put(aEqVarMapEntry.getKey(), aEqVarMapEntry.getValue());
				}
			}
		}

		/**
		 * @return a map of equals expressions and their variables
		 */
		public Map<Expression, Pair<Integer, Integer>> getVariablesToRename() {
			// A copy is returned, so callers may modify it without affecting this visitor.
			return Maps.newHashMap(mEqVarMap);
		}

		/**
		 * @return a map of sameTerm expressions and their variables
		 */
		public Map<SameTerm, Pair<Integer, Integer>> getSameTermVariables() {
			return Maps.newHashMap(mSameTermMap);
		}

		/**
		 * Keys may be Compare or SameTerm expressions. Both end up in one map, so later steps
		 * treat them alike.
		 */
		private Map<Expression, Pair<Integer, Integer>> examine(final PlanNode theRootNode, final Expression theProvider) {
			FindEqVarsAndExprs aFinder = new FindEqVarsAndExprs();
			Map<Expression, Pair<Integer, Integer>> aEqVarMap = Maps.newHashMap();
			theProvider.accept(aFinder);
			for (Map.Entry<Compare, Pair<Integer, Integer>> aVarEntry : aFinder.getEqualsVariables().entrySet()) {
				// An equality comparison is kept only if at least one of its two variables is a
				// resource variable. SameTerm pairs are added below without this check.
				if (mVarInfo.isResourceVar(aVarEntry.getValue().first) || mVarInfo.isResourceVar(aVarEntry.getValue().second)) {
					aEqVarMap.put(aVarEntry.getKey(), aVarEntry.getValue());
				}
			}
			aEqVarMap.putAll(aFinder.getSameTermVariables());

			// filter out any equalities involving the start or end of a property path
			filter(theRootNode, aEqVarMap);
			return aEqVarMap;
		}

	}

	static final class FilterCleanup extends TransformingPlanNodeVisitor {

		private final Collection<Expression> mProviders;

		FilterCleanup(final Collection<Expression> theProviders) {
			mProviders = theProviders;
		}

		public static PlanNode cleanupFilters(final PlanNode theNode, final Collection<Expression> theFilterExprs) {
			FilterCleanup aFilterCleanup = new FilterCleanup(theFilterExprs);
			theNode.accept(aFilterCleanup);
			return aFilterCleanup.getNode();
		}

		public static PlanNode simplifyConditions(final PlanNode theNode, final Collection<Expression> theFilterExprs) {
			FilterCleanup aFilterCleanup = new FilterCleanup(theFilterExprs);
			theNode.accept(aFilterCleanup);
			return aFilterCleanup.getNode();
		}

		@Override
		protected PlanNode transform(final FilterPlanNode theNode) {
			// Each provider that the condition contains is removed in turn.
			Expression aNewCondition = theNode.getConstraint();
			for (Expression aProvider : mProviders) {
				if (Expressions.contains(aNewCondition, aProvider)) {
					aNewCondition = simplify(aNewCondition, aProvider);
				}
			}
			// A null condition means nothing remains to test, so the filter node is replaced by
			// its argument.
			if (aNewCondition == null) {
				return theNode.getArg();
			} else {
				return theNode.toBuilder().constraint(aNewCondition).build();
			}
		}

		@Override
		protected PlanNode transform(final JoinPlanNode theNode) {
			JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
			Expression aNewCondition = theNode.getConstraint();

			if (aNewCondition != null) {
				for (Expression aProvider : mProviders) {
					// When the whole join constraint is the provider, Simplify would find no
					// enclosing And/Or, so it is cleared directly. The join is then rebuilt with a
					// null constraint.
					if (aProvider == aNewCondition) {
						aNewCondition = null;
					} else if (Expressions.contains(aNewCondition, aProvider)) {
						aNewCondition = simplify(aNewCondition, aProvider);
					}
					if (aNewCondition == null) {
						break;
					}
				}
			}

			aBuilder.constraint(aNewCondition);
			return aBuilder.build();
		}
	}


	/**
	 * Removes a condition from a expression-tree
	 */
	private static Expression simplify(final Expression theRoot, final Expression theCondition) {
		// A null result tells callers to drop the condition entirely. Simplify also leaves its
		// root null when no And or Or has the condition as a direct argument.
		if (theCondition == null) {
			return null;
		} else {
			Simplify aSimplify = new Simplify(theCondition);
			theRoot.accept(aSimplify);
			return aSimplify.getNewRoot();
		}
	}

	private static final class Simplify extends ParentAwareExpressionVisitor {

		private final Expression mCondition;
		private Expression mRoot;

		public Simplify(final Expression theCondition) {
			mCondition = theCondition;
		}

		public Expression getNewRoot() {
			return mRoot;
		}

		@Override
		public void visit(final And theExpr) {
			// Matching is by reference. Once matched, this node's children are not visited
			// further.
			if ((theExpr.getFirstArg() == mCondition) || (theExpr.getSecondArg() == mCondition)) {
				simplify(theExpr.getFirstArg(), theExpr.getSecondArg());
			} else {
				super.visit(theExpr);
			}
		}

		@Override
		public void visit(final Or theExpr) {
			if ((theExpr.getFirstArg() == mCondition) || (theExpr.getSecondArg() == mCondition)) {
				simplify(theExpr.getFirstArg(), theExpr.getSecondArg());
			} else {
				super.visit(theExpr);
			}
		}

		/**
		 * Replaces the parent And/Or with the sibling of the removed condition. For example, when
		 * removing B from And(A, And(B, C)), the inner And is swapped for C in the root, giving
		 * And(A, C). When removing A, the parent is the root, so the new root is And(B, C).
		 */
		private void simplify(final Expression theLeft, final Expression theRight) {
			Expression aSibling = (theLeft == mCondition) ? theRight : theLeft;
			Expression aGrandParent = getGrandParent();
			if (aGrandParent == null) {
				mRoot = aSibling;
			} else {
				// replaceArg changes the grandparent in place, so the original expression tree is
				// altered, not copied.
				aGrandParent.replaceArg(getParent(), aSibling);
				mRoot = getRoot();
			}
		}
	}
}
