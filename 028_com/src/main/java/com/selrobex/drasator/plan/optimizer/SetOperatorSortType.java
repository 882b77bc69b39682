/*
 * Chooses sort types for scans and for the operators above them, steered by sort key preferences
 * that the visitor passes down to each child. The Visitor turns a parent's needs into strong or
 * weak preferences for a child through withPreferences, unaryVisit and combinePreferences. At each
 * scan it picks a sort key that matches a preference, or else the cheapest of the scan's
 * compatible keys. Scans over an active graph with a wildcard context may also get a reuse
 * decision function. Path nodes get a strong preference on their start variable, and property
 * paths are reversed when only their end variable is preferred.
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
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.drasator.stark.Resource;

import java.util.Set;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Set the optimal sort type.
 *
 */
public final class SetOperatorSortType extends VisitingPlanNodeOptimizer {

	/**
	 * Preferences applied at the root of the visit; the no-argument constructor uses none, so
	 * scans then take their cheapest order.
	 */
	private final SortKeyPreferences mPreferredSortKeys;

	SetOperatorSortType() {
		this(SortKeyPreferences.noPreferences());
	}

	SetOperatorSortType(final SortKeyPreferences thePreferredSortKeys) {
		mPreferredSortKeys = thePreferredSortKeys;
	}

	@Override
	public String name() {
		return "sort.type.set";
	}

	/**
	 * If the {@code theNode} is compatible with one of the keys in {@code thePreferredSortKeys} return the sort type by that key,
	 * preferring keys other than the context variable, otherwise return {@link SortType#UNSORTED}
	 */
	static SortType getPreferredSortType(final ScanNode theNode, final SortKeyPreferences thePreferredSortKeys) {

		if (thePreferredSortKeys.isEmpty()) {
			return SortType.UNSORTED;
		}

		int aContextVarName = theNode.getContext() == null
		                      ? -1
		                      : theNode.getContext().getName();
		// A compatible key equal to the context variable is held in aReservedSortType and used
		// only if no other preferred key fits. Example: with keys g then x, g being the context
		// and both compatible, g is reserved and the loop stops at x, returning a sort by x; if
		// only g fits, the sort by g is returned.
		SortType aSortType = SortType.UNSORTED;
		SortType aReservedSortType = SortType.UNSORTED;
		for (int aPreferredKey : thePreferredSortKeys.getVarNames()) {
			aSortType = selectSortKey(theNode, aPreferredKey);
			if (!aSortType.isSorted()) {
				continue;
			}
			if (aSortType.getSingleSortKey() != aContextVarName) {
				break;
			}
			else {
				aReservedSortType = aSortType;
				aSortType = SortType.UNSORTED;
			}
		}
		if (!aSortType.isSorted() && aReservedSortType.isSorted()) {
			aSortType = aReservedSortType;
		}
		return aSortType;
	}

	/**
	 * A scan can take a preferred key only when its current sort type is compatible with it; the
	 * result is sorted by that one key.
	 */
	private static SortType selectSortKey(ScanNode theNode, int thePreferredKey) {
		return theNode.getSortType().isCompatible(thePreferredKey)
		       ? SortType.by(thePreferredKey)
		       : SortType.UNSORTED;
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new Visitor(theContext, mPreferredSortKeys);
	}

	private static class Visitor extends SortKeyVisitor {

		final PlanVarInfo mPlanVarInfo;

		protected final IndexReader mReader;

		private final OptimizationContext mOptimizationContext;

		Visitor(final OptimizationContext theContext, final SortKeyPreferences theSortKeyPreferences) {
			super(theSortKeyPreferences);
			mPlanVarInfo = theContext.getPlanVarInfo();
			mReader = theContext.getReader();
			mOptimizationContext = theContext;
		}

		/**
		 * Service nodes are returned unchanged and their contents are not visited.
		 */
		@Override
		protected PlanNode transform(ServicePlanNode theNode) {
			return theNode;
		}

		@Override
		protected PlanNode transform(final PathPlanNode theNode) {
			// Pattern terminals get a weak preference on their own variable, while the path itself
			// gets a strong preference on the start variable.
			PathTerminal aStart = optimizeTerminalPattern(theNode.getPathStart());
			PathTerminal aEnd = optimizeTerminalPattern(theNode.getPathEnd());
			PlanNode aPath = withPreferences(theNode.getPath(), SortKeyPreferences.strong(theNode.getPathStart().getVariable()));

			// When nothing changed by identity the default handling is used instead of building a
			// new node.
			if (aStart == theNode.getPathStart() && aEnd == theNode.getPathEnd() && aPath == theNode.getPath()) {
				return super.transform(theNode);
			}

			return theNode.toBuilder().path(aPath).pathStart(aStart).pathEnd(aEnd).build();
		}

