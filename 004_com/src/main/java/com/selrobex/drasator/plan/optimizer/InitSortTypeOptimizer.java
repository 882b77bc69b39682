/*
 * Assigns each scan in a plan its candidate sort types, the cheapest index order for each, an
 * initial sort type and a starting order. Visitor walks the tree with mStrictMultiplicity as a
 * flag scoped to the current subtree: DISTINCT, REDUCED and LIMIT 1 clear it, while GROUP with
 * aggregates and BIND with zero-argument functions set it. When the flag is clear, the candidate
 * orders may include prefix orders. A scan with a constant non-resource subject or context, or one
 * that fails the active-graph check, becomes an empty node and records the reuse decision that
 * getReuseDecisionFunction later returns.
 */
package com.selrobex.drasator.plan.optimizer;

import com.carrotsearch.hppc.IntCollection;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectScatterMap;
import com.carrotsearch.hppc.ObjectContainer;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeBuilder;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.FindResult;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.google.common.collect.Sets;
import com.drasator.stark.Resource;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Initialize {@link ScanNode} by the {@link SortType} values.
 * {@link SortType} is calculated by the current pattern variables and variables knowledge from {@link PlanVarInfo}.
 */
public final class InitSortTypeOptimizer extends VisitingPlanNodeOptimizer {
	@Override
	public String name() {
		return "sort.type.init";
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
		return new Visitor(theContext);
	}

	protected static class Visitor extends OptimizingVisitor {
		private final OptimizationContext mContext;
		/**
		 * Read once from the reader; compared with constant contexts in isOnlyContext and with
		 * ID.NO_CONTEXT for named-scope scans.
		 */
		private final long mSingleContext;
		/**
		 * True outside any DISTINCT, REDUCED or LIMIT 1 scope; read only by getIndexOrders.
		 */
		private boolean mStrictMultiplicity = true;

		public Visitor(OptimizationContext theContext) {
			mContext = theContext;
			mSingleContext = theContext.getReader().getSingleContext();
		}

		private PlanNode setMultiplicity(final UnaryPlanNode theNode, final boolean theValue) {
			// Saves the caller's flag and restores it in finally, so the new value covers only
			// this node's subtree, even if the transform throws.
			boolean aMult = mStrictMultiplicity;
            mStrictMultiplicity = theValue;
            try {
            	return unaryTransform(theNode);
            } finally {
            	mStrictMultiplicity = aMult;
            }
		}

		@Override
		protected PlanNode transform(final DistinctPlanNode theNode) {
			return setMultiplicity(theNode, false);
		}

		@Override
		protected PlanNode transform(final ReducedPlanNode theNode) {
			return setMultiplicity(theNode, false);
		}

		@Override
		protected PlanNode transform(final GroupPlanNode theNode) {
			// We need multiplicity for some aggregations such as GROUP_CONCAT
			if (!theNode.getAggregates().isEmpty()) {
				return setMultiplicity(theNode, true);
			}
			else {
				return super.transform(theNode);
			}
		}

		@Override
		protected PlanNode transform(final SlicePlanNode theNode) {
			// Only a LIMIT 1 with no positive offset relaxes the flag; LIMIT 1 OFFSET 2 keeps the
			// enclosing value.
			if (theNode.getLimit() == 1 && theNode.getOffset() <= 0){
				return setMultiplicity(theNode, false);
			} else {
				return super.transform(theNode);
			}
		}

        @Override
        protected PlanNode transform(final BindPlanNode theNode) {
            // Functions that don't accept arguments, such as random functions, have to be evaluated in every row.
            // This requires evaluating the BIND node before DISTINCT, GROUP, etc.
            if(theNode.getBindings().values().stream().anyMatch(PlanUtil::containsZeroArgFunction)) {
                return setMultiplicity(theNode, true);
            } else {
                return super.transform(theNode);
            }
        }

        @Override
		protected PlanNode transform(final ServicePlanNode theNode) {
			// Service nodes are returned as they are, so scans inside them are not initialized.
			return theNode;
		}

		@Override
		protected PlanNode transform(final FilterPlanNode theNode) {
			FilterPlanNode.FilterPlanNodeBuilder aBuilder = theNode.toBuilder();
			// unaryVisit transforms the argument into the builder first; the EXISTS subplan is
			// then transformed by this same visitor, so it sees the flag value in force at this
			// filter.
			unaryVisit(theNode, aBuilder);

			FindResult<Exists> aFindExists = Expressions.find(aBuilder.getConstraint(),
			                                                  e -> e instanceof Exists);

			if (aFindExists.isFound()) {
				PlanNode aOptimized = TransformingPlanNodeVisitor.transform(aFindExists.get().getNode(), this);
				Exists aNewExists = Expressions.exists(aOptimized);

				// A null parent means the EXISTS is the whole constraint, so it is replaced
				// through the builder; otherwise it is swapped inside its parent expression.
				if (aFindExists.getParent() == null) {
					aBuilder.constraint(aNewExists);
				}
				else {
					aFindExists.getParent().replaceArg(aFindExists.get(), aNewExists);
				}
			}

			return aBuilder.build();
		}

