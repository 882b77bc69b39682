/*
 * Rewrites a plan so that conditions equating two variables become shared variables instead of
 * comparisons. The outer visitor handles each filter or join in three steps: it renames the
 * variables collected from enclosing nodes, then runs FindEquivalentVariables on the renamed node
 * to find new equality pairs, then strips those comparisons with FilterCleanup and adds bind nodes
 * with IntroduceDemuxers. The new pairs are pushed onto the shared rename list while the node's
 * children are visited, so descendants are renamed too, and popped afterwards. RenameVariables and
 * RenameVariablesInCondition apply a rename map to scans, property paths and conditions, and
 * simplify removes a comparison from its And/Or parent.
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
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.filter.BaseValueProviderVisitor;
import com.selrobex.drasator.plan.filter.BinaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.VarBindingProvider;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Visitor whose rename list works as a stack: entries added by a filter or join apply only inside
 * that node's subtree.
 */
final class ImplicitJoinDetection extends TransformingPlanNodeVisitor {

	/**
	 * Pairs of (variable to replace, replacement). When the list is turned into a map, a later
	 * pair with the same first variable overwrites an earlier one.
	 */
	private final List<Pair<Integer, Integer>> mVarsToRename;

	private final PlanVarInfo mVarInfo;

	private ImplicitJoinDetection(final PlanVarInfo theVarInfo, final List<Pair<Integer, Integer>> theVars) {
		mVarsToRename = theVars;
		mVarInfo = theVarInfo;
	}

	/**
	 * Substitute implicit joins for explicit joins and filters. Return the new plan.
	 */
	public static PlanNode makeImplicitJoinsExplicit(final PlanNode theNode, final PlanVarInfo theVarInfo) {
		// Starts with an empty list, so the root node inherits no renames.
		final ImplicitJoinDetection aJoinDetection = new ImplicitJoinDetection(theVarInfo, Lists.<Pair<Integer, Integer>>newArrayList());
		theNode.accept(aJoinDetection);

		return aJoinDetection.getNode();
	}

	protected PlanNode transform(FilterPlanNode theNode) {
		// The result pairs only the local equalities discovered at this node with the rewritten
		// node; the inherited renames are already applied to it.
		final Pair<PlanNode, Collection<Pair<Integer, Integer>>> aAfterRenaming = renameAndDiscover(theNode);
		PlanNodeBuilder<?> aBuilder = aAfterRenaming.first.toBuilder();
		// Must happen before the children are visited, so that unaryVisit or binaryVisit renames
		// them with the new pairs as well.
		mVarsToRename.addAll(aAfterRenaming.second);
		// The rewritten root may no longer be a filter, so the recursion follows the builder type.
		// For example, when FilterCleanup removes the whole condition, it returns the filter's
		// argument in place of the filter.
		if (aBuilder instanceof UnaryPlanNodeBuilder) {
			unaryVisit((UnaryPlanNode) aAfterRenaming.first, (UnaryPlanNodeBuilder) aBuilder);
		}
		else if (aBuilder instanceof BinaryPlanNodeBuilder) {
			binaryVisit((BinaryPlanNode) aAfterRenaming.first, (BinaryPlanNodeBuilder) aBuilder);
		}
		else {
			// this isn't a node for builder transformation, so just rename and return
			aBuilder = justRename(aAfterRenaming.first).toBuilder();
		}
		cleanUpVarsToRename(aAfterRenaming.second.size());
		return aBuilder.build();
	}

	protected PlanNode transform(JoinPlanNode theNode) {
		final Pair<PlanNode, Collection<Pair<Integer, Integer>>> aAfterRenaming = renameAndDiscover(theNode);
		// The cast relies on renaming and discovery keeping a join at the root of the rewritten
		// subtree.
		final JoinPlanNode.JoinNodeBuilder aBuilder = ((JoinPlanNode) aAfterRenaming.first).toBuilder();
		mVarsToRename.addAll(aAfterRenaming.second);

		binaryVisit(theNode, aBuilder);
		cleanUpVarsToRename(aAfterRenaming.second.size());
		return aBuilder.build();
	}

