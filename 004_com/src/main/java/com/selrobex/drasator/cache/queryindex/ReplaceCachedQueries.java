/*
 * Plan optimizer that looks up subtrees of a query plan in an index of cached queries and rewrites
 * matched parts into a lookup against the cache. optimize walks the tree with
 * FindReplacementsInIndex, but only when the index is non-empty. At each node the index is asked
 * for matches, only matches for the configured database are kept, and the match with the largest
 * cached tree wins. ReplaceCachedFragment then rewrites the user tree of that match: mapped nodes
 * become a service query over the cache joined with residual scans, and other scans have their
 * contexts reset. The result carries a reuse check tied to the index state counter.
 */
package com.selrobex.drasator.cache.queryindex;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.cache.CachedQueryImpl;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.aksw.commons.collections.trees.Tree;
import org.apache.commons.lang3.mutable.MutableInt;

public class ReplaceCachedQueries implements PlanNodeOptimizer {
    private final CachedQueryIndex mQueryIndex;
    private final ServiceRegistry mServiceRegistry;
    /**
     * Only matches whose cached query reports this exact database name are used for replacement.
     */
    private final String mDatabase;

    public ReplaceCachedQueries(CachedQueryIndex queryIndex, ServiceRegistry serviceRegistry, String database) {
        super();
        this.mQueryIndex = queryIndex;
        this.mServiceRegistry = serviceRegistry;
        this.mDatabase = database;
    }

    @Override
    public OptimizationResult optimize(PlanNode node, OptimizationContext optCtx) throws DrasatorException {
        // The result stays reusable as long as the index state counter is unchanged. It is read
        // before the traversal, so a change made while the traversal runs forces a new optimization.
        int stateCounterAtOptimizationTime = mQueryIndex.getStateCounter();

        // With an empty index no traversal happens and the input node is returned as it is, but
        // the reuse check is still bound to the counter snapshot.
        PlanNode transformed = mQueryIndex.getSize() > 0
                ? TransformingPlanNodeVisitor.transform(node, new FindReplacementsInIndex(optCtx.getPlanVarInfo()))
                : node;

        // The reuse lambda ignores its three arguments and decides only by comparing the current
        // counter with the snapshot taken above.
        return new OptimizationResult(
                transformed,
                optCtx.getPlanVarInfo(),
                optCtx.getCachedActiveGraph(),
                (unopt, opt, ctx) -> stateCounterAtOptimizationTime == mQueryIndex.getStateCounter()
                    ? ReuseDecision.Reused
                    : ReuseDecision.ReplaceNotReused);
    }

    @Override
    public boolean needsUpToDateCosts() {
        // The rewrite consults no cost estimates, only index matches and node counts.
        return false;
    }

    @Override
    public String name() {
        return "replace.cached.queries";
    }


