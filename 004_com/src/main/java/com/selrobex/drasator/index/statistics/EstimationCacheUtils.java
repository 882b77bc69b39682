package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.AlgebraicBaseVisitor;
import com.selrobex.drasator.plan.AlgebraicVisitor;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.util.BGPEmbeddings;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Utilities for setting up and maintaining {@link EstimationCache estimation caches}
 * </p>
 */
public final class EstimationCacheUtils {
    /**
     * The logger is named after EstimationCache, so these messages appear under that category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EstimationCache.class);

    /**
     * Populate the given cache with estimated cardinalities for patterns in this query tree.
     *
     * @param theCache       the cache to populate
     * @param theEstimations any number of {@link Map.Entry}s of which the keys represent the estimation contexts
     *                       to cache and the values are the {@link Cardinality cardinalities} to store for these contexts
     * @param thePlan        the query tree for which to cache the estimated cardinalities
     * @param theFlattener   a {@link BiFunction} creating the cache key from the source key and a renamed BGP
     * @param theScopeFilter a filter for the scopes of the query tree to use
     */
    public static <K1 extends EstimationKey, K2 extends EstimationKey> void populate(final EstimationCache<K1> theCache,
                                                                                     final Iterable<Map.Entry<K2, Cardinality>> theEstimations,
                                                                                     final Plan thePlan,
                                                                                     final BiFunction<K2, Set<ScanNode>, K1> theFlattener,
                                                                                     final Predicate<Set<? extends PlanNode>> theScopeFilter) {
        // This iterator is lazy: estimations are only pulled as the cache consumes entries. Each
        // source BGP expands to one entry per embedding found by every scope mapper, which may be
        // none.
        Iterator<Map.Entry<K1, Cardinality>> aEmbeddable = new AbstractIterator<Map.Entry<K1, Cardinality>>() {

            // The mappers are built once, when the iterator is created, and the scopes are not
            // rescanned per estimation.
            private final BGPEmbeddings.Mapper[] mMappers = mappers(thePlan.getNode(), theScopeFilter);
            private Iterator<Map.Entry<K2, Cardinality>> mEstimations = theEstimations.iterator();
            private Iterator<Map.Entry<K1, Cardinality>> mReady = Collections.emptyIterator();

            @Override
            protected Map.Entry<K1, Cardinality> computeNext() {
                // The loop skips sources that are not pure BGPs, and sources whose mappings all
                // yield null keys. It stops when an entry is ready or the input is exhausted.
                while (!mReady.hasNext()) {
                    if (!mEstimations.hasNext()) {
                        return endOfData();
                    }
                    Map.Entry<K2, Cardinality> aNext = mEstimations.next();
                    K2 aSourceBGP = aBGP(aNext.getKey());
                    if (aSourceBGP != null) {
                        // This cast holds because aBGP returned non-null only when every node is a
                        // ScanNode.
                        Set<ScanNode> aBGP = (Set<ScanNode>) aSourceBGP.nodes();
                        Iterator<Set<ScanNode>> aMapped = map(aBGP, mMappers);
                        mReady = Iterators.transform(aMapped,
                                                     aMappedBGP -> entry(theFlattener.apply(aSourceBGP, aMappedBGP),
                                                                         aNext.getValue()));
                        // The flattener may return null to drop a mapping, and such entries never
                        // reach the cache.
                        mReady = Iterators.filter(mReady, aEntry -> aEntry.getKey() != null);
                    }
                }
                return mReady.next();
            }
        };

        theCache.populate(aEmbeddable);

        // This guard means the cache size is queried and the plan rendered only when debug logging
        // is on.
        if (LOGGER.isDebugEnabled()) {
            int aSize = theCache.estimatedSize();
            if (aSize > 0 && LOGGER.isDebugEnabled()) {
                LOGGER.debug("Estimation cache population for \n{}\ndone, contains {} entries", new ExplainRenderer().render(thePlan), aSize);
            }
        }
    }