	/**
	 * Removes from the tail because that is where this node's pairs were appended. With 5 pairs
	 * and theNumToRemove = 3, it removes indices 4, 3 and 2.
	 */
	private void cleanUpVarsToRename(final int theNumToRemove) {
		// drop the pairs most recently added
		for (int i = 0; i < theNumToRemove; i++) {
			mVarsToRename.remove(mVarsToRename.size() - 1);
		}
	}

	protected PlanNode transform(ScanNode theNode) {
		return justRename(theNode);
	}

	protected PlanNode transform(UnionPlanNode theNode) {
		// can't introduce any new bindings, just rename what needs to be renamed
		final PlanNode aAfterRenaming = justRename(theNode);
		UnionPlanNode.UnionPlanNodeBuilder aBuilder = ((UnionPlanNode)aAfterRenaming).toBuilder();
		// Visits both branches with the inherited renames only, because a union contributes no
		// pairs of its own.
		binaryVisit(theNode, aBuilder);
		return aBuilder.build();
	}

	private Pair<PlanNode, Collection<Pair<Integer, Integer>>> renameAndDiscover(final PlanNode theNode) {
		// Applies every inherited rename before discovery, so the conditions are examined using
		// the variable names that descendants will also carry.
		PlanNode aResult = RenameVariables.rename(theNode, mVarsToRename);

		// now we need to rerun the discovery routine
		final FindEquivalentVariables aEqVars = new FindEquivalentVariables(mVarInfo);
		aResult.accept(aEqVars);
		Collection<Pair<Integer, Integer>> aLocalEqVars = aEqVars.getVariablesToRename().values();
		if (!aLocalEqVars.isEmpty()) {
			// The map keys are the exact comparison objects that produced each pair, and
			// FilterCleanup removes them by identity.
			aResult = FilterCleanup.simplifyConditions(aResult, aEqVars.getVariablesToRename().keySet());
			// Bind nodes restore the first variable of each pair as a copy of the second, since
			// the comparison that linked them has just been removed.
			aResult = IntroduceDemuxers.introduce(aResult, aLocalEqVars);
		}
		// When nothing is found the collection is empty, and the caller then pushes and pops
		// nothing.
		return Pair.create(aResult, aLocalEqVars);
	}

	private PlanNode justRename(final PlanNode theNode) {
		return RenameVariables.rename(theNode, mVarsToRename);
	}

	/**
	 * Places bind nodes that give each pair's first variable the value of its second variable.
	 */
	static final class IntroduceDemuxers extends TransformingPlanNodeVisitor {

		private final Map<Integer, ValueProvider> mVarMap = Maps.newHashMap();

		private IntroduceDemuxers(final Collection<Pair<Integer, Integer>> theEqVars) {
			for (Pair<Integer, Integer> aEqVars : theEqVars) {
				// If two pairs share a first variable, the later pair's target wins.
				mVarMap.put(aEqVars.first, ValueProviders.variable(aEqVars.second));
			}
		}

		/**
		 * Invoke this when we know that we will have to introduce some new demuxers,
		 * but we don't know where.  This will traverse the tree and finding the nodes
		 * that need the new bindings.
		 */
		public static PlanNode introduce(final PlanNode theNode, final Collection<Pair<Integer, Integer>> theEqVars) {
			final IntroduceDemuxers aIntroDemux = new IntroduceDemuxers(theEqVars);
			theNode.accept(aIntroDemux);
			return aIntroDemux.getNode();
		}

		protected PlanNode transform(FilterPlanNode theNode) {
			// put the bind node on
			final FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
			// Under a filter, every binding is applied directly above the filter's argument,
			// whether or not the argument uses it.
			aBuilder.arg(PlanNodes.bind().bindAll(mVarMap).arg(theNode.getArg()).build());
			return aBuilder.build();
		}

