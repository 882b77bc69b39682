/*
 * Chooses the index order, the possible sort keys and the initial sort type for every scan in a
 * plan. For each scan, the visitor first turns scans that can never match into empty nodes and
 * records the reuse decision it later reports. It then asks PlanUtil which sort keys each
 * available index order yields, costs the candidate orders per key, and keeps the cheapest order
 * for each key. Keys costing more than the cheapest key with sorting are dropped, and the
 * lowest-arity surviving order is set on the scan. Property paths are transformed with their start
 * and end variables temporarily marked as used, and service nodes are left alone.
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
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeBuilder;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.drasator.stark.Resource;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class InitSortTypeOptimizer extends VisitingPlanNodeOptimizer {

    public static final String NAME = "sort.type.init";

    @Override
    public String name() {
        return NAME;
    }

    /**
     * A new Visitor per call keeps its var info, single-context value and reuse decision within
     * one optimization pass.
     */
    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    /**
     * Assigns index orders and initial sort types to scans.
     */
    protected static class Visitor extends MultiplicityAwareOptimizer {

        /**
         * Binary prefixes listed here are skipped when getIndexOrders synthesizes orders; unary
         * prefixes and the reader's own orders are unaffected.
         */
        private static final EnumSet<IndexOrder> INDEXES_TO_IGNORE = EnumSet.of(IndexOrder.OS,
                IndexOrder.SO, IndexOrder.SOC, IndexOrder.OS_NOC);

        private final OptimizationContext mContext;
        /**
         * This is read once from the reader when the visitor is constructed. isOnlyContext
         * compares constant contexts with it, and the named-scope check in
         * checkContextVarAgainstActiveGraph compares it with -1.
         */
        private final long mSingleContext;
        /**
         * This field is not final because transform(PropertyPathPlanNode) swaps in a copy with the
         * path ends marked as used and restores it afterwards. getSortTypesToIndexOrdersMap passes
         * the current value to PlanUtil.
         */
        private PlanVarInfo mVarInfo;

        public Visitor(final OptimizationContext theContext) {
            super(Flag.OPTIMIZE_EXISTS);
            mContext = theContext;
            mVarInfo = theContext.getPlanVarInfo();
            mSingleContext = theContext.getReader().getSingleContext();
        }

        @Override
        protected PlanNode transform(ServicePlanNode theNode) {
            // Service nodes are returned untouched, so scans inside them get no order or sort type
            // here.
            return theNode;
        }

        @Override
        protected PlanNode transform(PropertyPathPlanNode theNode) {
            PlanVarInfo aVarInfo = mVarInfo; // remember the current var info

            // While the inner plans are transformed, the path's start and end variables count as
            // used, and PlanUtil sees them that way when choosing sort keys. The finally block
            // restores the outer info even if the transform throws.
            mVarInfo = markStartEndAsUsedVars(mVarInfo, theNode);

            try {
                PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();
                PlanNode aStartNodes = theNode.getEvaluationInfo().getPathStartNodes();
                // Start nodes are optional; when present, they are transformed by the same visitor
                // under the same marked var info as the path.
                if (aStartNodes != null) {
                    aBuilder.evaluationInfo(theNode.getEvaluationInfo().toBuilder()
                                            .startPattern(TransformingPlanNodeVisitor.transform(aStartNodes, this))
                                            .build());
                }
                return aBuilder.path(TransformingPlanNodeVisitor.transform(theNode.getPath(), this))
                               .build();
            }
            finally {
                mVarInfo = aVarInfo; // restore the previous var info
            }
        }

        /**
         * Returns the given instance unchanged when both ends are constants or already used, so no
         * copy is made. Otherwise a copy marks only the variable ends that were unused. Example:
         * with start ?x unused and a constant end, the copy marks just ?x.
         */
        private PlanVarInfo markStartEndAsUsedVars(PlanVarInfo varInfo, PropertyPathPlanNode node) {
            QueryTerm start = node.getPathStart();
            QueryTerm end = node.getPathEnd();

            boolean isStartUsed = start.isConstant() || varInfo.isUsed(start.getName());
            boolean isEndUsed = end.isConstant() || varInfo.isUsed(end.getName());

            if (isStartUsed && isEndUsed) {
                return varInfo;
            }

            PlanVarInfo.Builder builder = varInfo.toBuilder();
            if (!isStartUsed) {
                builder.markAsUsed(start.getName());
            }

            if (!isEndUsed) {
                builder.markAsUsed(end.getName());
            }

            return builder.build();
        }

        @Override
        protected PlanNode transform(ScanNode theNode) {
            // Each check returns either this same scan builder or the builder of an empty node,
            // and an instanceof test tells which. An empty result is built and returned at once.
            ScanNode.ScanNodeBuilder aBuilder = theNode.toBuilder();

            PlanNodeBuilder<?> aTmpBuilder = validateSubjectAndContext(aBuilder);
            //if validation failed return right now
            if (!(aTmpBuilder instanceof ScanNode.ScanNodeBuilder)) {
                return aTmpBuilder.build();
            }
            // This check runs after validation, which ensures that a constant context is a
            // Resource before the cast inside this method.
            aTmpBuilder = checkContextVarAgainstActiveGraph(aBuilder);
            if (!(aTmpBuilder instanceof ScanNode.ScanNodeBuilder)) {
                return aTmpBuilder.build();
            }
            aBuilder = (ScanNode.ScanNodeBuilder)aTmpBuilder;

            // This is true only for a constant context equal to the database's single context, and
            // it also switches off the cost pruning in getSortTypesToIndexOrdersMap.
            boolean aSingleContext = isOnlyContext(aBuilder);

            final IntObjectMap<IndexOrder> aSortToOrders = getSortTypesToIndexOrdersMap(aBuilder,
                                                                                        new ScopedDataset(mContext.getCachedActiveGraph()
                                                                                                                  .getQueryDataset(),
                                                                                                          theNode.getScope()),
                                                                                        aSingleContext);
            // The keys left after pruning form the initial sort type, and the whole key-to-order
            // map is stored as the scan's sort types.
            final SortType aInitialSortType = toSortType(aSortToOrders.keys());

            // Use lowest arity
            IndexOrder aOrder = getMinimalOrder(aSortToOrders.values());

            // getMinimalOrder falls back to SPOC or SPO when the map is empty, so this holds
            // unless the map stores a null order.
            assert aOrder != null;

            // The builder went through costing, which set candidate orders and a cost on it, so
            // the chosen order is set again here before building.
            return aBuilder.order(aOrder)
                           .sortTypes(aSortToOrders)
                           .sortType(aInitialSortType)
                           .build();
        }

        /**
         * An empty map gives SPOC when the reader has it, and SPO otherwise. The strict comparison
         * keeps the earlier order when arities are equal, in the map's iteration order. For
         * example, given arities 3 and 2, the arity-2 order wins.
         */
        private IndexOrder getMinimalOrder(final ObjectContainer<IndexOrder> theValues) {
            if (theValues.isEmpty()) {
                return mContext.getReader().getOrders().contains(IndexOrder.SPOC) ? IndexOrder.SPOC : IndexOrder.SPO;
            }

            // Get the lowest arity order; the first one wins when the arity is the same.

            IndexOrder aMinOrder = null;
            for (final ObjectCursor<IndexOrder> aCursor : theValues) {
                aMinOrder = aMinOrder == null || aMinOrder.getArity() > aCursor.value.getArity()
                            ? aCursor.value
                            : aMinOrder;
            }

            return aMinOrder;
        }

        /**
         * No keys means the scan is unsorted, one key uses the single-key form, and several keys
         * are passed as an array in the map's key order.
         */
        private SortType toSortType(final IntCollection theKeys) {
            if (theKeys.size() == 0) {
                return SortType.UNSORTED;
            }

            if (theKeys.size() == 1) {
                return SortType.by(theKeys.iterator().next().value);
            }

           return SortType.by(theKeys.toArray());
        }

        /**
         * In RDF, a constant subject or context that is not a Resource, such as a literal, cannot
         * match. The scan therefore becomes empty, and its result is marked never to be reused.
         */
        private PlanNodeBuilder<?> validateSubjectAndContext(ScanNode.ScanNodeBuilder theBuilder) {
            QueryTerm aSubject = theBuilder.getSubject();
            QueryTerm aContext = theBuilder.getContext();
            if ((aSubject.isConstant() && !(aSubject.getValue().value() instanceof Resource))
                || (aContext != null && aContext.isConstant() && !(aContext.getValue().value() instanceof Resource))) {
                mReuseFunction = ReuseDecisionFunctions.NEVER_REUSE;
                return createEmpty().toBuilder();
            }
            return theBuilder;
        }

        /**
         * Three cases empty the scan. First, the active graph is empty for the scan's scope and
         * context. Second, a constant context lies outside the query dataset for that scope.
         * Third, the scan is in named scope while the reader's single context is -1 and the
         * dataset does not name the default graph. Only the third case sets REUSE_IF_NO_CONTEXTS
         * instead of NEVER_REUSE.
         */
        private PlanNodeBuilder checkContextVarAgainstActiveGraph(ScanNode.ScanNodeBuilder theBuilder) {
            QueryDataset aQueryDataset = mContext.getCachedActiveGraph().getQueryDataset();

            //check if active graph is empty
            if (mContext.getCachedActiveGraph().isEmpty(theBuilder.getScope(), theBuilder.getContext(),
                                                        mContext.getReader().getMappings())) {
                mReuseFunction = ReuseDecisionFunctions.NEVER_REUSE;
                return createEmpty().toBuilder();
            }

            //check if the active graph contains the context if constant
            if (theBuilder.getContext() != null && theBuilder.getContext().isConstant()
                && !aQueryDataset.contains((Resource)theBuilder.getContext().getValue().value(), theBuilder.getScope())) {
                mReuseFunction = ReuseDecisionFunctions.NEVER_REUSE;
                return createEmpty().toBuilder();
            }

            //check if the active graph contains the default graph as a named graph for named scope scans
            if (theBuilder.getScope() == QueryDataset.Scope.Named
                && mSingleContext == -1
                && !aQueryDataset.containsNamedGraph(Contexts.DEFAULT)) {
                mReuseFunction = ReuseDecisionFunctions.REUSE_IF_NO_CONTEXTS;
                return createEmpty().toBuilder();
            }

            return theBuilder;
        }

        /**
         * PlanUtil maps each reachable sort key to the index orders that produce it, and each key
         * keeps only its cheapest order. Costs are collected and pruning is applied only when
         * there is more than one key and the context is not the single one.
         */
        private IntObjectMap<IndexOrder> getSortTypesToIndexOrdersMap(final ScanNode.ScanNodeBuilder theBuilder,
                                                                      ScopedDataset theScopedDataset, boolean theSingleContext) {
            final IntObjectMap<List<IndexOrder>> aSortToOrders = PlanUtil.getPossibleSortType(getIndexOrders(),
                                                                                     theBuilder.getSubject(),
                                                                                     theBuilder.getPredicate(),
                                                                                     theBuilder.getObject(),
                                                                                     theBuilder.getContext(),
                                                                                     theScopedDataset,
                                                                                     theSingleContext,
                                                                                     mVarInfo);

            final IntObjectMap<IndexOrder> aSortToOrder = new IntObjectScatterMap<IndexOrder>(2);

            IndexOrderCost aCheapest = null;
            final List<IndexOrderCost> aOrderCosts = aSortToOrders.size() > 1 && !theSingleContext
                                                     ? Lists.newArrayListWithCapacity(aSortToOrder.size())
                                                     : null;

            for (IntObjectCursor<List<IndexOrder>> aCursor : aSortToOrders) {
                // Costing uses and changes the shared scan builder; getCheapestOrder also sets
                // order and cost on it.
                IndexOrderCost aOrderCost = getCheapestOrder(theBuilder, aCursor.value);
                aSortToOrder.put(aCursor.key, aOrderCost.order);

                if (aOrderCosts != null) {
                    // The key is stored only on this path, so sortKey stays -1 when no pruning
                    // takes place.
                    aOrderCost.sortKey = aCursor.key;
                    aOrderCosts.add(aOrderCost);
                    if (aCheapest == null || aOrderCost.cost < aCheapest.cost) {
                        aCheapest = aOrderCost;
                    }
                }
            }

            final IndexOrderCost aCheapestOrder = aCheapest;

            // When there are multiple possible sort keys and the scan is not confined to a single context, we
            // discard any sort keys that have a cost greater than the cheapest (potentially including sort costs) +
            // the (cheapest) cost of scan itself.

            // This leaves the cheapest key in place, as well as any other possible orders that don't come with
            // additional costs.

            if (aOrderCosts != null) {
                // The threshold is the cheapest key's cost with sorting added. Example: if the
                // cheapest key costs 10 and costWithSort gives 15, a key costing 12 is kept and a
                // key costing 20 is removed.
                final double aCheapestWithSort = Costs.costWithSort(theBuilder
                                                                            .cardinality(aCheapestOrder.cardinality)
                                                                            .cost(aCheapestOrder.cost)
                                                                            .build());

                // The cheapest key is excluded by its key, so at least one key always survives
                // pruning.
                aOrderCosts.forEach(oc -> {if (oc.sortKey != aCheapestOrder.sortKey && oc.cost > aCheapestWithSort) {
                                          aSortToOrder.remove(oc.sortKey);
                                      }}
                );
            }

            return aSortToOrder;
        }

        /**
         * Costs each candidate order for one sort key on the shared builder and returns the
         * lowest. Cardinalities are cached by arity: the first order of each arity is costed with
         * UNKNOWN cardinality, and later orders of that arity reuse the cardinality the coster
         * left on the earlier scan. Arity must lie between 0 and 3 to index the array.
         */
        private IndexOrderCost getCheapestOrder(final ScanNode.ScanNodeBuilder theBuilder,
                                                                final List<IndexOrder> theOrders)
        {
            IndexOrderCost aCheapest = new IndexOrderCost(null, Cardinality.UNKNOWN, Double.POSITIVE_INFINITY);

            Cardinality[] aCardinalities = new Cardinality[] {Cardinality.UNKNOWN, Cardinality.UNKNOWN,
                                                              Cardinality.UNKNOWN, Cardinality.UNKNOWN};
            final Costs aCoster = mContext.getCosts();

            for(IndexOrder aOrder : theOrders) {
                final Cardinality aCardinality = aCardinalities[aOrder.getArity()];
                final ScanNode aScan = theBuilder.order(aOrder).build();
                aCoster.costOf(aScan.setCardinality(aCardinality));
                double aCost = aScan.getCost();

                // Break ties against context first orders
                if (theOrders.size() > 1 && aOrder.isContextFirst()) {
                    aCost += 0.1;
                }

                // Store the cost on the builder
                theBuilder.cost(aCost);

                aCardinalities[aOrder.getArity()] = aScan.getCardinality();
                // The strict comparison keeps the earlier order when costs are equal, and the null
                // check makes the first candidate win even if its cost is infinite.
                if (aCheapest.order == null || aCost < aCheapest.cost) {
                    aCheapest.order = aOrder;
                    aCheapest.cardinality = aScan.getCardinality();
                    aCheapest.cost = aCost;
                }
            }

            return aCheapest;
        }

        /**
         * Mutable holder for one key's winning order. sortKey stays -1 unless the pruning path in
         * getSortTypesToIndexOrdersMap assigns it.
         */
        private static final class IndexOrderCost {
            int sortKey = -1;
            IndexOrder order;
            Cardinality cardinality;
            double cost;

            IndexOrderCost(final IndexOrder theOrder, final Cardinality theCardinality, double theCost) {
                order = theOrder;
                cardinality = theCardinality;
                cost = theCost;
            }
        }

        /**
         * Checks if the context term is a constant, not a wildcard, and is the single context of the database.
         *
         * @param theBuilder the scan builder
         * @return true if the context is the single context
         */
        boolean isOnlyContext(ScanNode.ScanNodeBuilder theBuilder) {
            long aContext = theBuilder.getContext() != null && theBuilder.getContext().isConstant() ? theBuilder.getContext().getIndex()
                                                                             : -1;
            return (!ID.isWildcard(aContext) && mSingleContext == aContext);
        }

        /**
         * Reports the decision last stored by the validation or active-graph checks; within this
         * class it is only assigned on their empty-scan paths.
         */
        @Override
        protected ReuseDecisionFunction getReuseDecisionFunction() {
            return mReuseFunction;
        }

        /**
         * Returns the reader's orders unchanged when it has a P or PC order, or when strict
         * multiplicity is on. Otherwise, each ternary order adds prefixes. In a single-graph
         * database, non-context-first orders add context-first flipped binary and unary prefixes.
         * All other ternary orders add their binary prefix unless it is in INDEXES_TO_IGNORE, and
         * always their unary prefix. C is added in this synthesized case.
         */
        private Iterable<IndexOrder> getIndexOrders() {

            final IndexReader aReader = mContext.getReader();

            if (aReader.getOrders().contains(IndexOrder.P)
                || aReader.getOrders().contains(IndexOrder.PC)
                || mStrictMultiplicity) {
                // use the reader's orders as they are
                return aReader.getOrders();
            }

            // The orders are copied into a new EnumSet, so additions leave the reader's set alone
            // and duplicate prefixes collapse.
            final Set<IndexOrder> aOrders = Sets.newEnumSet(aReader.getOrders(), IndexOrder.class);

            // in database with single graph ternary indexes are synthesized into unary indexes as well
            final boolean aSingleGraph = aReader.hasSingleContext();

            aReader.getOrders().stream()
                   .filter(IndexOrder::isTernary)
                   .forEach(theOrder -> {
                       IndexOrder aBinary = IndexOrders.getBinaryPrefix(theOrder);
                       IndexOrder aUnary = IndexOrders.getUnaryPrefix(theOrder);
                       if (!theOrder.isContextFirst() && aSingleGraph) {
                           aOrders.add(IndexOrders.makeContextFirst(aBinary).flipContext());
                           aOrders.add(IndexOrders.makeContextFirst(aUnary).flipContext());
                       }
                       else {
                           if (!INDEXES_TO_IGNORE.contains(aBinary)) {
                               aOrders.add(aBinary);
                           }

                           aOrders.add(aUnary);
                       }
                   });

            aOrders.add(IndexOrder.C);

            return aOrders;
        }
    }
}