		private PathTerminal optimizeTerminalPattern(PathTerminal theTerminal) {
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
					                               withPreferences(theTerminal.getPattern(), SortKeyPreferences.weak(theTerminal.getVariable())));
				}
			});
		}

		@Override
		protected PlanNode transform(ScanNode theNode) {
			// In the simple plan profile, a scan that qualifies for export order is read unsorted
			// in SPO order when the index has that order, skipping all preference handling and the
			// reuse decision.
			if (mOptimizationContext.getPlanProfile() == PlanProfile.SIMPLE
			    && PlanUtil.useExportOrder(theNode.getSubject(), theNode.getPredicate(), theNode.getObject(), theNode.getContext(), mPlanVarInfo)
			    && mReader.getOrders().contains(IndexOrder.SPO)) {
				return theNode.toBuilder().order(IndexOrder.SPO).sortType(SortType.UNSORTED).build();
			}

			// If the scan's current order cannot serve its subject, predicate and object, sort
			// types are initialised again first; that step may return another kind of node, which
			// is returned as is.
			if (!PlanUtil.isValidFor(theNode.getOrder(), theNode.getSubject(), theNode.getPredicate(), theNode.getObject())) {
				final PlanNode aInitd = new InitSortTypeOptimizer().optimizeNode(theNode, mOptimizationContext);

				if (!(aInitd instanceof ScanNode)) {
					return aInitd;
				}
				theNode = (ScanNode) aInitd;
			}

			ScanNode aResult;
			// A preference that matches no compatible key yields UNSORTED and also falls back to
			// the cheapest order, so an unmatched preference is treated like having none.
			if (mPreferredSortKeys.isEmpty()) {
				//no preferences, can just recalculate cost and return
				aResult = withCheapestIndexOrder(theNode);
			} else {
				SortType aSortType = getPreferredSortType(theNode, mPreferredSortKeys);
				aResult = theNode.toBuilder().sortType(aSortType).build();
				if (!aResult.getSortType().isSorted()) {
					//didn't satisfy preferences, recalculate
					aResult = withCheapestIndexOrder(theNode);
				}
			}
			setReuseDecisionFunction(aResult);
			return aResult;
		}

		/**
		 * Sets mReuseFunction only when the context is absent or a variable, the active graph for
		 * the scan's scope includes a wildcard, and either the order puts the context last but the
		 * index lacks that order, or the scan is sorted by a non-context key in a context-first
		 * order; otherwise the field is left as it was.
		 */
		private void setReuseDecisionFunction(ScanNode theScan) {
			SortType aSortType = theScan.getSortType();
			QueryTerm aContext = theScan.getContext();
			int aContextVarName = aContext == null ? -1 : aContext.getName();
			IndexOrder aOrder = theScan.getOrder();
			Set<Resource> aActiveGraph = mOptimizationContext.getCachedActiveGraph().getQueryDataset().getActiveGraph(theScan.getScope());
			if ((aContext == null || aContext.isVariable())
					&& Iterables.any(aActiveGraph, resource -> Contexts.isWildcard(resource))
					&& ((aOrder.isContextLast() && !mReader.getOrders().contains(aOrder))
						|| (aSortType.isSorted()
							&& (aSortType.getSingleSortKey() != aContextVarName)
							&& aOrder.isContextFirst()))) {

				// wildcard scan: reuse results only when there is a single context
				assert mReader.hasSingleContext() || mReader.isEmpty();
				mReuseFunction = ReuseDecisionFunctions.REUSE_IF_SINGLE_CONTEXT;

			}
		}

		/**
		 * Builds the scan once per key of its current sort type and keeps the lowest cost, the
		 * first one winning ties. Example: keys s and o costing 10 and 7 give the scan sorted by
		 * o. A sort type with no keys, or with only infinite costs, leaves aCheapest null, which
		 * the assertion catches.
		 */
		private ScanNode withCheapestIndexOrder(final ScanNode theScan) {
			ScanNode aCheapest = null;
			double aMinCost = Double.POSITIVE_INFINITY;
			for (int aSortKey : theScan.getSortType().getSortKeys()) {
				ScanNode aScan = theScan.toBuilder().sort(aSortKey).build();
				final double aCost = aScan.getCost();
				if (aCost < aMinCost) {
					aCheapest = aScan;
					aMinCost = aCost;
				}
			}
			assert aCheapest != null;
			assert aCheapest.getOrder() != null;
			return aCheapest;
		}

		@Override
		protected PlanNode transform(FilterPlanNode theFilter) {
			// Collects the union of assured variables of every Exists expression in the
			// constraint; the value stays null when there is none.
			final Mutable<Set<Integer>> aExistsVars = new MutableObject<>();
			theFilter.getConstraint().accept(new BaseExpressionVisitor() {
				@Override
				public void visit(final Exists theExpr) {
					Set<Integer> aVars = aExistsVars.getValue();
					if (aVars == null) {
						aExistsVars.setValue(Sets.newHashSet(theExpr.getNode().getAssuredVars()));
					} else {
						aVars.addAll(theExpr.getNode().getAssuredVars());
					}
				}
			});
			if (aExistsVars.getValue() != null) {
				// Example: preferred {x, y} and Exists vars {y, z} give a weak preference on {y}
				// for the argument. With no preferences at all, the Exists vars themselves become
				// a weak preference; with preferences disjoint from them, the argument is
				// transformed normally.
				Set<Integer> aCombined = Sets.intersection(mPreferredSortKeys.getVarNames(), aExistsVars.getValue());
				if (!aCombined.isEmpty()) {
					return unaryVisit(theFilter, SortKeyPreferences.weak(aCombined));
				}
				else if (mPreferredSortKeys.isEmpty()) {
					return unaryVisit(theFilter, SortKeyPreferences.weak(aExistsVars.getValue()));
				}
			}
			return unaryTransform(theFilter);
		}

		@Override
		protected PlanNode transform(final BindPlanNode theNode) {
			// The argument is transformed under this visitor's current preferences before the
			// bind's valid sort type is derived from it.
			PlanNode aArg = transform(theNode.getArg(), this);
			SortType aValidSortType = BindPlanNode.getSortType(theNode.getBindings(), aArg.getSortType());
			Set<Integer> aSortKeys = Sets.intersection(mPreferredSortKeys.getVarNames(), aValidSortType.getSortKeys());
			SortType aSortType;
			// When several preferred keys are valid, the key taken is whichever the intersection's
			// iterator yields first.
			if (!aSortKeys.isEmpty()) {
				aSortType = SortType.by(aSortKeys.iterator().next());
			} else {
				aSortType = SortType.by(aValidSortType.getSingleSortKey());
			}
			return theNode.toBuilder().arg(aArg).sortType(aSortType).build();
		}

		@Override
		protected PlanNode transform(final PropertyPathPlanNode theNode) {
			PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();
			final QueryTerm aStart = theNode.getPathStart();
			final QueryTerm aEnd = theNode.getPathEnd();
			PlanNode aPathExpr;
			SortKeyPreferences aPreferences;

			if (aEvalInfo.getPathStartNodes() != null) {
				//don't sort the path expression if we have the start nodes, we will sort these
				aPreferences = combinePreferences(SortType.by(aStart.getName()));
				PlanNode aStartNodes = withPreferences(aEvalInfo.getPathStartNodes(), aPreferences);
				return theNode.toBuilder().evaluationInfo(theNode.getEvaluationInfo().toBuilder()
						                                                     .startPattern(aStartNodes)
						                                                     .build())
				              //visit the path with no preferences
				              .path(withPreferences(theNode.getPath(), SortKeyPreferences.noPreferences()))
				              .build();
			}
			//reverse the evaluation direction when only the end variable is preferred
			aPreferences = combinePreferences(theNode.getSortType());
			aPathExpr = withPreferences(theNode.getPath(), aPreferences);

			PropertyPathEvaluationInfo.Builder aEvalInfoBuilder = aEvalInfo.toBuilder();
			// The direction changes only while the evaluation info is not fixed, and the result is
			// then marked fixed, so a later pass over this node keeps the chosen direction.
			// Example: preferences on the end variable alone flip isReversed from false to true.
			if (!aEvalInfo.isFixed()) {
				if (aPreferences.getVarNames().contains(aEnd.getName()) && !aPreferences.getVarNames().contains(aStart.getName())) {
					aEvalInfoBuilder = aEvalInfoBuilder.reversed(!aEvalInfo.isReversed());
				}
			}
			PropertyPathPlanNode aResult = theNode.toBuilder()
			                                      .path(aPathExpr)
			                                      .evaluationInfo(aEvalInfoBuilder.fixed(true).build())
			                                      .build();
			assert aResult.getSortType().isFixed();
			return aResult;
		}

		/**
		 * Narrows the current preferences to keys of theSortType, keeping their strength; if none
		 * match, strong preferences pass on unchanged, a simple sorted theSortType becomes a weak
		 * preference, and anything else gives no preferences. Example: weak {x} against simple
		 * sorted keys {s, e} gives weak {s, e}.
		 */
		private SortKeyPreferences combinePreferences(SortType theSortType) {
			Set<Integer> aCombinedPreference = Sets.intersection(mPreferredSortKeys.getVarNames(), theSortType.getSortKeys());
			SortKeyPreferences aPreferences = SortKeyPreferences.noPreferences();
			if (!aCombinedPreference.isEmpty()) {
				aPreferences = mPreferredSortKeys.isStrong()
				               ? SortKeyPreferences.strong(aCombinedPreference)
				               : SortKeyPreferences.weak(aCombinedPreference);
			} else if (mPreferredSortKeys.isStrong()) {
				aPreferences = mPreferredSortKeys;
			} else if (theSortType.isSimpleSorted()) {
				aPreferences = SortKeyPreferences.weak(theSortType.getSortKeys());
			}
			return aPreferences;
		}
	}
}