		protected PlanNode transform(JoinPlanNode theNode) {
			// push the bind down to just the node that it needs to be applied to
			JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
			// Under a join, each side gets only the bindings for variables it uses, and a side
			// that uses none is left unwrapped.
			Map<Integer, ValueProvider> aLeftMap = getVarsToRename(theNode.getLeft());
			Map<Integer, ValueProvider> aRightMap = getVarsToRename(theNode.getRight());

			if (!aLeftMap.isEmpty()) {
				aBuilder = aBuilder.left(PlanNodes.bind().bindAll(aLeftMap).arg(theNode.getLeft()).build());
			}

			if (!aRightMap.isEmpty()) {
				aBuilder = aBuilder.right(PlanNodes.bind().bindAll(aRightMap).arg(theNode.getRight()).build());
			}

			return aBuilder.build();
		}

		/**
		 * Filters the binding map by use. For example, with {5→var 7, 9→var 2} and a subtree that
		 * uses only variable 5, the result is {5→var 7}.
		 */
		private Map<Integer, ValueProvider> getVarsToRename(final PlanNode theNode) {
			final Map<Integer, ValueProvider> aVarMap = Maps.newHashMap();
			for (Integer aVarToRename : mVarMap.keySet()) {
				if (PlanNodes.usesVar(theNode, aVarToRename)) {
					aVarMap.put(aVarToRename, mVarMap.get(aVarToRename));
				}
			}
			return aVarMap;
		}
	}

	/**
	 * Collects equality pairs from filter and join conditions, keyed by the condition object that
	 * states each equality.
	 */
	static final class FindEquivalentVariables extends BasePlanNodeVisitor {

		private final PlanVarInfo mVarInfo;

		private Map<ValueProvider, Pair<Integer, Integer>> mEqVarMap = Maps.newHashMap();
		private Map<SameTerm, Pair<Integer, Integer>> mSameTermMap = Maps.newHashMap();
		private FindEquivalentVariables(final PlanVarInfo theVarInfo) {
			mVarInfo = theVarInfo;
		}

		/**
		 * Because this override does not recurse, only the top filter's condition is examined.
		 */
		@Override
		public void visit(FilterPlanNode theNode) {
			// we don't introduce any bindings on new filters, so there is
			// no need to continue to push these
			mEqVarMap.putAll(examine(theNode, theNode.getCondition()));
		}

		/**
		 * Drops every pair in which either variable is the start or end of a property path
		 * somewhere under theNode.
		 */
		private void filter(final PlanNode theNode, final Map<ValueProvider, Pair<Integer, Integer>> theMap) {
			theNode.accept(new BasePlanNodeVisitor() {
				@Override
				public void visit(PropertyPathPlanNode theNode) {
					final Set<ValueProvider> toRemove = Sets.newHashSet();
					for (Map.Entry<ValueProvider, Pair<Integer, Integer>> aEntry : theMap.entrySet()) {
						if (theNode.getPathStart().getName() == aEntry.getValue().first ||
								theNode.getPathStart().getName() == aEntry.getValue().second ||
								theNode.getPathEnd().getName() == aEntry.getValue().first ||
								theNode.getPathEnd().getName() == aEntry.getValue().second) {
							toRemove.add(aEntry.getKey());
						}
					}
					// Keys are collected first and removed after the loop, because removing
					// entries while iterating the entry set would fail.
					Maps2.removeKeys(theMap, toRemove);
				}
			});
		}

