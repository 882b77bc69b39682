/*
 * Rewrites query plans so that operators above virtual service queries are pushed into those
 * queries when their inputs come from the same virtual translator. Visitor leaves update nodes as
 * they are; for any other node it runs a LocalFallbackTranslator wrapping a fresh
 * CoalescingVirtualTranslator over the subtree, then turns the result back into a plan node.
 * CoalescingVirtualTranslator tags each relational query with the translator that built it
 * (RelQueryWithContext) and hands each operator to that translator. When the hand-off yields no
 * relational query, or two inputs carry different translators, the superclass translation is used
 * and the inputs stay separate plan nodes.
 */
package com.selrobex.drasator.virtual.opt;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.OptionalOptimizer;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.virtual.vega.LocalFallbackTranslator;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.TranslationResult;
import com.selrobex.drasator.virtual.vega.VirtualServiceQuery;
import com.selrobex.drasator.virtual.vega.VirtualTranslator;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;

/**
 * Coalesce Virtual Service Queries.
 * Operations over virtual service queries that share the same virtual
 * translator are pushed down into a single service query.
 */
@OptionalOptimizer
public class CoalesceVirtualServiceQueries extends VisitingPlanNodeOptimizer {

    /**
     * Name returned by name(), under which this optimizer is identified.
     */
    public static final String VIRTUAL_COALESCE_OPTIMIZER_NAME = "virtual.coalesce";