		@Override
		protected PlanNode transform(final ScanNode theNode) {
			ScanNode.ScanNodeBuilder aBuilder = theNode.toBuilder();
			PlanNodeBuilder<?> aTmpBuilder = validateSubjectAndContext(aBuilder);

			// Any builder other than a scan builder is the empty node from a failed check and is
			// returned at once.
			if (!(aTmpBuilder instanceof ScanNode.ScanNodeBuilder)) {
				return aTmpBuilder.build();
			}

			aTmpBuilder = checkContextVarAgainstActiveGraph(aBuilder);

			if (!(aTmpBuilder instanceof ScanNode.ScanNodeBuilder)) {
				return aTmpBuilder.build();
			}

			aBuilder = (ScanNode.ScanNodeBuilder) aTmpBuilder;

			boolean aSingleContext = isOnlyContext(aBuilder);

			// The scoped dataset pairs the active graph's dataset with this scan's scope, so the
			// candidate sort types follow which graphs the scan may read.
			IntObjectMap<IndexOrder> aSortToOrders = getSortTypesToIndexOrdersMap(aBuilder, new ScopedDataset(mContext.getCachedActiveGraph().getQueryDataset(), theNode.getScope()), aSingleContext);

			SortType aInitialSortType = toSortType(aSortToOrders.keys());
			// The starting order is the lowest-arity order among the per-key cheapest ones, not
			// necessarily the cheapest overall.
			IndexOrder aOrder = getMinimalOrder(aSortToOrders.values());

			assert aOrder != null;

			return aBuilder
					.order(aOrder)
					.sortTypes(aSortToOrders)
					.sortType(aInitialSortType)
					.build();
		}

		private IndexOrder getMinimalOrder(ObjectContainer<IndexOrder> theValues) {
			// With no sort candidates the scan falls back to SPOC if the index has it, otherwise
			// SPO.
			if (theValues.isEmpty()) {
				return mContext.getReader().getOrders().contains(IndexOrder.SPOC) ? IndexOrder.SPOC : IndexOrder.SPO;
			}

			IndexOrder aMinOrder = null;

			for (final Iterator iterator = theValues.iterator(); iterator.hasNext(); ) {
				ObjectCursor<IndexOrder> aCursor = (ObjectCursor<IndexOrder>) iterator.next();
                 // Strict greater-than keeps the first order met among equal arities; for arities
                 // 3, 2, 2 the first arity-2 order wins.
                 aMinOrder = (aMinOrder == null || aMinOrder.getArity() > aCursor.value.getArity()) ? aCursor.value : aMinOrder;
			}

			return aMinOrder;
		}

		private SortType toSortType(IntCollection theKeys) {
			// No candidate keys give UNSORTED, one key gives a single-key sort, and several give a
			// sort over all of them.
			if (theKeys.size() == 0) {
				return SortType.UNSORTED;
			}
			else if (theKeys.size() == 1) {
				return SortType.by(theKeys.iterator().next().value);
			}
			else {
				return SortType.by(theKeys.toArray());
			}
		}

		private PlanNodeBuilder<?> validateSubjectAndContext(ScanNode.ScanNodeBuilder theBuilder) {
			QueryTerm aSubject = theBuilder.getSubject();
			QueryTerm aContext = theBuilder.getContext();

			// A constant subject or context that is not a resource, such as a literal, turns the
			// scan into an empty node that is never reused.
			if ((aSubject.isConstant() && !(aSubject.getValue().value() instanceof Resource))
			    || (aContext != null && aContext.isConstant() && !(aContext.getValue().value() instanceof Resource))) {
				mReuseFunction = ReuseDecisionFunctions.NEVER_REUSE;
				return PlanNodes.empty().toBuilder();
			}

			return theBuilder;
		}

		private PlanNodeBuilder checkContextVarAgainstActiveGraph(final ScanNode.ScanNodeBuilder theBuilder) {
			QueryDataset aQueryDataset = mContext.getCachedActiveGraph().getQueryDataset();
			// The scan survives when the active graph is not empty for its scope and context, and
			// the context is absent, a variable, or a constant the dataset holds in that scope.
			// Anything else becomes an empty node that is never reused.
			if (!mContext.getCachedActiveGraph().isEmpty(theBuilder.getScope(), theBuilder.getContext(), mContext.getReader().getMappings())
					&& (theBuilder.getContext() == null || !theBuilder.getContext().isConstant() || aQueryDataset.contains((Resource) theBuilder.getContext().getValue().value(), theBuilder.getScope()))) {

				// In the named scope, when the reader has no single context and the dataset does
				// not name the default graph, the scan also becomes empty, with
				// REUSE_IF_NO_CONTEXTS as the reuse decision.
				if (theBuilder.getScope() == QueryDataset.Scope.Named && mSingleContext == ID.NO_CONTEXT && !aQueryDataset.containsNamedGraph(Contexts.DEFAULT)) {
					mReuseFunction = ReuseDecisionFunctions.REUSE_IF_NO_CONTEXTS;
					return PlanNodes.empty().toBuilder();
				}

				return theBuilder;
			}
			else {
				mReuseFunction = ReuseDecisionFunctions.NEVER_REUSE;
				return PlanNodes.empty().toBuilder();
			}
		}