		@Override
		public void visit(JoinPlanNode theNode) {
			// A join without a condition contributes no pairs.
			if (theNode.getCondition() != null) {
				final Map<ValueProvider, Pair<Integer, Integer>> aEqVarMap = examine(theNode, theNode.getCondition());
				for (Map.Entry<ValueProvider, Pair<Integer, Integer>> aEqVarMapEntry : aEqVarMap.entrySet()) {
					final Pair<Integer, Integer> aVarPair = aEqVarMapEntry.getValue();
					// if the right node uses var 2: skip the pair when it also uses var 1,
					// otherwise swap 1 and 2 before putting it in the eq var map.
					if (PlanNodes.usesVar(theNode.getRight(), aVarPair.second)) {
						if (PlanNodes.usesVar(theNode.getRight(), aVarPair.first)) {
							continue;
						}
						// binding introduction needs to take place on the right to avoid a cross product
						aEqVarMapEntry.setValue(Pair.create(aVarPair.second, aVarPair.first));
					}
					// Pairs whose second variable the right side does not use are stored in the
					// order they were found.
					mEqVarMap.put(aEqVarMapEntry.getKey(), aEqVarMapEntry.getValue());
				}
			}
		}

		public Map<ValueProvider, Pair<Integer, Integer>> getVariablesToRename() {
			// Returns a copy. The caller uses its keys for FilterCleanup and its values for the
			// renames and binds.
			return Maps.newHashMap(mEqVarMap);
		}

		public Map<SameTerm, Pair<Integer, Integer>> getSameTermVariables() {
			return Maps.newHashMap(mSameTermMap);
		}

		/**
		 * Gathers Compare equalities and sameTerm pairs from the condition, then removes pairs
		 * that touch property paths under theRootNode.
		 */
		private Map<ValueProvider, Pair<Integer, Integer>> examine(final PlanNode theRootNode, final ValueProvider theProvider) {
			final FindEqVarsAndExprs aFinder = new FindEqVarsAndExprs();
			final Map<ValueProvider, Pair<Integer, Integer>> aEqVarMap = Maps.newHashMap();
			theProvider.accept(aFinder);

			// make sure that we only implicitly join around resources
			for (Map.Entry<Compare, Pair<Integer, Integer>> aVarEntry : aFinder.getEqualsVariables().entrySet()) {
				// A Compare equality is kept when at least one of its two variables is a resource
				// variable.
				if (mVarInfo.isResourceVar(aVarEntry.getValue().first) || mVarInfo.isResourceVar(aVarEntry.getValue().second)) {
					aEqVarMap.put(aVarEntry.getKey(), aVarEntry.getValue());
				}
			}

			// sameTerm pairs are added without the resource check applied to Compare pairs.
			aEqVarMap.putAll(aFinder.getSameTermVariables());

			filter(theRootNode, aEqVarMap);
			return aEqVarMap;
		}
	}

	/**
	 * Removes the ValueProvider from FilterPlanNodes and JoinPlanNode's so
	 * it can be made explicit as a new filter.
	 *
	 */
	static final class FilterCleanup extends TransformingPlanNodeVisitor {

		/**
		 * Matched against conditions by identity first, then by containment.
		 */
		private final Collection<ValueProvider> mProviders;

		FilterCleanup(final Collection<ValueProvider> theProviders) {
			mProviders = theProviders;
		}

		public static PlanNode cleanupFilters(final PlanNode theNode, final Collection<ValueProvider> theFilterExprs) {
			FilterCleanup aFilterCleanup = new FilterCleanup(theFilterExprs);
			theNode.accept(aFilterCleanup);
			return aFilterCleanup.getNode();
		}

		/**
		 * Called by renameAndDiscover with the comparison objects found by discovery.
		 */
		public static PlanNode simplifyConditions(final PlanNode theNode, final Collection<ValueProvider> theFilterExprs) {
			FilterCleanup aFilterCleanup = new FilterCleanup(theFilterExprs);
			theNode.accept(aFilterCleanup);
			return aFilterCleanup.getNode();
		}

		protected PlanNode transform(FilterPlanNode theNode) {
			// dig through to find this object
			ValueProvider aNewCondition = theNode.getCondition();
			for (ValueProvider aProvider : mProviders) {
				if (aProvider == aNewCondition) {
					aNewCondition = null;
					break;
				}
				else if (ValueProviders.contains(aNewCondition, aProvider)) {
					// simplify changes the condition tree in place. For example, removing a from
					// And(a, b) when the And has no parent yields b.
					aNewCondition = simplify(aProvider);
				}
			}

			// A null condition means nothing is left to test, so the filter node disappears.
			if (aNewCondition == null) {
				return theNode.getArg();
			}

			return theNode.toBuilder().condition(aNewCondition).build();
		}

