/*
 * Reuses cardinality estimates computed earlier for other queries by re-keying them onto the
 * current plan. populate keeps only estimates whose key holds nothing but ScanNodes. For each
 * scope of the plan, a BGPEmbeddings mapper finds ways that node set embeds into the scope, and
 * the matched variables are renamed. The caller's transformation then turns each result into a new
 * key, and the entries are fed lazily to the cache. inMemoryCache sizes an in-memory cache from
 * the number of leaf nodes in a plan.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.AlgebraicBaseVisitor;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EstimationCacheUtils {

    /**
     * Logs under the EstimationCache name, not this class's name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EstimationCache.class);


    public static <K1 extends EstimationKey, K2 extends EstimationKey> void populate(
        final EstimationCache<K1> theCache,
        Iterable<Map.Entry<K2, Cardinality>> theEstimations,
        Plan thePlan,
        final BiFunction<K2, Set<ScanNode>, K1> theTransformation,
        final Predicate<Set<? extends PlanNode>> theScopeFilter) {

        // Lazy iterator: no estimation is read or mapped until theCache.populate pulls entries, so
        // mapping work stops when the cache stops consuming.
        Iterator<Map.Entry<K1, Cardinality>> aEmbeddable = new AbstractIterator<Map.Entry<K1, Cardinality>>() {
            // Built once when the iterator is created, so scope analysis of the plan runs once per
            // populate call.
            private final BGPEmbeddings.Mapper[] mMappers = mappers(thePlan.getNode(), theScopeFilter);

            private Iterator<Map.Entry<K2, Cardinality>> mEstimations = theEstimations.iterator();

            private Iterator<Map.Entry<K1, Cardinality>> mReady = Collections.emptyIterator();

            @Override
            protected Map.Entry<K1, Cardinality> computeNext() {
                // The outer loop repeats while the current batch is empty. This happens when a BGP
                // had no embeddings or all of its keys were filtered out. The inner loop skips
                // estimations whose keys contain non-scan nodes.
                while (!mReady.hasNext()) {
                    while (true) {
                        if (!mEstimations.hasNext()) return endOfData();

                        Map.Entry<K2, Cardinality> aNext = mEstimations.next();

                        K2 aSourceBGP = aBGP(aNext.getKey());
                        if (aSourceBGP != null) {
                            // aBGP has already verified that every node is a ScanNode, which is
                            // what allows this cast.
                            Set<ScanNode> aBGP = (Set<ScanNode>) aSourceBGP.nodes();
                            mReady = Iterators.transform(
                                map(aBGP, mMappers),
                                aMapped -> entry(theTransformation.apply(aSourceBGP, aMapped), aNext.getValue()));

                            // The transformation may return null to reject a mapped BGP; such
                            // entries never reach the cache.
                            mReady = Iterators.filter(mReady, aEntry -> aEntry.getKey() != null);
                            break;
                        }
                    }
                }

                return mReady.next();
            }
        };

        theCache.populate(aEmbeddable);

        // Debug-guarded because estimatedSize() and rendering the plan cost work on every query.
        if (LOGGER.isDebugEnabled()) {
            // Prevent requesting estimatedSize() for every query
            int aSize = theCache.estimatedSize();
            if (aSize > 0 && LOGGER.isDebugEnabled()) {
                LOGGER.debug("Estimation cache population for \n{}\ndone, contains {} entries", new ExplainRenderer().render(thePlan), aSize);
            }
        }
    }

    /**
     * Walks the plan to collect its scopes, including those inside EXISTS expressions. Scopes
     * rejected by theScopeFilter are dropped, and each remaining scope gets one partial mapper,
     * with varToConstants(false), that embeds BGPs into it.
     */
    static BGPEmbeddings.Mapper[] mappers(PlanNode theRoot, Predicate<Set<? extends PlanNode>> theScopeFilter) {
        AlgebraicBaseVisitor<? extends AlgebraicBaseVisitor.Scope> aScopeBuilder = getScopeVisitor();
        theRoot.accept(aScopeBuilder);
        return aScopeBuilder.getScopes().stream()
            .filter(theScopeFilter)
            .map(s -> BGPEmbeddings.forQuery(s).varToConstants(false).partial())
            .toArray(BGPEmbeddings.Mapper[]::new);
    }

    private static AlgebraicBaseVisitor<AlgebraicBaseVisitor.Scope> getScopeVisitor() {
        // Uses 32 as the threshold passed to getSample below.
        return new AlgebraicBaseVisitor<AlgebraicBaseVisitor.Scope>(32, AlgebraicBaseVisitor.Scope::new) {
            @Override
            protected List<Scope> getSample(List<Scope> theScopes, int theThreshold) {
                // Either all scopes are kept or none are: more than 32 gives an empty list rather
                // than a subset.
                return (theScopes.size() <= theThreshold) ? theScopes : Collections.emptyList();
            }
            @Override
            public void visit(FilterPlanNode theFilter) {
                super.visit(theFilter);
                // After normal handling, EXISTS subqueries in the filter constraint are walked
                // with this same visitor so their patterns are also scoped; joins and binds do the
                // same below.
                visitExists(theFilter.getConstraint(), this);
            }
            @Override
            public void visitJoin(JoinPlanNode theJoin) {
                super.visitJoin(theJoin);
                visitExists(theJoin.getConstraint(), this);
            }
            @Override
            public void visit(BindPlanNode theBind) {
                super.visit(theBind);
                theBind.getBindings()
                    .values()
                    .forEach(e -> visitExists(e, this));
            }

            private void visitExists(Expression theExpression, AlgebraicBaseVisitor<?> theScopeVisitor) {
                // Constraints and bindings may be absent, hence the null check.
                if (theExpression != null) {
                    theExpression.accept(new BaseExpressionVisitor() {
                        @Override
                        public void visit(Exists theExpr) {
                            theExpr.getNode().accept(theScopeVisitor);
                        }
                    });
                }
            }
        };
    }

    /**
     * Each mapper can yield several mappings of the BGP, and each one becomes a renamed copy of
     * it; results from all mappers are concatenated lazily.
     */
    private static Iterator<Set<ScanNode>> map(Set<ScanNode> theBGP, BGPEmbeddings.Mapper[] theMappers) {
        return Stream.of(theMappers)
            .flatMap(aMapper -> aMapper.map(theBGP).stream()
                .map(aMapping -> rename(theBGP, aMapping)))
            .iterator();
    }


    public static <K1 extends EstimationKey, K2 extends EstimationKey> void populate(
        final EstimationCache<K1> theCache,
        Iterable<Map.Entry<K2, Cardinality>> theEstimations,
        Plan thePlan,
        final BiFunction<K2, Set<ScanNode>, K1> theTransformation) {
        // Accepts every scope of the plan.
        populate(theCache, theEstimations, thePlan, theTransformation, s -> true);
    }

    /**
     * Returns the key unchanged if every node is a ScanNode and null otherwise; a key with an
     * empty node set passes.
     */
    private static <K extends EstimationKey> K aBGP(K thePattern) {
        for (PlanNode aNode : thePattern.nodes()) {
            if (!(aNode instanceof ScanNode)) {
                return null;
            }
        }

        return thePattern;
    }

    static <K extends EstimationKey> Map.Entry<K, Cardinality> entry(K thePattern, Cardinality theCardinality) {
        return new AbstractMap.SimpleImmutableEntry<>(thePattern, theCardinality);
    }

    private static Set<ScanNode> rename(Set<ScanNode> theBGP, IntFunction<QueryTerm> theMapping) {
        // ImmutableSet ignores duplicates, so two scans that rename to the same scan collapse into
        // one element.
        ImmutableSet.Builder<ScanNode> aBuilder = ImmutableSet.builder();
        theBGP.forEach(s -> aBuilder.add(rename(s, theMapping)));
        return aBuilder.build();
    }

    private static ScanNode rename(ScanNode theScan, IntFunction<QueryTerm> theMapping) {
        return theScan.toBuilder()
            .subject(rename(theScan.getSubject(), theMapping))
            .predicate(rename(theScan.getPredicate(), theMapping))
            .object(rename(theScan.getObject(), theMapping))
            .context(rename(theScan.getContext(), theMapping))
            .order(IndexOrder.SPOC)
            .build();
    }

    private static QueryTerm rename(QueryTerm theTerm, IntFunction<QueryTerm> theMapping) {
        // Null positions and constants stay as they are; only variables are replaced, looked up by
        // name in the mapping.
        return theTerm == null || theTerm.isConstant() ? theTerm :  theMapping.apply(theTerm.getName());
    }

    public static UpdateableEstimationCache<EstimationKeys.SimpleKey> inMemoryCache(PlanNode thePlanRoot) {
        // Counts LeafNodes in the plan, following path start and end patterns and the path itself
        // explicitly.
        MutableInt aLeafNum = new MutableInt(0);
        thePlanRoot.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode theNode) {
                if (theNode instanceof LeafNode)
                    aLeafNum.increment();
                super.defaultVisit(theNode);
            };

            @Override
            public void visit(PathPlanNode theNode) {
                if (theNode.getPathStart() instanceof PatternPathTerminal) {
                    ((PatternPathTerminal) theNode.getPathStart()).getPattern().accept(this);
                }
                theNode.getPath().accept(this);
                if (theNode.getPathEnd() instanceof PatternPathTerminal) {
                    ((PatternPathTerminal) theNode.getPathEnd()).getPattern().accept(this);
                }
            };
        });

        // Weight is twice 2^leaves capped at 4096: 3 leaves give 16, and 12 or more leaves give
        // 8192. A plan without leaves gets the dummy cache instead.
        final int aMaxWeight = (int) (2.0 * Math.min(Math.pow(2, aLeafNum.intValue()), 4096));
        return (aLeafNum.intValue() <= 0) ? UpdateableEstimationCache.dummy() :
            InMemoryEstimationCache.<EstimationKeys.SimpleKey>builder(aMaxWeight)
                .evictVerifiedCardinalities(false)
                .build();
    }
}