    /**
     * Get a set of {@link BGPEmbeddings.Mapper}s for the scopes in the {@link PlanNode algebra tree} starting from the given root
     *
     * @param theRoot the root of the query tree
     * @param theScopeFilter a filter for {@link AlgebraicBaseVisitor.Scope scopes} to use
     * @return a {@link BGPEmbeddings.Mapper} for each scope, performing variable renaming in the same way
     */
    static BGPEmbeddings.Mapper[] mappers(final PlanNode theRoot, Predicate<Set<? extends PlanNode>> theScopeFilter) {
        AlgebraicBaseVisitor<? extends AlgebraicBaseVisitor.Scope> aScopeBuilder = getScopeVisitor();

        // Visiting collects the plan's scopes. That includes the nested patterns of EXISTS in
        // filters, join constraints and bind expressions.
        theRoot.accept(aScopeBuilder);

        // There is one mapper per scope accepted by the filter, in the order getScopes returns
        // them.
        return aScopeBuilder.getScopes().stream().filter(theScopeFilter::test)
                .map(s -> BGPEmbeddings.forQuery(s).varToConstants(false))
                .toArray(BGPEmbeddings.Mapper[]::new);
    }

    private static AlgebraicBaseVisitor<? extends AlgebraicBaseVisitor.Scope> getScopeVisitor() {
        return new AlgebraicVisitor() {
            /**
             * Get a nested scope requiring another {@link AlgebraicVisitor}, adding any nested data as needed
             */
            private void visitExists(Expression theExpr, final AlgebraicVisitor theScopeVisitor) {
                if (theExpr != null) {
                    // Only Exists expressions contribute. Their pattern is visited with the same
                    // scope visitor, so nested scopes are collected alongside the outer ones.
                    theExpr.accept(new BaseExpressionVisitor() {
                        @Override
                        public void visit(Exists theExpr) {
                            theExpr.getNode().accept(theScopeVisitor);
                        }
                    });
                }
            }

            /**
             * Do the actual visiting of the filter node and, if necessary, build any {@link Exists nested scopes}
             *
             * @param theFilter the filter node to visit
             */
            @Override
            public void visit(FilterPlanNode theFilter) {
                super.visit(theFilter);

                visitExists(theFilter.getConstraint(), this);
            }

            /**
             * Do the actual visiting of the join node and, if necessary, build any {@link Exists nested scopes}
             *
             * @param theJoin the join node to visit
             */
            @Override
            public void visitJoin(JoinPlanNode theJoin) {
                super.visitJoin(theJoin);

                visitExists(theJoin.getConstraint(), this);
            }

            @Override
            public void visit(BindPlanNode theBind) {
                super.visit(theBind);
                theBind.getBindings().values().forEach(e -> visitExists(e, this));
            }
        };
    }

    /**
     * Apply the different mappings produced by the given {@link BGPEmbeddings.Mapper mappers}
     * on the source BGP.
     *
     * @param theBGP     the source BGP to rename
     * @param theMappers the {@link BGPEmbeddings.Mapper}s to use for renaming
     * @return the renamed BGPs for each mapping found by the given mappers
     */
    private static Iterator<Set<ScanNode>> map(Set<ScanNode> theBGP, BGPEmbeddings.Mapper[] theMappers) {
        // Each mapper may yield several mappings, and each becomes its own renamed copy of the
        // BGP. Results are produced lazily through the stream iterator.
        return Stream.of(theMappers)
                .flatMap(aMapper -> aMapper.map(theBGP).stream().map(aMapping -> rename(theBGP, aMapping)))
                .iterator();
    }

    /**
     * Populate the given cache with estimated cardinalities for patterns in all scopes of this query tree.
     *
     * @param theCache       the cache to populate
     * @param theEstimations any number of the {@link Map.Entry Map entries} of which the keys represent an estimation context
     *                       and the values the {@link Cardinality cardinality} to store for this context
     * @param thePlan        the query tree for which to cache the estimated cardinalities
     * @param theFlattener   a {@link BiFunction} creating the cache key from the source key and a renamed BGP
     */
    public static <K1 extends EstimationKey, K2 extends EstimationKey> void populate(EstimationCache<K1> theCache,
                                                                                     Iterable<Map.Entry<K2, Cardinality>> theEstimations,
                                                                                     Plan thePlan,
                                                                                     BiFunction<K2, Set<ScanNode>, K1> theFlattener) {
        // Every scope of the plan is accepted.
        populate(theCache, theEstimations, thePlan, theFlattener, s -> true);
    }

    /**
     * Check whether the given estimation key represents a BGP
     * @param thePattern the key to check
     * @param <K> the type of the key
     * @return the given key if all its nodes are scans, {@code null} otherwise
     */
    private static <K extends EstimationKey> K aBGP(K thePattern) {
        // A key with no nodes passes this check and is treated as a BGP.
        for (PlanNode aNode: thePattern.nodes()) {
            if (!(aNode instanceof ScanNode)) {
                return null;
            }
        }

        return thePattern;
    }