		protected PlanNode transform(JoinPlanNode theNode) {
			JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
			ValueProvider aNewCondition = theNode.getCondition();

			// A join may have no condition, in which case there is nothing to strip.
			if (aNewCondition != null) {
				for (ValueProvider aProvider : mProviders) {
					// we have to use identity comparison to remove the exact same
					// thing
					if (aProvider == aNewCondition) {
						aNewCondition = null;
						break;
					}
					else if (ValueProviders.contains(aNewCondition, aProvider)) {
						aNewCondition = simplify(aProvider);
					}

					// Once the condition is gone, the remaining providers have nothing left to
					// match.
					if (aNewCondition == null) {
						break;
					}
				}
			}

			// we have to explicitly set it to null on the node
			// if we meant to.
			aBuilder.condition(aNewCondition);
			return aBuilder.build();
		}
	}

	/**
	 * Replaces variables according to a map in scan positions, property path endpoints and filter
	 * or join conditions.
	 */
	static final class RenameVariables extends TransformingPlanNodeVisitor {

		private final Map<Integer, Integer> mVars;

		RenameVariables(final Map<Integer, Integer> theVars) {
			mVars = theVars;
		}

		public static PlanNode rename(final PlanNode theNode, final Map<Integer, Integer> theMap) {
			final RenameVariables aRenamer = new RenameVariables(theMap);
			theNode.accept(aRenamer);
			return aRenamer.getNode();
		}

		/**
		 * Converts the list to a map with later pairs winning. For example, [(3,4),(3,6)] becomes
		 * {3→6}. Each variable is looked up once, so with [(3,4),(4,6)] variable 3 becomes 4, not
		 * 6.
		 */
		public static PlanNode rename(final PlanNode theNode, final List<Pair<Integer, Integer>> theVars) {
			final Map<Integer, Integer> aVars = Maps.newHashMap();
			for (Pair<Integer, Integer> aVarPair : theVars) {
				aVars.put(aVarPair.first, aVarPair.second);
			}

			final RenameVariables aRenamer = new RenameVariables(aVars);
			theNode.accept(aRenamer);
			return aRenamer.getNode();
		}

		protected PlanNode transform(ScanNode theNode) {
			final ScanNode.ScanNodeBuilder aBuilder = theNode.toBuilder();
			// Only positions without a value are renamed, so constants are left untouched even if
			// their names appear in the map.
			if (mVars.containsKey(aBuilder.getSubject().getName()) && !aBuilder.getSubject().hasValue()) {
				aBuilder.subject(PlanNodes.var(mVars.get(aBuilder.getSubject().getName())));
			}
			if (mVars.containsKey(aBuilder.getPredicate().getName()) && !aBuilder.getPredicate().hasValue()) {
				aBuilder.predicate(PlanNodes.var(mVars.get(aBuilder.getPredicate().getName())));
			}
			if (mVars.containsKey(aBuilder.getObject().getName()) && !aBuilder.getObject().hasValue()) {
				aBuilder.object(PlanNodes.var(mVars.get(aBuilder.getObject().getName())));
			}
			// The context position is optional and may be null, unlike the subject, predicate and
			// object.
			if (aBuilder.getContext() != null && mVars.containsKey(aBuilder.getContext().getName()) && !aBuilder.getContext().hasValue()) {
				aBuilder.context(PlanNodes.var(mVars.get(aBuilder.getContext().getName())));
			}
			return aBuilder.build();
		}

		@Override
		protected PlanNode transform(FilterPlanNode theNode) {
			FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
			// Children are renamed first, then the condition is rewritten in place through its
			// parent links.
			unaryVisit(theNode, aBuilder);
			aBuilder.getCondition().accept(new RenameVariablesInCondition(mVars));
			return aBuilder.build();
		}

