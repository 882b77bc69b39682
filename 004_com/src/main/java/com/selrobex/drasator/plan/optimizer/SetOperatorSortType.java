/*
 * Walks a query plan and chooses the sort order and index order of each scan from sort-key
 * preferences that parent operators pass down. The inner Visitor builds on SortKeyVisitor, whose
 * mutable mPreferredSortKeys is swapped before a child is visited and restored afterwards. Scans
 * are handled in a fixed order: first the export-order shortcut for the SIMPLE profile, then
 * repair of an invalid order, then the preferred sort key, falling back to the cheapest index
 * order, and last the reuse function. Filters with EXISTS, binds, property paths and path nodes
 * each reshape the preferences their children see.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.drasator.stark.Resource;

import java.util.Set;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * <p>Sets the desired sort order of sorted operators.</p>
 *
 */
public final class SetOperatorSortType extends VisitingPlanNodeOptimizer {

	/**
	 * Preferences the visitor starts with at the plan root; each Visitor created by this pass
	 * receives them.
	 */
	private final SortKeyPreferences mPreferredSortKeys;

	SetOperatorSortType() {
		this(SortKeyPreferences.noPreferences());
	}

	SetOperatorSortType(SortKeyPreferences thePreferredSortKeys) {
		mPreferredSortKeys = thePreferredSortKeys;
	}

	@Override
	public String name() {
		return "sort.type.set";
	}

	/**
	 * Find the preferred sort type among the provided preferences.
	 *
	 * <p>Preference precedence is given in the order in which variable names occur in the preference {@link SortKeyPreferences#getVarNames()}.</p>
	 *
	 * <p>If none of the sort key preferences can be applied, the result is unsorted. A sort on the context variable is
	 * only used as a last resort, and only when the preference is strong.</p>
	 *
	 * @param theNode             the scan node to check for sort key preferences in
	 * @param thePreferredSortKeys the ordered set of preferred sort keys
	 *
	 * @return the best sort type we can determine
	 */
	static SortType getPreferredSortType(ScanNode theNode, SortKeyPreferences thePreferredSortKeys) {
		// An empty preference gives UNSORTED, which transform(ScanNode) then replaces with the
		// cheapest index order.
		if (thePreferredSortKeys.isEmpty()) {
			return SortType.UNSORTED;
		}
		else {
			// The context's variable name, or -1 when the scan has no context term; it is compared
			// with each chosen key below.
			int aContextVarName = theNode.getContext() == null ? -1 : theNode.getContext().getName();
			SortType aSortType = SortType.UNSORTED;
			SortType aReservedSortType = SortType.UNSORTED;

			setloop:
			for (int aPreferredKey : thePreferredSortKeys.getVarNames()) {
				// Keys are tried in preference order, and a key is usable only if the scan's
				// current sort type is compatible with it. For preferences [x, g, y], where g is
				// the context variable: x is incompatible and skipped, g is compatible and
				// reserved, and y is compatible and wins.
				aSortType = selectSortKey(theNode, aPreferredKey);
				if (!aSortType.isSorted()) {
					continue;
				}
				else if (aSortType.getSingleSortKey() == aContextVarName) {
					/*
					 * If SKS requires us to sort by the context variable that is unbound, we don't want to necessarily do that
					 * over a lower preference, but we should prefer this if we ultimately have nothing better to use. So we store
					 * the result for now and continue.
					 */
					aReservedSortType = aSortType;
					// Reset here, so that if no later key matches, the loop ends unsorted and the
					// reserved key is handled after the loop.
					aSortType = SortType.UNSORTED;
				}
				else {
					break setloop;
				}
			}

			// The loop can end on an incompatible key, which leaves aSortType UNSORTED. The
			// reserved context-variable key is then used only if the preference is strong; a weak
			// preference stays unsorted.
			if (!aSortType.isSorted() && aReservedSortType.isSorted() && thePreferredSortKeys.isStrong()) {
				aSortType = aReservedSortType;
			}

			return aSortType;
		}
	}


	/**
	 * Compatibility is judged against the sort type the scan already carries, not against the
	 * index orders of the reader.
	 */
	private static SortType selectSortKey(ScanNode theNode, int thePreferredKey) {
		return theNode.getSortType().isCompatible(thePreferredKey)
		       ? SortType.by(thePreferredKey)
		       : SortType.UNSORTED;
	}