    /**
     * Each call returns a new Visitor; the context argument is not used by it.
     */
    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor();
    }

    @Override
    public String name() {
        return VIRTUAL_COALESCE_OPTIMIZER_NAME;
    }

    /**
     * Update statements pass through unchanged, while unary, binary, n-ary and scope nodes are all
     * sent to defaultTransform.
     */
    public static class Visitor extends OptimizingVisitor {
        /**
         * This and the following update-node overrides return the node exactly as given, so no
         * update plan is ever rewritten by this optimizer.
         */
        @Override
        protected PlanNode transform(final AddPlanNode theNode) {
            return theNode;
        }

        @Override
        protected PlanNode transform(final CopyPlanNode theNode) {
            return theNode;
        }

        @Override
        protected PlanNode transform(final ClearPlanNode theNode) {
            return theNode;
        }

        @Override
        protected PlanNode transform(final CreatePlanNode theNode) {
            return theNode;
        }

        @Override
        protected PlanNode transform(final InsertDataPlanNode theNode) {
            return theNode;
        }

        @Override
        protected PlanNode transform(final DeleteDataPlanNode theNode) {
            return theNode;
        }

        @Override
        protected PlanNode transform(final ModifyPlanNode theNode) {
            return theNode;
        }

        @Override
        protected PlanNode transform(final LoadPlanNode theNode) {
            return theNode;
        }

        /**
         * Unary, binary and n-ary nodes and scopes all take the same path, translating the whole
         * subtree rooted at the node in one pass.
         */
        @Override
        protected PlanNode unaryTransform(final UnaryPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode binaryTransform(final BinaryPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode naryTransform(final NaryPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode transform(final ScopeNode theNode) {
            return defaultTransform(theNode);
        }

        /**
         * Guards again against update nodes that reach here through the generic unary, binary,
         * n-ary or scope paths.
         */
        protected PlanNode defaultTransform(final PlanNode theNode) {
            if (theNode instanceof UpdatePlanNode) {
                // updates are left untouched
                return theNode;
            }

            // A new translator per call means no tagged query from one subtree is carried into
            // another; the visit's result is turned back into a plan node by toPlanNode.
            final LocalFallbackTranslator t = new LocalFallbackTranslator(new CoalescingVirtualTranslator());
            theNode.accept(t);
            return t.getResult().toPlanNode();
        }
    }

    /**
     * Delegates each operator to the virtual translator recorded on its input, keeping that
     * translator attached to every relational query it produces so later operators know where to
     * delegate.
     */
    private static class CoalescingVirtualTranslator extends VirtualTranslator {


        @Override
        public TranslationResult translate(final ServicePlanNode theNode) {
            // Only a VirtualServiceQuery with a non-null translator becomes a relational query;
            // any other service node stays a plain plan node and cannot absorb operators above it.
            if (theNode.getQuery() instanceof VirtualServiceQuery) {
                final VirtualServiceQuery aQuery = (VirtualServiceQuery) theNode.getQuery();
                final VirtualTranslator virtualTranslator = aQuery.getVirtualTranslator();
                if (virtualTranslator != null) {
                    // The base query is tagged with its own translator; every later override casts
                    // its input back to RelQueryWithContext and relies on this tag.
                    return asTranslationResult(RelQueryWithContext.of(aQuery.getBaseRelQuery(), virtualTranslator));
                }
            }
            return TranslationResult.of(theNode);
        }

        /**
         * The input must be a RelQueryWithContext or the cast fails. The tagged translator
         * translates the node over the inner query; a relational result is re-tagged with the same
         * translator, otherwise the superclass handles the node with the still-tagged input.
         */
        @Override
        public TranslationResult translate(final ProjectionPlanNode theNode, final RelQuery argRaw) {
            final RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            } else {
                return super.translate(theNode, argRaw);
            }
        }

        /**
         * Same delegate-then-re-tag pattern as projection: a filter the inner translator cannot
         * express falls back to the superclass.
         */
        @Override
        public TranslationResult translate(final FilterPlanNode theNode, final RelQuery argRaw) {
            final RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            } else {
                return super.translate(theNode, argRaw);
            }
        }

        /**
         * Grouping follows the projection pattern; only a relational result stays coalesced with
         * its translator.
         */
        @Override
        public TranslationResult translate(final GroupPlanNode theNode, final RelQuery argRaw) {
            final RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            } else {
                return super.translate(theNode, argRaw);
            }
        }

        /**
         * Ordering follows the projection pattern.
         */
        @Override
        public TranslationResult translate(final OrderPlanNode theNode, final RelQuery argRaw) {
            final RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            } else {
                return super.translate(theNode, argRaw);
            }
        }

        /**
         * Reduced follows the projection pattern.
         */
        @Override
        public TranslationResult translate(final ReducedPlanNode theNode, final RelQuery argRaw) {
            final RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            } else {
                return super.translate(theNode, argRaw);
            }
        }

        /**
         * Distinct follows the projection pattern.
         */
        @Override
        public TranslationResult translate(final DistinctPlanNode theNode, final RelQuery argRaw) {
            final RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            } else {
                return super.translate(theNode, argRaw);
            }
        }

        /**
         * Bind follows the projection pattern; a relational result is re-tagged with the same
         * translator.
         */
        @Override
        public TranslationResult translate(final BindPlanNode theNode, final RelQuery argRaw) {
            final RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            } else {
                return super.translate(theNode, argRaw);
            }
        }

        /**
         * Slice follows the projection pattern, so a limit or offset is pushed down only when the
         * inner translator accepts it.
         */
        @Override
        public TranslationResult translate(final SlicePlanNode theNode, final RelQuery argRaw) {
            final RelQueryWithContext arg = (RelQueryWithContext) argRaw;
            TranslationResult res = arg.mVirtualTranslator.translate(theNode, arg.mRelQuery);
            if (res.getType() == TranslationResult.Type.RelQuery) {
                return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), arg.mVirtualTranslator));
            } else {
                return super.translate(theNode, argRaw);
            }
        }

        /**
         * The inner translator sees the two unwrapped queries; the fallback lambda passes the
         * tagged originals to the superclass.
         */
        @Override
        public TranslationResult translate(final MinusPlanNode theNode, final RelQuery leftRaw, final RelQuery rightRaw) {

            return binaryCoalesce(leftRaw, rightRaw,
                                  (rqs, vt) -> vt.translate(theNode, rqs.first, rqs.second),
                                  () -> super.translate(theNode, leftRaw, rightRaw));
        }

        /**
         * Joins use the same coalescing path as minus: pushed into one query only when both sides
         * share a translator.
         */
        @Override
        public TranslationResult translate(final JoinPlanNode leftJoin, final RelQuery leftRaw, final RelQuery rightRaw) {
            return binaryCoalesce(leftRaw, rightRaw,
                                  (rqs, vt) -> vt.translate(leftJoin, rqs.first, rqs.second),
                                  () -> super.translate(leftJoin, leftRaw, rightRaw));
        }

        /**
         * Groups the tagged queries by translator in a map, so keys match by VirtualTranslator's
         * equals(Object) and hashCode. Two queries with the same translator are merged through
         * RelQuery.join; the merge gives an empty Optional if either side is already empty or the
         * join fails. Example: A1 and A2 tagged vt1 and B tagged vt2 give {vt1: join(A1, A2), vt2:
         * B}.
         */
        @Override
        public TranslationResult join(final Collection<RelQuery> args) {
            // group by virtual translator, joining the queries that share one
            final Map<VirtualTranslator, Optional<RelQuery>> collect = args.stream().map(RelQueryWithContext.class::cast)
                                                                           .collect(Collectors.toMap(q -> q.mVirtualTranslator,
                                                                                                     Optional::of,
                                                                                                     (x, y) -> x.flatMap(x2 -> y.flatMap(y2 -> RelQuery.join(x2, y2)))));
            // If any group's merge failed, the whole join translates to TranslationResult.EMPTY.
            if (!collect.values().stream().allMatch(Optional::isPresent)) {
                return TranslationResult.EMPTY;
            } else {
                // A single group stays a tagged relational query, so operators above it can still
                // be pushed down.
                if (collect.size() == 1) {
                    return asTranslationResult(Iterables.getLast(collect.values()).get());
                } else {
                    // Several groups are each turned into a plan node by their own translator and
                    // folded pairwise into nested scopes. With no arguments, allMatch on an empty
                    // stream is true and the map size is 0, so the code reaches here and the
                    // reduce yields PlanNodes.empty().
                    return TranslationResult.of(collect.values().stream()
                                                       .map(Optional::get)
                                                       .map(this::toPlanNode)
                                                       .reduce((a, b) -> PlanNodes.scopeOf(a, b))
                                                       .orElse(PlanNodes.empty()));
                }
            }
        }

        /**
         * Shared body for minus and join. Both inputs must be RelQueryWithContext instances; the
         * BiFunction gets the unwrapped pair and the common translator, and the Supplier is the
         * superclass translation.
         */
        private TranslationResult binaryCoalesce(final RelQuery leftRaw,
                                                 final RelQuery rightRaw,
                                                 final BiFunction<Pair<RelQuery, RelQuery>, VirtualTranslator, TranslationResult> internalTranslation,
                                                 final Supplier<TranslationResult> fallbackTranslation) {
            final RelQueryWithContext left = (RelQueryWithContext) leftRaw;
            final RelQueryWithContext right = (RelQueryWithContext) rightRaw;

            // The cast to Object selects the equals(Object) overload rather than the protected
            // equals(VirtualTranslator) declared on the translator.
            if (left.mVirtualTranslator.equals((Object) right.mVirtualTranslator)) {

                // The shared translator combines the two unwrapped queries.
                TranslationResult res = internalTranslation.apply(Pair.create(left.mRelQuery, right.mRelQuery), left.mVirtualTranslator);
                if (res.getType() == TranslationResult.Type.RelQuery) {
                    return asTranslationResult(RelQueryWithContext.of(res.getRelQuery().get(), left.mVirtualTranslator));
                } else {
                    // A non-relational result is returned as it is and does not go to the
                    // fallback, unlike the unary overrides, which call the superclass in that
                    // case.
                    return res;
                }
            } else {
                // Inputs from different translators cannot share one query, so the superclass
                // translates the node with both tagged inputs.
                return fallbackTranslation.get();
            }
        }

        /**
         * Property paths are never pushed down; the node is kept as a plan node and the given
         * translator function is not used.
         */
        @Override
        public TranslationResult translate(final PropertyPathPlanNode theNode,
                                           final Function<PlanNode, TranslationResult> translator) {
            return TranslationResult.of(theNode);
        }

        /**
         * Requires a RelQueryWithContext; any other RelQuery type fails the cast.
         */
        @Override
        public PlanNode toPlanNode(final RelQuery relQuery) {
            // The inner query is handed to the translator that built it.
            final RelQueryWithContext ctx = (RelQueryWithContext) relQuery;
            return ctx.mVirtualTranslator.toPlanNode(ctx.mRelQuery);
        }

        /**
         * Scans are turned straight into a plan node through a scope built from them, with no
         * relational query.
         */
        @Override
        public TranslationResult translate(final Iterable<ScanNode> theScans) {
            return TranslationResult.of(PlanNodes.nodeOrScopeUnwrapped(PlanNodes.scopeOf(theScans)));
        }

        @Override
        protected boolean equals(final VirtualTranslator o) {
            // only equal to itself
            return o == this;
        }

        /**
         * Pairs a relational query with the translator that produced it. Read-only methods
         * delegate to the inner query. Methods that return a new query wrap the result with the
         * same translator, so the tag survives binding, unbinding and constraining.
         */
        private static class RelQueryWithContext implements RelQuery {


            /**
             * Inner query that each delegating method works on.
             */
            private final RelQuery mRelQuery;
            /**
             * Translator that built the inner query and receives every operator pushed onto it.
             */
            private final VirtualTranslator mVirtualTranslator;

            private RelQueryWithContext(final RelQuery relQuery, final VirtualTranslator virtualTranslator) {
                mRelQuery = relQuery;
                mVirtualTranslator = virtualTranslator;
            }

            @Override
            public RelNode getRelNode() {
                return mRelQuery.getRelNode();
            }

            @Override
            public ImmutableMap<Integer, TermMap> getVarBindings() {
                return mRelQuery.getVarBindings();
            }

            @Override
            public boolean isEmptyGuaranteed() {
                return mRelQuery.isEmptyGuaranteed();
            }

            @Override
            public Optional<? extends RelQuery> bind(final int var, final TermMap tm, final boolean allowNull) {
                // An empty Optional from the inner bind stays empty; a present one is re-tagged.
                return mRelQuery.bind(var, tm, allowNull).map(q -> of(q, mVirtualTranslator));
            }

            @Override
            public RelQuery unbind(final int var) {
                // The returned query keeps this wrapper's translator.
                return of(mRelQuery.unbind(var), mVirtualTranslator);
            }

            /**
             * Clearing bindings keeps the translator tag.
             */
            @Override
            public RelQuery clearBindings() {
                return of(mRelQuery.clearBindings(), mVirtualTranslator);
            }

            @Override
            public Optional<? extends RelQuery> constrain(final TermMap tm, final Value val) {
                // Constraining by a term map and value keeps the tag when it succeeds.
                return mRelQuery.constrain(tm, val).map(q -> of(q, mVirtualTranslator));
            }

            @Override
            public Optional<? extends RelQuery> constrain(final Expression expr) {
                // Constraining by an expression keeps the tag when it succeeds.
                return mRelQuery.constrain(expr).map(q -> of(q, mVirtualTranslator));
            }

            @Override
            public Enum order() {
                // Reports COALESCE_INTERNAL instead of the inner query's own order value.
                return Implementations.COALESCE_INTERNAL;
            }

            /**
             * A tagged argument is unwrapped so the inner join sees two plain queries; the result
             * keeps this query's translator, and the argument's translator is not compared here.
             */
            @Override
            public Optional<? extends RelQuery> join(final RelQuery other) {
                RelQuery otherBase = other;
                if (other instanceof RelQueryWithContext) {
                    otherBase = ((RelQueryWithContext) other).mRelQuery;
                }
                return RelQuery.join(mRelQuery, otherBase).map(q -> new RelQueryWithContext(q, mVirtualTranslator));
            }

            @Override
            public String getBindingsString() {
                // Bindings text comes from the inner query alone.
                return mRelQuery.getBindingsString();
            }

            @Override
            public RelQuery replaceRelNode(final RelNode r) {
                // The rel node is replaced on the inner query, and the translator tag is kept.
                return of(mRelQuery.replaceRelNode(r), mVirtualTranslator);
            }

            @Override
            public boolean solutionsDistinctForVars(final Set<Integer> vars) {
                return mRelQuery.solutionsDistinctForVars(vars);
            }

            /**
             * Compares the inner query with the argument as passed, without unwrapping it.
             */
            @Override
            public int compareTo(final RelQuery o) {
                return mRelQuery.compareTo(o);
            }

            /**
             * Avoids double wrapping. When q is already tagged, the assert checks that its
             * translator matches vt only when assertions are enabled; in either case the existing
             * wrapper is returned with its own translator and vt is not applied.
             */
            public static RelQueryWithContext of(final RelQuery q, final VirtualTranslator vt) {
                if (q instanceof RelQueryWithContext) {
                    assert ((RelQueryWithContext) q).mVirtualTranslator.equals((Object) vt);
                    return (RelQueryWithContext) q;
                }
                return new RelQueryWithContext(q, vt);
            }
        }
    }
}