    /**
     * Bundle the given pattern and estimated cardinality in a {@link java.util.Map.Entry}
     *
     * @param thePattern     the key to store
     * @param theCardinality the value to store
     * @param <K>            the type of pattern to store
     * @return an immutable entry
     */
    static <K extends EstimationKey> Map.Entry<K, Cardinality> entry(final K thePattern, final Cardinality theCardinality) {
        return new AbstractMap.SimpleImmutableEntry<>(thePattern, theCardinality);
    }
    /**
     * Rename the given BGP according to a remap
     *
     *
     * @param theBGP the original BGP
     * @param theMapping the remapping of variables in the sourceBGP
     * @return a remapping of this BGP that isomorphic to it
     */
    private static Set<ScanNode> rename(Set<ScanNode> theBGP, IntFunction<QueryTerm> theMapping) {
        ImmutableSet.Builder<ScanNode> aBuilder = ImmutableSet.builder();
        theBGP.forEach(s -> aBuilder.add(rename(s, theMapping)));
        return aBuilder.build();
    }

    /**
     * Rename the given scan according to a remap
     *
     *
     * @param theScan the original scan
     * @param theMapping the remapping of variables in the sourceBGP
     * @return a remapping of this scan that isomorphic to it
     */
    private static ScanNode rename(final ScanNode theScan, IntFunction<QueryTerm> theMapping) {
        // The order is fixed to SPOC, so the renamed scan carries no index order from the source.
        return theScan.toBuilder()
                .subject(rename(theScan.getSubject(), theMapping))
                .predicate(rename(theScan.getPredicate(), theMapping))
                .object(rename(theScan.getObject(), theMapping))
                .context(rename(theScan.getContext(), theMapping))
                .order(IndexOrder.SPOC)
                .build();
    }

    /**
     * Rename the given term, if it is a variable
     *
     *
     * @param theTerm the original term
     * @param theMapping the remapping of variables in the sourceBGP
     * @return a remapping of this term that corresponds to its role in the enclosing data
     */
    private static QueryTerm rename(QueryTerm theTerm, IntFunction<QueryTerm> theMapping) {
        // Null terms and constants are kept as they are. Only variables are replaced, looked up by
        // their int name.
        return theTerm == null || theTerm.isConstant() ? theTerm : theMapping.apply(theTerm.getName());
    }

    /**
     * Create an in-memory cache for estimations on the given plan root node, taking into account the number of leaves
     *
     * @param thePlanRoot the root of the plan in which to lookup cached counts
     * @return a {@link UpdateableEstimationCache} for this node
     */
    public static UpdateableEstimationCache<EstimationKeys.SimpleKey> inMemoryCache(PlanNode thePlanRoot) {
        // This counts LeafNode instances anywhere in the plan, including patterns at path
        // terminals.
        final MutableInt aLeafNum = new MutableInt(0);
        thePlanRoot.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode theNode) {
                if (theNode instanceof LeafNode) {
                    aLeafNum.increment();
                }
                super.defaultVisit(theNode);
            }

            /**
             * Visit any nested paths
             * @param theNode
             */
            @Override
            public void visit(PathPlanNode theNode) {
                // Path start and end patterns are visited explicitly around the path itself, so
                // their leaves are counted too.
                if (theNode.getPathStart() instanceof PatternPathTerminal) {
                    ((PatternPathTerminal) theNode.getPathStart()).getPattern().accept(this);
                }

                theNode.getPath().accept(this);

                if (theNode.getPathEnd() instanceof PatternPathTerminal) {
                    ((PatternPathTerminal) theNode.getPathEnd()).getPattern().accept(this);
                }
            }
        });

        // The weight is 2 * min(2^leaves, 4096). For example, 3 leaves give 16, and 12 or more
        // leaves cap it at 8192.
        final int aMaxWeight = (int) (2.0 * Math.min(Math.pow(2.0, aLeafNum.intValue()), 4096.));
        // A plan with no leaves gets a dummy cache instead of an in-memory one.
        return aLeafNum.intValue() <= 0 ?
               UpdateableEstimationCache.dummy() :
               InMemoryEstimationCache.builder(aMaxWeight).evictVerifiedCardinalities(false).build();
    }
}