		@Override
		protected PlanNode transform(JoinPlanNode theNode) {
			JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
			binaryVisit(theNode, aBuilder);
			if (aBuilder.getCondition() != null) {
				aBuilder.getCondition().accept(new RenameVariablesInCondition(mVars));
			}
			return aBuilder.build();
		}

		@Override
		protected PlanNode transform(PropertyPathPlanNode theNode) {
			final PropertyPathPlanNode.PropertyPathPlanNodeBuilder aPathPlanNode = theNode.toBuilder();
			// pathVisit handles the nested nodes first; then both endpoints are renamed under the
			// same no-value rule as scans.
			pathVisit(theNode, aPathPlanNode);
			if (mVars.containsKey(theNode.getPathStart().getName()) && !theNode.getPathStart().hasValue()) {
				aPathPlanNode.pathStart(PlanNodes.var(mVars.get(theNode.getPathStart().getName())));
			}
			if (mVars.containsKey(theNode.getPathEnd().getName()) && !theNode.getPathEnd().hasValue()) {
				aPathPlanNode.pathEnd(PlanNodes.var(mVars.get(theNode.getPathEnd().getName())));
			}
			return aPathPlanNode.build();
		}
	}

	/**
	 * Renames all variables in a condition
	 */
	static final class RenameVariablesInCondition extends BaseValueProviderVisitor {

		/**
		 * Maps an old binding name to its replacement.
		 */
		private final Map<Integer, Integer> mMap;
		private RenameVariablesInCondition(final Map<Integer, Integer> theMap) {
			mMap = theMap;
		}

		@Override
		public void visit(VarBindingProvider theProvider) {
			// Swaps in a new provider through the parent, so this relies on every variable
			// reference having a parent node.
			if (mMap.containsKey(theProvider.getBindingName())) {
				VarBindingProvider aProvider = new VarBindingProvider(mMap.get(theProvider.getBindingName()));
				theProvider.getParent().replaceChildNode(theProvider, aProvider);
			}
		}
	}

	/**
	 * Simplify the condition and return the first parent condition that represents
	 * this condition.
	 */
	private static ValueProvider simplify(final ValueProvider theCondition) {
		// we're assuming that the condition is enclosed in an And, which will
		// always be the case when they are parsed

		if (theCondition == null) {
			// Callers treat a null result as a condition that no longer exists.
			return null;
		}
		else if (theCondition.getParent() != null) {
			// Example: for Root(And(x = y, z > 1)), removing x = y replaces the And with z > 1
			// under Root, and Root is returned.
			ValueProvider aParent = theCondition.getParent();
			ValueProvider aGrandParent = aParent.getParent();
			if (aParent instanceof And || aParent instanceof Or) {
				final BinaryValueProvider bvp = (BinaryValueProvider)aParent;
				// The sibling is found by identity; it is null if the condition is not a direct
				// argument of the parent.
				ValueProvider aSibling = bvp.getFirstArg() == theCondition ?
                                         bvp.getSecondArg() :
				                             bvp.getSecondArg() == theCondition ?
				                             bvp.getFirstArg() : null;
				if (aSibling != null) {
					// With no grandparent, the parent was the whole condition, so the surviving
					// sibling becomes the new condition.
					if (aGrandParent == null) {
						// we just replace it with the sibling and return that
						return aSibling;
					}
					else {
						// replace the parent by the remaining sibling
						aGrandParent.replaceChildNode(aParent, aSibling);
					}
				}
			}

			// whatever the top-level condition is, return that
			while (aGrandParent.getParent() != null) {
				// Climbs to the top-level condition so the caller can set the whole condition on
				// the node.
				aGrandParent = aGrandParent.getParent();
			}
			return aGrandParent;
		}
		// A condition with no parent is itself the top-level condition, so removing it leaves
		// nothing.
		return null;
	}
}