		private IntObjectMap<IndexOrder> getSortTypesToIndexOrdersMap(ScanNode.ScanNodeBuilder theBuilder, ScopedDataset theScopedDataset, boolean theSingleContext) {
			IntObjectMap<List<IndexOrder>> aSortToOrders =
					PlanUtil.getPossibleSortType(getIndexOrders(), theBuilder.getSubject(), theBuilder.getPredicate(), theBuilder.getObject(), theBuilder.getContext(),
					                             theScopedDataset,
					                             theSingleContext, mContext.getPlanVarInfo());

			// Each candidate sort key keeps only the cheapest of its possible orders.
			IntObjectMap<IndexOrder> aSortToOrder = new IntObjectScatterMap<>(2);

			for (final Iterator iterator = aSortToOrders.iterator(); iterator.hasNext(); ) {
				IntObjectCursor<List<IndexOrder>> aCursor = (IntObjectCursor<List<IndexOrder>>) iterator.next();
				aSortToOrder.put(aCursor.key, getCheapestOrder(theBuilder, aCursor.value));
			}

			return aSortToOrder;
		}

		private IndexOrder getCheapestOrder(ScanNode.ScanNodeBuilder theBuilder, List<IndexOrder> theOrders) {
			IndexOrder aCheapest = null;
			double aMinCost = Double.POSITIVE_INFINITY;
			// Indexed by arity, so every arity must be below four; a slot holds the cardinality
			// from the first order costed at that arity.
			Cardinality[] aCardinalities = new Cardinality[4];

			Costs aCoster = mContext.getCosts();

			for (IndexOrder aOrder : theOrders) {
				Cardinality aCardinality = aCardinalities[aOrder.getArity()];

				ScanNode aScan = theBuilder.order(aOrder).build();

				// The first order of an arity is costed with costOfAll; later orders of the same
				// arity, with a cardinality already recorded, use costOf.
				aScan = aCardinality == null ? aCoster.costOfAll(aScan) : aCoster.costOf(aScan);

				double aCost = aScan.getCost();
				// The shared builder keeps the order and cost of the last order tried;
				// transform(ScanNode) sets the order again afterwards, but this cost stays.
				theBuilder.cost(aCost);
				aCardinalities[aOrder.getArity()] = aScan.getCardinality();

				// The infinity check lets the first order be chosen even when its cost is
				// infinite, so a non-empty list yields an order; ties keep the earlier one.
				if (aCost < aMinCost || aMinCost == Double.POSITIVE_INFINITY) {
					aCheapest = aOrder;
					aMinCost = aCost;
				}
			}

			return aCheapest;
		}

		boolean isOnlyContext(ScanNode.ScanNodeBuilder theBuilder) {
			// True only for a constant context whose index is not a wildcard and equals the
			// reader's single context; a variable or absent context maps to -1 first.
			long aContext = theBuilder.getContext() != null && theBuilder.getContext().isConstant() ? theBuilder.getContext().getIndex() : -1;

			return !ID.isWildcard(aContext) && mSingleContext == aContext;
		}

		@Override
		protected ReuseDecisionFunction getReuseDecisionFunction() {
			return mReuseFunction;
		}

		private Iterable<IndexOrder> getIndexOrders() {
			IndexReader aReader = mContext.getReader();
			// The reader's orders are used unchanged when it already has a P or PC order or when
			// multiplicity must be kept.
			if (aReader.getOrders().contains(IndexOrder.P) || aReader.getOrders().contains(IndexOrder.PC) || mStrictMultiplicity) {
				return aReader.getOrders();
			}

			Set<IndexOrder> aOrders = Sets.newEnumSet(aReader.getOrders(), IndexOrder.class);
			boolean aSingleGraph = aReader.hasSingleContext();

			aReader.getOrders()
			       .stream()
			       .filter(IndexOrder::isTernary)
			       .forEach(theOrder -> {
				       IndexOrder aBinary = IndexOrders.getBinaryPrefix(theOrder);
				       IndexOrder aUnary = IndexOrders.getUnaryPrefix(theOrder);
				       // Each ternary order adds its binary and unary prefixes; for an order
				       // without the context first on a single-graph reader, the prefixes are made
				       // context-first and then context-flipped before being added.
				       if (theOrder.isContextFirst() || !aSingleGraph) {
					       aOrders.add(aBinary);
					       aOrders.add(aUnary);
				       }
				       else {
					       aOrders.add(IndexOrders.makeContextFirst(aBinary).flipContext());
					       aOrders.add(IndexOrders.makeContextFirst(aUnary).flipContext());
				       }
			       });

			// C is added whenever the relaxed set is built.
			aOrders.add(IndexOrder.C);

			return aOrders;
		}
	}

}