	/**
	 * Each optimization run gets a fresh Visitor, so preference state never carries over between
	 * plans.
	 */
	@Override
	protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
		return new Visitor(theContext, mPreferredSortKeys);
	}

	private static class Visitor extends SortKeyVisitor {
		final PlanVarInfo mPlanVarInfo;
		protected final IndexReader mReader;
		private final OptimizationContext mOptimizationContext;

		Visitor(OptimizationContext theContext, SortKeyPreferences theSortKeyPreferences) {
			super(theSortKeyPreferences);
			mPlanVarInfo = theContext.getPlanVarInfo();
			mReader = theContext.getReader();
			mOptimizationContext = theContext;
		}

		@Override
		protected PlanNode transform(PathPlanNode theNode) {
			// Each pattern terminal is re-optimized with a weak preference on its own variable.
			// The path body strongly prefers the start terminal's variable, read from the original
			// terminal.
			PathTerminal aStart = optimizeTerminalPattern(theNode.getPathStart());
			PathTerminal aEnd = optimizeTerminalPattern(theNode.getPathEnd());
			PlanNode aPath = withPreferences(theNode.getPath(),
			                                 SortKeyPreferences.strong(theNode.getPathStart().getVariable()));

			// Identity checks only. Because optimizeTerminalPattern always builds a new terminal
			// for a pattern, a node with a pattern at either end is always rebuilt.
			if (aStart == theNode.getPathStart() && aEnd == theNode.getPathEnd() &&
			    aPath == theNode.getPath()) {
				return super.transform(theNode);
			}
			else {
				return theNode.toBuilder()
				              .path(aPath)
				              .pathStart(aStart)
				              .pathEnd(aEnd)
				              .build();
			}
		}

		/**
		 * Variable and constant terminals come back as the same object; only pattern terminals are
		 * rebuilt around a re-optimized pattern.
		 */
		private PathTerminal optimizeTerminalPattern(final PathTerminal theTerminal) {
			return theTerminal.accept(new PathTerminalVisitor<PathTerminal>() {
				@Override
				public PathTerminal visit(VariablePathTerminal theTerminal) {
					return theTerminal;
				}

				@Override
				public PathTerminal visit(ConstantPathTerminal theTerminal) {
					return theTerminal;
				}

				@Override
				public PathTerminal visit(PatternPathTerminal theTerminal) {
					return new PatternPathTerminal(theTerminal.getVariable(),
					                               withPreferences(theTerminal.getPattern(),
					                                               SortKeyPreferences.weak(theTerminal.getVariable())));
				}
			});
		}

		@Override
		protected PlanNode transform(ScanNode theNode) {
			// In the SIMPLE profile, when the scan can use export order and the reader has an SPO
			// index, the scan is forced to SPO and left unsorted. This returns early, so no reuse
			// function is set.
			if (mOptimizationContext.getPlanProfile() == PlanProfile.SIMPLE &&
			    PlanUtil.useExportOrder(theNode.getSubject(), theNode.getPredicate(), theNode.getObject(),
			                            theNode.getContext(), mPlanVarInfo) && mReader.getOrders().contains(IndexOrder.SPO)) {
				return theNode.toBuilder()
				              .order(IndexOrder.SPO)
				              .sortType(SortType.UNSORTED)
				              .build();
			}

			// A scan whose order does not fit its subject, predicate and object is first
			// re-initialised. If that step yields something other than a scan, that result is
			// returned untouched.
			if (!PlanUtil.isValidFor(theNode.getOrder(), theNode.getSubject(), theNode.getPredicate(), theNode.getObject())) {
				// make sure the plan node data is consistent before starting
				PlanNode aInitd = new InitSortTypeOptimizer().optimizeNode(theNode, mOptimizationContext);
				if (!(aInitd instanceof ScanNode)) {
					return aInitd;
				}
				theNode = (ScanNode) aInitd;
			}

			ScanNode aResult;

			if (mPreferredSortKeys.isEmpty()) {
				aResult = withCheapestIndexOrder(theNode);
			}
			else {
				// The chosen sort type is only kept if it is sorted; otherwise the cheapest order
				// is computed from theNode, the scan after any re-initialisation.
				SortType aSortType = getPreferredSortType(theNode, mPreferredSortKeys);

				aResult = theNode.toBuilder()
				                 .sortType(aSortType)
				                 .build();

				if (! aResult.getSortType().isSorted()) {
					aResult = withCheapestIndexOrder(theNode);
				}
			}

			// This runs for every scan that reaches here, whichever branch chose its order.
			setReuseDecisionFunction(aResult);

			return aResult;
		}

		/**
		 * Sets REUSE_IF_SINGLE_CONTEXT only when five things hold: the scan is sorted, its key is
		 * not the context variable, the order reads context first, the context is absent or a
		 * variable, and the active graph is not a single graph. Otherwise the visitor's reuse
		 * function is left as it was.
		 */
		private void setReuseDecisionFunction(ScanNode theScan) {
			SortType aSortType = theScan.getSortType();
			QueryTerm aContext = theScan.getContext();
			int aContextVarName = aContext == null ? -1 : aContext.getName();
			IndexOrder aOrder = theScan.getOrder();
			// The active graph for the scan's scope comes from the cached dataset of the
			// optimization context.
			Set<Resource> aActiveGraph = mOptimizationContext.getCachedActiveGraph().getQueryDataset().getActiveGraph(theScan.getScope());

			if (aSortType.isSorted() &&
			    aSortType.getSingleSortKey() != aContextVarName &&
			    aOrder.isContextFirst() &&
			    (aContext == null || aContext.isVariable()) &&
			    !Contexts.isSingleton(aActiveGraph)) {
				assert mReader.hasSingleContext() || mReader.isEmpty();
				mReuseFunction = ReuseDecisionFunctions.REUSE_IF_SINGLE_CONTEXT;
			}
		}

		/**
		 * Modify the ScanNode to use the cheapest available Index order.
		 */
		private ScanNode withCheapestIndexOrder(ScanNode theScan) {
			// Builds one scan per sort key the current sort type allows and keeps the lowest cost.
			// Because the comparison is strict, ties keep the earlier key, and a NaN cost is never
			// chosen. For keys {s, o} costing 12.0 and 12.0, the scan sorted on s is returned.
			ScanNode aCheapest = null;
			double aMinCost = Double.POSITIVE_INFINITY;

			for (int aSortKey : theScan.getSortType().getSortKeys()) {
				ScanNode aScan = theScan.toBuilder()
				                        .sort(aSortKey)
				                        .build();
				double aCost = aScan.getCost();
				if (aCost < aMinCost) {
					aCheapest = aScan;
					aMinCost = aCost;
				}
			}

			// At least one key with a finite cost is expected; the asserts check this only when
			// assertions are enabled.
			assert aCheapest != null;
			assert aCheapest.getOrder() != null;
			return aCheapest;

		}

		@Override
		protected PlanNode transform(final FilterPlanNode theFilter) {
			// Holds the union of variables assured by every EXISTS subexpression of the
			// constraint; it stays null when there is no EXISTS.
			final Mutable<Set<Integer>> aExistsVars = new MutableObject<>();

			theFilter.getConstraint().accept(new BaseExpressionVisitor() {
				@Override
				public void visit(final Exists theExpr) {
					Set<Integer> aVars = aExistsVars.getValue();
					if (aVars == null) {
						aExistsVars.setValue(Sets.newHashSet(theExpr.getNode().getAssuredVars()));
					}
					else {
						aVars.addAll(theExpr.getNode().getAssuredVars());
					}
				}
			});

			if (aExistsVars.getValue() != null) {
				// With preferences {x, y} and EXISTS variables {y, z}, the child gets a weak
				// preference on {y}. With no preferences at all, it gets a weak preference on {y,
				// z}. If preferences exist but do not overlap, the default transform keeps them.
				Set<Integer> aCombined = Sets.intersection(mPreferredSortKeys.getVarNames(), aExistsVars.getValue());
				if (! aCombined.isEmpty()) {
					return unaryVisit(theFilter, SortKeyPreferences.weak(aCombined));
				}
				else if (mPreferredSortKeys.isEmpty()) {
					return unaryVisit(theFilter, SortKeyPreferences.weak(aExistsVars.getValue()));
				}
			}

			return unaryTransform(theFilter);
		}

		@Override
		protected PlanNode transform(BindPlanNode theNode) {
			// The argument is optimized under the current preferences before the bind's own sort
			// type is chosen.
			PlanNode aArg = transform(theNode.getArg(), this);
			SortType aSortType = null;
			// The intersection is a view that iterates in the order of the preferred set, so the
			// first preferred key the argument is sorted on is taken.
			Set<Integer> aSortKeys = Sets.intersection(mPreferredSortKeys.getVarNames(), aArg.getSortType().getSortKeys());

			if (aSortKeys.isEmpty()) {
				// The arg isn't sorted on a preferred var; prefer a preferred var that is bound to a constant
				for (int aVar : mPreferredSortKeys.getVarNames()) {
					Expression aExpr = theNode.getBindings().get(aVar);
					if (aExpr != null && Expressions.isConstant(aExpr)) {
						aSortType = SortType.by(aVar);
						break;
					}
				}
			}
			else {
				aSortType = SortType.by(aSortKeys.iterator().next());
			}

			// Uses the sort type the bindings keep from the argument, narrowed to its single key.
			if (aSortType == null) {
				// fall back to the sort key the bindings keep from the arg
				aSortType = BindPlanNode.getSortType(theNode.getBindings(), aArg.getSortType());
				aSortType = SortType.by(aSortType.getSingleSortKey());
			}

			return theNode.toBuilder()
			              .arg(aArg)
			              .sortType(aSortType)
			              .build();
		}

		@Override
		protected PlanNode transform(PropertyPathPlanNode theNode) {
			// The candidate keys are the single sort key of the start-node subplan, which is
			// optimized first under the current preferences. Without that subplan, the candidates
			// are whichever of the path start and end are variables.
			ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
			PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();
			PlanNode aStartNodes = null;
			if (aEvalInfo.getPathStartNodes() != null) {
				aStartNodes = TransformingPlanNodeVisitor.transform(aEvalInfo.getPathStartNodes(), this);
				aBuilder.add(aStartNodes.getSortType().getSingleSortKey());
			}
			else {
				if (theNode.getPathStart().isVariable()) {
					aBuilder.add(theNode.getPathStart().getName());
				}
				if (theNode.getPathEnd().isVariable()) {
					aBuilder.add(theNode.getPathEnd().getName());
				}
			}

			ImmutableSet<Integer> aPreferredKeys = aBuilder.build();

			// With a strong preference, the candidates either narrow it (on overlap) or are
			// ignored. With a weak or absent preference and no overlap, the child gets a weak
			// preference on the candidates.
			boolean aIsStrong = mPreferredSortKeys.isStrong();
			Set<Integer> aCombinedPreference = Sets.intersection(mPreferredSortKeys.getVarNames(), aBuilder.build());
			SortKeyPreferences aPreferences;
			if (! aCombinedPreference.isEmpty()) {
				aPreferences = aIsStrong
				               ? SortKeyPreferences.strong(aCombinedPreference)
				               : SortKeyPreferences.weak(aCombinedPreference);
			}
			else if (aIsStrong) {
				aPreferences = mPreferredSortKeys;
			}
			else {
				aPreferences = SortKeyPreferences.weak(aPreferredKeys);
			}

			return pathVisit(theNode, aStartNodes, aPreferences);
		}

		/**
		 * Swaps in the given preferences for the path visit and restores them afterwards. When
		 * start nodes were transformed, it rebuilds the evaluation info around them and keeps the
		 * zero-length-path graph flag.
		 */
		PlanNode pathVisit(PropertyPathPlanNode theNode, PlanNode theStartNodes, SortKeyPreferences thePreferredSortKeys) {
			SortKeyPreferences aOldPreferences = mPreferredSortKeys;
			mPreferredSortKeys = thePreferredSortKeys;

			PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();
			if (theStartNodes != null) {
				aBuilder = aBuilder.evaluationInfo(new PropertyPathEvaluationInfo(theStartNodes,
				                                                                  theNode.getEvaluationInfo()
				                                                                         .useAllGraphsForZeroLengthPaths()));
			}
			pathVisit(theNode, aBuilder);
			mPreferredSortKeys = aOldPreferences;
			return aBuilder.build();
		}
	}
}
