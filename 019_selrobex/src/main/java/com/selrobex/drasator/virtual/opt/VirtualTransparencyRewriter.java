/*
 * Rewrites query plans so that triple patterns also read from virtual graphs that are available
 * and assigned to the connection's database. optimize first collects those graphs, splits them by
 * whether the cached active graph's dataset lists them for the default or the named scope, and
 * only then runs the nested Rewriter over the plan. The Rewriter turns scans and property paths
 * into unions of the local pattern and logical service queries, one per matching virtual graph. A
 * MutableBoolean shared between optimize and the Rewriter records whether any service query was
 * produced, and the cached plan's reuse check depends on it.
 */
package com.selrobex.drasator.virtual.opt;

import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;
import com.selrobex.drasator.plan.util.AssignConstantIds;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.VirtualGraphService;
import com.selrobex.drasator.virtual.VirtualHints;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plan optimizer that adds virtual graph access to queries when the connection enables virtual
 * transparency.
 */
public class VirtualTransparencyRewriter implements PlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualTransparencyRewriter.class);
    /**
     * The name for this Optimizer
     */
    public static final String REWRITER_NAME = "virtual.transparency";

    /**
     * Source of virtual graph names and definitions, read afresh on every optimize and reuse
     * check.
     */
    private final VirtualGraphRegistry mRegistry;
    /**
     * Handed to every LogicalServiceQuery built by the Rewriter.
     */
    private final VirtualGraphService mService;

    public VirtualTransparencyRewriter(VirtualGraphRegistry theRegistry, VirtualGraphService theService) {
        mRegistry = theRegistry;
        mService = theService;
    }

    /**
     * Returns an empty set when there is no connection or its virtual transparency property is
     * off. Otherwise a graph qualifies when its database is "*" or equals the connection's
     * database name and it reports itself available.
     */
    private ImmutableSet<VirtualGraph> vgsForDb(OptimizationContext theOptCtx) {

        boolean isEnabled =
                theOptCtx.getConnection().map(c -> c.getConnectionProperties().is(Plans.VIRTUAL_TRANSPARENCY)).orElse(false);

        if (!isEnabled) {
            return ImmutableSet.of();
        }

        // With no connection this is null, so only graphs assigned to "*" match.
        String queryDb = theOptCtx.getConnection().map(c -> c.getConnectionProperties().get(ConnectionContext.DATABASE_NAME)).orElse(null);
        return mRegistry.getGraphNames().stream()
                .map(Values::iri)
                .map(mRegistry::getGraph)
                .filter(vg -> {
                    String vgDb = vg.getDatabase();
                    return vgDb.equals("*") || vgDb.equals(queryDb);
                })
                .filter(VirtualGraph::isAvailable)
                .collect(ImmutableSet.toImmutableSet());
    }

    @Override
    public OptimizationResult optimize(PlanNode theNode, OptimizationContext theOptCtx) throws DrasatorException {

        // Computed once here and captured by the reuse lambda below, which compares it with a
        // later result.
        final ImmutableSet<VirtualGraph> vgsForDb = vgsForDb(theOptCtx);
        final MutableBoolean rewrotePlan = new MutableBoolean(false);

        if (vgsForDb.size() > 0) {
            // Keeps only the graphs whose term appears in the query dataset for the given scope.
            Function<QueryDataset.Scope, ImmutableSet<VirtualGraph>> vgsForScope =
                    scope -> vgsForDb.stream()
                            .filter(vg -> theOptCtx.getCachedActiveGraph()
                                    .getQueryDataset()
                                    .contains(VirtualGraph.term(vg.getName()), scope))
                            .collect(ImmutableSet.toImmutableSet());

            final ImmutableSet<VirtualGraph> defaultGraphVgs = vgsForScope.apply(QueryDataset.Scope.Default);
            final ImmutableSet<VirtualGraph> namedGraphVgs = vgsForScope.apply(QueryDataset.Scope.Named);

            LOGGER.debug("graphs for default graph patterns: {}", defaultGraphVgs);
            LOGGER.debug("graphs for named graph patterns: {}", namedGraphVgs);

            // When no graph is in either scope, the plan is returned untouched and the rewrite
            // flag stays false.
            if (defaultGraphVgs.size() > 0 || namedGraphVgs.size() > 0) {
                // A scan keeps its local branch only when the reader's indexes hold a match for
                // its subject, predicate and object in the active graph IDs for its scope and
                // context.
                Predicate<ScanNode> isLocalScanSatisfiable = scanNode -> {
                    long[] contexts = theOptCtx.getActiveGraphIDs(scanNode.getScope(), scanNode.getContext());
                    return Indexes.contains(theOptCtx.getReader(), scanNode.getSubject(), scanNode.getPredicate(), scanNode.getObject(), contexts);
                };

                theNode = TransformingPlanNodeVisitor.transform(theNode,
                        new Rewriter(mService, theOptCtx.getReader().getMappings(), defaultGraphVgs, namedGraphVgs, isLocalScanSatisfiable, rewrotePlan));
            }
        }

        return new OptimizationResult(theNode, theOptCtx.getPlanVarInfo(), theOptCtx.getCachedActiveGraph(),
                (theUnoptimizedPlan, theOptimizedPlan, theContext) -> {
                    final ImmutableSet<VirtualGraph> newVgs = vgsForDb(theContext);

                    if (!newVgs.equals(vgsForDb)) {
                        return ReuseDecision.ReplaceNotReused;
                    }

                    // If we didn't rewrite we know for sure that virtual graphs haven't changed, so just use.
                    if (rewrotePlan.isFalse()) {
                        // No service query was inserted, and the graph set is unchanged, so the
                        // plan has no virtual graph dependency.
                        return ReuseDecision.Reused;
                    }

                    // If virtual graphs haven't changed ex. a graph was dropped and new graphs are empty we can reuse.
                    if (vgsForDb.isEmpty()) {
                        return ReuseDecision.Reused;
                    }

                    // The plan embeds service queries for the earlier graphs, so it is replaced
                    // rather than reused.
                    return ReuseDecision.ReplaceNotReused;
                });
    }

    @Override
    public boolean needsUpToDateCosts() {
        return false;
    }

    @Override
    public String name() {
        return REWRITER_NAME;
    }

    /**
     * Plan visitor that does the actual rewriting. mEnabled follows the VIRTUAL_TRANSPARENCY hint
     * of the nearest enclosing HintNode, and every call to toVgQuery that yields a service query
     * sets the shared mRewrotePlan flag.
     */
    static class Rewriter extends TransformingPlanNodeVisitor {

       private final VirtualGraphService mService;
       /**
        * The dictionary for this Rewriter's database, read by bindGraphVar.
        */
       private final MappingDictionary mDict;
       /**
        * Graphs queried for scans in the default scope.
        */
       private final ImmutableSet<VirtualGraph> mDefaultGraphVgs;
       /**
        * Graphs unioned in for a variable GRAPH context and searched by name for a constant one.
        */
       private final ImmutableSet<VirtualGraph> mNamedGraphVgs;
       private final Predicate<ScanNode> mLocalScanSatisfiable;
       private final MutableBoolean mRewrotePlan;
       private Toggle mEnabled = Toggle.ON;
       private static final Constant NULL_CONTEXT_TERM = Expressions.constant(Values.iri("tag:drasator:api:context:null"));

       Rewriter(VirtualGraphService theService, MappingDictionary theDict,
               ImmutableSet<VirtualGraph> defaultGraphVgs,
               ImmutableSet<VirtualGraph> namedGraphVgs,
               Predicate<ScanNode> localScanSatisfiable,
               MutableBoolean rewrotePlan) {
           mService = theService;
           mDict = theDict;
           mDefaultGraphVgs = defaultGraphVgs;
           mNamedGraphVgs = namedGraphVgs;
           mLocalScanSatisfiable = localScanSatisfiable;
           mRewrotePlan = rewrotePlan;
       }

       /**
        * Service nodes are returned as they are, so patterns already inside a service are never
        * rewritten.
        */
       protected PlanNode transform(ServicePlanNode theNode) {
           return theNode;
       }

        /**
         * Override first entry point to push hints down as we visit
         * {@link com.selrobex.drasator.plan.HintNode} which overrides until the next
         * {@link HintNode} encountered or is reset
         *
         * @param theNode a node to visit
         * @return transformed plan node
         */
        @Override
        protected PlanNode transform(HintNode theNode) {

            // Saving and restoring in finally limits the hint's effect to this subtree, even when
            // the transform throws.
            Toggle previous = mEnabled;

            // Without the hint on this node, the enclosing setting is kept.
            mEnabled = Hints.getHintValue(theNode, VirtualHints.VIRTUAL_TRANSPARENCY, mEnabled);

            try {
                return super.transform(theNode);
            }
            finally {
                mEnabled = previous;
            }
        }

        @Override
        protected void unaryVisit(UnaryPlanNode theOldNode, UnaryPlanNodeBuilder<?> theBuilder) {
            // The child goes through PlanNodes.scopeOrNodeWrapped before the default visit, and
            // the same is done for binary and n-ary children below.
            super.unaryVisit(theOldNode, theBuilder.arg(PlanNodes.scopeOrNodeWrapped(theOldNode.getArg())));
        }

        @Override
        protected void binaryVisit(BinaryPlanNode theOldNode, BinaryPlanNodeBuilder<?> theBuilder) {
            super.binaryVisit(theOldNode,
                    theBuilder.left(PlanNodes.scopeOrNodeWrapped(theOldNode.getLeft()))
                            .right(PlanNodes.scopeOrNodeWrapped(theOldNode.getRight())));
        }

        @Override
        protected void naryVisit(NaryPlanNode theOldNode, NaryPlanNode.NaryPlanNodeBuilder<?> theBuilder) {
            super.naryVisit(theOldNode,
                    theBuilder.children(Iterables.transform(theOldNode.getChildNodes(),
                            child -> PlanNodes.scopeOrNodeWrapped((PlanNode) child))));
        }

        @Override
        protected PlanNode transform(ScopeNode theNode) {
          
            // With the hint off, the scope is visited by the default transform and its scans keep
            // their form.
            if (mEnabled == Toggle.OFF) {
                return super.transform(theNode);
            } else {
                // Scans and joins are cleared here and added back below in rewritten form.
                ScopeNode.ScopeNodeBuilder newScope = theNode.toBuilder()
                        .clearScans()
                        .clearJoins();

                Multimap<QueryTerm, ScanNode> scansByContext = Streams.stream(theNode.getScans())
                        .collect(ImmutableCollectors.toMultimap(scan -> scan.getContext() == null ? NULL_CONTEXT_TERM : scan.getContext(), Function.identity()));

                // Each group is handled by its context. Scans without a context go one by one
                // through the ScanNode transform. Scans under a variable context are rewritten
                // together as one scope. Scans under a constant context become one service query
                // when the constant names a virtual graph.
                scansByContext.asMap().forEach((ctx, scans) -> {
                    if (ctx.equals(NULL_CONTEXT_TERM)) {
                        scans.stream().map(scan -> transform(scan, this)).forEach(newScope::join);
                    }
                    else if (ctx.isVariable()) {
                        // The whole group is sent as one unit, so a virtual graph answers the
                        // joined patterns rather than each scan alone.
                        ScopeNode scope = PlanNodes.scopeOf(scans);

                        // Each branch binds the GRAPH variable to that graph's term, so results
                        // show which virtual graph they came from.
                        Stream<PlanNode> vgQueries = mNamedGraphVgs
                                .stream()
                                .map(namedVg -> bindGraphVar(namedVg, ctx.getName(), toVgQuery(namedVg, scope)));

                        // Local data is kept when any scan in the group can be matched locally,
                        // not only when all of them can.
                        PlanNode localQuery = scans.stream().anyMatch(mLocalScanSatisfiable) ? scope : PlanNodes.empty();

                        // The local branch seeds the reduce. With named graphs a and b the result
                        // is union(union(local, bind a), bind b), and with no named graphs it is
                        // just the local branch.
                        newScope.join(vgQueries.reduce(localQuery, PlanNodes::union));
                    }
                    else {

                        // Throws IllegalStateException when the context is not a constant IRI or
                        // blank node.
                        Resource context = getContextAsResource(ctx);
                        Optional<VirtualGraph> vg = getVgFromNamedScope(context);

                        if (vg.isPresent()) {
                            newScope.join(toVgQuery(vg.get(), PlanNodes.scopeOf(scans)));
                        }
                        else {
                            // A constant context that names no qualifying virtual graph leaves its
                            // scans local and unchanged.
                            scans.forEach(newScope::addScan);
                        }
                    }
                });

                // Joined subplans are transformed after the scans and added back to the new scope.
                final List<PlanNode> newJoined = Streams.stream(theNode.getJoined())
                        .map(n -> transform(n, this))
                        .collect(Collectors.toList());

                newScope.join(newJoined);

                return newScope.build();
            }
        }

        /**
         * Preconditions.checkState throws IllegalStateException for a non-constant term or for a
         * value that is neither an IRI nor a blank node.
         */
        private Resource getContextAsResource(QueryTerm queryTerm) {
            com.google.common.base.Preconditions.checkState(queryTerm.isConstant(), "Expected constant for GRAPH context, found %s", queryTerm);
            Value context = queryTerm.getValue().value();
            com.google.common.base.Preconditions.checkState(
                    context instanceof IRI || context instanceof BNode,
                    "Cannot assign %s as a GRAPH context",
                    context);
            return (Resource) context;

        }

        /**
         * Only virtual IRIs are looked up. Their local name is compared with graph names in the
         * named-scope set alone, so a virtual graph listed only for the default scope gives an
         * empty result.
         */
        private Optional<VirtualGraph> getVgFromNamedScope(Resource context) {
            if (Values.isVirtual(context)) {
                String vgName = ((IRI)context).localName();
                return mNamedGraphVgs.stream().filter(v -> v.getName().equals(vgName)).findFirst();
            }
            return Optional.empty();
        }

        @Override
        protected PlanNode transform(PropertyPathPlanNode theNode) {
            // Only a variable GRAPH context is rewritten. Constant or absent contexts fall through
            // to the default transform.
            if (mEnabled == Toggle.ON) {
                QueryTerm queryTerm = theNode.getContext();
                if (queryTerm != null && queryTerm.isVariable()) {
                    // Seeded with the original node, so the local property path is always kept,
                    // with no index check.
                    return mNamedGraphVgs.stream()
                            .map(vg -> bindGraphVar(vg, queryTerm.getName(), toVgQuery(vg, theNode)))
                            .reduce(theNode, PlanNodes::union);
                }
            }
            return super.transform(theNode);
        }

        @Override
        protected PlanNode transform(ScanNode theNode) {
            if (mEnabled == Toggle.ON) {
                // Named-scope scans need a constant context here, or getContextAsResource throws.
                if (theNode.getScope() == QueryDataset.Scope.Named) {
                    QueryTerm queryTerm = theNode.getContext();
                    Resource context = getContextAsResource(queryTerm);
                    return getVgFromNamedScope(context)
                            .map(vg -> toVgQuery(vg, theNode))
                            .orElseGet(() -> mLocalScanSatisfiable.test(theNode) ? theNode : PlanNodes.empty());
                }
                else {
                    // A default-scope scan is unioned with one service query per default-scope
                    // graph.
                    Stream<PlanNode> vgQueries = mDefaultGraphVgs.stream()
                            .map(vg -> toVgQuery(vg, theNode));

                    PlanNode localQuery = mLocalScanSatisfiable.test(theNode) ? theNode : PlanNodes.empty();

                    // With no default-scope graphs and no local match, this reduces to an empty
                    // node.
                    return vgQueries.reduce(localQuery, PlanNodes::union);
                }
            }
            return theNode;
        }

        /**
         * Wraps the node in a bind of the variable to the graph's term, then gives constants their
         * IDs from this database's dictionary.
         */
        private PlanNode bindGraphVar(VirtualGraph vg, int var, PlanNode theNode) {
            PlanNode bind = PlanNodes.bind()
                    .arg(theNode)
                    .bindTo(var, Expressions.constant(VirtualGraph.term(vg.getName())))
                    .build();

            return AssignConstantIds.assign(bind, mDict);
        }

        /**
         * Context scans become a singleton node instead of a service query, and in that case the
         * rewrite flag is left unchanged.
         */
        private PlanNode toVgQuery(VirtualGraph vg, PlanNode theNode) {
            PlanNode unwrapped = PlanNodes.nodeOrScopeUnwrapped(theNode);

            if (unwrapped.getType() == PlanNodeType.Scan) {
                ScanNode scan = (ScanNode) unwrapped;

                if (scan.isContextScan()) {
                    return PlanNodes.singleton();
                }
            }

            // Set before building the query, so the reuse check sees that this plan depends on the
            // current virtual graphs.
            mRewrotePlan.setTrue();
            return PlanNodes.serviceOf(new LogicalServiceQuery(mService, VirtualGraph.term(vg.getName()), theNode));
        }
    }
}