    /**
     * Finds the best index match per node. The unary, binary and n-ary hooks all route to
     * defaultTransform, so each such node is first tried as a whole against the index. When there
     * is no match, that node is returned as it stands instead of having its children transformed.
     * Update and describe nodes are always left unchanged.
     */
    class FindReplacementsInIndex
        extends TransformingPlanNodeVisitor {

        private final PlanVarInfo mVarInfo;

        FindReplacementsInIndex(PlanVarInfo varInfo) {
            super();
            this.mVarInfo = varInfo;
        }


        @Override
        protected PlanNode unaryTransform(UnaryPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode binaryTransform(BinaryPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode naryTransform(NaryPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode defaultTransform(PlanNode theNode) {

            // Do not rewrite subtrees that carry hints
            boolean containsHints = !PlanNodes.collect(theNode, HintNode.class::isInstance)
                .isEmpty();
            // A single HintNode anywhere in the subtree is enough to leave the whole subtree
            // unrewritten.
            if(containsHints) {
                return theNode;
            }

            // Pick, of the cached queries of this database, the match whose cached query has the
            // largest node count
            return mQueryIndex.match(theNode).map(Pair.fromMapEntry())
                .filter(match -> mDatabase.equals(match.first.getDatabase()))
                .max(Comparator.comparing(match -> size(match.second.getaTree().getRoot())))
                .map(match -> performReplacement(match.first,
                        match.second))
                .orElse(theNode);
        }

        private PlanNode performReplacement(CachedQueryImpl cachedDataset,
                CachedQueryIndex.PlanNodeTreeMapping tm) {
            Tree<PlanNode> viewTree = tm.getaTree();
            Tree<PlanNode> userTree = tm.getbTree();

            // The cached dataset's target builds a service query from a plan through the registry,
            // so the cache lookup runs as a service call.
            UnaryOperator<PlanNode> toServiceQuery = q -> cachedDataset.getTarget().buildServiceQuery(mServiceRegistry, q);

            // The cache holds the variables the cached query projects, and no others
            ReplaceCachedFragment replacer = new ReplaceCachedFragment(tm, mVarInfo,
                    v -> cachedDataset.getPlan().getNode().getAllVars().contains(v) ? cachedDataset.getPlan().getVarInfo().getName(v) : null,
                    mVarInfo::getName,
                    cachedDataset.getName(),
                    toServiceQuery);

            // Wrap the replaced subtree in a projection
            // This operator is necessary to produce "safe" results
            PlanNode replaced = transform(userTree.getRoot(), replacer);
            // The outer projection lists every variable of the replaced tree in ascending id
            // order, so variables {7, 2, 5} project as 2, 5, 7.
            return sortedProjection(replaced.getAllVars(), replaced);
        }

        /**
         * Update and describe nodes are returned unchanged, so nothing below them is replaced.
         */
        @Override protected PlanNode transform(AddPlanNode theNode) { return theNode; }
        @Override protected PlanNode transform(MovePlanNode theNode) { return theNode; }
        @Override protected PlanNode transform(CopyPlanNode theNode) { return theNode; }
        @Override protected PlanNode transform(CreatePlanNode theNode) { return theNode; }
        @Override protected PlanNode transform(InsertDataPlanNode theNode) { return theNode; }
        @Override protected PlanNode transform(DeleteDataPlanNode theNode) { return theNode; }
        @Override protected PlanNode transform(DescribePlanNode theNode) { return theNode; }
        @Override protected PlanNode transform(LoadPlanNode theNode) { return theNode; }
    }



    /**
     * Rewrites the user tree of one match. Every node kind goes through replaceOrElse. A node that
     * appears as a column of the mapping's node table is replaced by a cache query plus residual
     * scans. Any other node falls back to ordinary transforming, where scans get their contexts
     * reset and n-ary joins are rebuilt as scopes. Hint nodes marked none are returned untouched.
     */
    private class ReplaceCachedFragment
            extends TransformingPlanNodeVisitor {

        private final CachedQueryIndex.PlanNodeTreeMapping mTreeMapping;
        private final PlanVarInfo mVarInfo;
        /**
         * Returns null for variables the cached plan does not contain; such pairs are dropped when
         * the cache scans are built.
         */
        private final Function<Integer, String> mCacheVarToName;
        private final Function<Integer, String> mQueryVarToName;
        private final IRI mCacheName;
        private final UnaryOperator<PlanNode> mToServiceQuery;

        ReplaceCachedFragment(CachedQueryIndex.PlanNodeTreeMapping treeMapping, PlanVarInfo varInfo,
                Function<Integer, String> cacheVarToName, Function<Integer, String> userVarToName,
                IRI cacheName, UnaryOperator<PlanNode> toServiceQuery) {
            super();
            this.mTreeMapping = treeMapping;
            this.mVarInfo = varInfo;
            this.mCacheVarToName = cacheVarToName;
            this.mQueryVarToName = userVarToName;
            this.mCacheName = cacheName;
            this.mToServiceQuery = toServiceQuery;
        }

        /**
         * Builds one scan per matched variable pair, of the form soln, an IRI built from the
         * prefix urn:var: and the cache variable name, then the query variable, in the cache
         * graph. Each constant constraint adds a scan of the same form with the constant as
         * object. All scans share one new soln variable, which ties them to one cached solution
         * row.
         */
        private PlanNode buildBaseCacheQuery(Map<Integer, Value> constantConstraints) {
            // The overall matching pairs cache variable ids with query variable ids; both sides
            // are turned into names, and a pair missing either name is filtered out.
            Map<String, String> cacheToQueryNamedVars = Pair.streamMap(mTreeMapping.getOverallMatching())
                .map(Pair.liftOverFirst(mCacheVarToName))
                .map(Pair.liftOverSecond(mQueryVarToName))
                .filter(p -> p.first != null)
                .filter(p -> p.second != null)
                .collect(Pair.toMap());

            // Create the SCAN from the map of cache columns to (!) query variables
            Set<ScanNode> cacheQuery = new HashSet<>();

            // The builder starts from the query's variable info, so query names resolve to the
            // query's own ids; soln is added as a new variable.
            PlanVarInfo.Builder cacheQueryVars = PlanVarInfo.builder(mVarInfo);
            Variable solnVar = Expressions.variable(cacheQueryVars.addVar("soln"));
            cacheToQueryNamedVars.forEach((viewVar, queryVar) -> cacheQuery.add(PlanNodes.scan(
                    solnVar,
                    Expressions.constant(Values.iri("urn:var:", viewVar)),
                    Expressions.variable(cacheQueryVars.getVarId(queryVar)),
                    Expressions.constant(mCacheName))));

            // Build a set of constant constraints from the constantConstraints map
            Pair.streamMap(constantConstraints)
                .map(Pair.liftOverFirst(mCacheVarToName))
                .map(Pair.liftOverFirst(n -> Expressions.constant(Values.iri("urn:var:", n))))
                .forEach(Pair.pairBiConsumer((varPredicate, constant) ->
                    cacheQuery.add(PlanNodes.scan(solnVar,
                        varPredicate,
                        Expressions.constant(constant),
                        Expressions.constant(mCacheName)))));

            // The HashSet has already collapsed identical scans. The scope is then projected on
            // all its variables except soln, in ascending id order.
            ScopeNode scope = PlanNodes.scopeOf(cacheQuery);


            // TODO This step could be avoided if we were to project directly in the evaluation
            return sortedProjection(
                    Sets.difference(scope.getAllVars(), Collections.singleton(solnVar.getName())),
                    scope);

        }


        /**
         * Replaces a node only if it is a column of the node-mapping table. Exactly one cache node
         * may match it, and checkArgument throws IllegalArgumentException otherwise.
         */
        private PlanNode replaceOrElse(PlanNode theNode, Supplier<PlanNode> orElse) {
            if(mTreeMapping.getNodeMappings().containsColumn(theNode)) {
                Map<PlanNode, ResidualMatching> col = mTreeMapping.getNodeMappings().column(theNode);

                // TODO Relax constraint that matching nodes must be unique
                Preconditions.checkArgument(col.size() == 1);
                // Since the column holds a single entry, getLast simply takes that entry.
                Map.Entry<PlanNode, ResidualMatching> entry = Iterables.getLast(col.entrySet());

                ResidualMatching residual = entry.getValue();
                Map<Integer, Value> constantConstraints = residual.getConstantConstraints();

                PlanNode baseCacheQuery = buildBaseCacheQuery(constantConstraints);
                // A scope holding one scan is passed as that scan itself before the target turns
                // it into a service query.
                PlanNode cacheQuery = mToServiceQuery.apply(PlanNodes.nodeOrScopeUnwrapped(baseCacheQuery));

                // Each residual scan goes through ResetScanContexts, which clears default-graph
                // contexts and turns service-tagged contexts into service calls.
                Set<PlanNode> residualNodes = residual.getScans().stream()
                    .map(n -> transform(n, new ResetScanContexts(mServiceRegistry)))
                    .collect(Collectors.toSet());

                // Collecting into sets collapses duplicate residual nodes. A scope with one member
                // is unwrapped to that member. A replaced projection still projects its variables.
                PlanNode replaced = PlanNodes.nodeOrScopeUnwrapped(PlanNodes.scopeOf(Sets.union(Collections.singleton(cacheQuery), residualNodes)));
                // If the mapped node projected ?a and ?b, the result is a projection of ?a and ?b
                // over the scope of the cache query and residuals.
                return theNode instanceof ProjectionPlanNode ? PlanNodes.projection(((ProjectionPlanNode) theNode).getProjection(), replaced) : replaced;
            } else {
                // The fallback is called only for unmapped nodes, so the children of a replaced
                // node are never visited.
                return orElse.get();
            }
        }

        @Override
        protected PlanNode defaultTransform(PlanNode theNode) {
            return replaceOrElse(theNode, () -> super.defaultTransform(theNode));
        }

        /**
         * A scan that no mapping replaces gets its context reset, as a match's residual scans do.
         */
        @Override
        protected PlanNode transform(ScanNode theNode) {
            // An unmapped scan is handed straight to ResetScanContexts rather than to the default
            // transform.
            return replaceOrElse(theNode, () -> transform(theNode, new ResetScanContexts(mServiceRegistry)));
        }

        /**
         * An n-ary join that no mapping replaces is a basic graph pattern the normaliser collected:
         * its nodes go back into a scope, as a match's residual scans do.
         */
        @Override
        protected PlanNode transform(NaryJoinPlanNode theNode) {
            // Each child passes through this same visitor, so a mapped child is still replaced
            // even when the join itself is not.
            return replaceOrElse(theNode, () -> PlanNodes.nodeOrScopeUnwrapped(PlanNodes.scopeOf(theNode.getChildNodes().stream()
                    .map(n -> transform(n, this)).collect(Collectors.toList()))));
        }

        @Override
        protected PlanNode binaryTransform(BinaryPlanNode theNode) {
            return replaceOrElse(theNode, () -> super.binaryTransform(theNode));
        }

        @Override
        protected PlanNode unaryTransform(UnaryPlanNode theNode) {
            return replaceOrElse(theNode, () -> super.unaryTransform(theNode));
        }

        @Override
        protected PlanNode naryTransform(NaryPlanNode theNode) {
            return replaceOrElse(theNode, () -> super.naryTransform(theNode));
        }


        /**
         * We do not want to replace scan nodes **within** nodes with "cached.dataset.name=none" hints.
         */
        @Override
        protected PlanNode transform(HintNode hints) {
            // The value is compared case-insensitively, so NONE also stops replacement. A missing
            // property yields null, equalsIgnoreCase returns false, and the hint's subtree is
            // transformed.
            String value = hints.hints().getProperty("cached.dataset.name");
            if("none".equalsIgnoreCase(value)) {
                return hints;
            } else {
                return super.transform(hints);
            }
        }

    }


    /**
     * Sorts the ids in ascending order; duplicates in vars are kept, not merged.
     */
    static ProjectionPlanNode sortedProjection(Iterable<Integer> vars, PlanNode node) {
        return PlanNodes.projection(Projection.of(Streams.stream(vars)
                .sorted().collect(Collectors.toList())), node);
    }

    /**
     * Counts each node that reaches defaultVisit, then calls the base defaultVisit so the visit
     * continues as the base visitor does. The count ranks matches by cached-tree size.
     */
    static int size(PlanNode n) {
        MutableInt size = new MutableInt();
        n.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode theNode) {
                size.increment();
                super.defaultVisit(theNode);
            }
        });
        return size.getValue();
    }
}
