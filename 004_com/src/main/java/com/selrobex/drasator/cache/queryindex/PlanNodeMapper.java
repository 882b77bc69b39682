package com.selrobex.drasator.cache.queryindex;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.cache.MapScanContext;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.drasator.stark.Value;

import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.aksw.jena_sparql_api.query_containment.index.NodeMapper;
import org.aksw.jena_sparql_api.query_containment.index.TreeMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches view plan nodes against user plan nodes. apply returns null when a pair cannot be
 * mapped.
 */
public class PlanNodeMapper
        implements NodeMapper<PlanNode, PlanNode, BiMap<Integer, Integer>, BiMap<Integer, Integer>, ResidualMatching> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlanNodeMapper.class);

    private final QueryGraphTree mViewContext;
    private final QueryGraphTree mUserContext;

    private final Table<PlanNode, PlanNode, BiMap<QueryTerm, QueryTerm>> mLeafMatching;

    public PlanNodeMapper(
            QueryGraphTree viewContext,
            QueryGraphTree userContext,
            Table<PlanNode, PlanNode, BiMap<QueryTerm, QueryTerm>> leafMatching) {
        mViewContext = viewContext;
        mUserContext = userContext;
        mLeafMatching = leafMatching;
    }

    /**
     * Given two leaf nodes, compute the constants of the user's leaf that are not already constants in the view's leaf.
     * Only constants bound to user variables that are mapped from view variables are considered.
     *
     * @param viewScope The scope of the view
     * @param userScope The scope of the user's query
     * @param viewToUserVars A mapping from view vars to user query vars
     * @return the residual constants, keyed by view variable
     */
    private Map<Integer, Value> getResidualConstantConstraints(NaryJoinPlanNode viewScope, NaryJoinPlanNode userScope, BiMap<Integer, Integer> viewToUserVars) {
        // Both scopes must be keys of their context's leaf graphs. A missing scope makes get()
        // return null and the stream below fail.
        ScopeQueryGraph viewQueryGraph = mViewContext.getLeafGraphs().get(viewScope);
        ScopeQueryGraph userQueryGraph = mUserContext.getLeafGraphs().get(userScope);

        // Extract the constants from the user scope and transform the variables to match the view scope
        Map<Integer, Value> residualConstantConstraints = userQueryGraph.getConstantMap().entrySet().stream()
                .map(Pair.fromMapEntry())
                .filter(p -> viewToUserVars.containsValue(p.first))
                .map(Pair.liftOverFirst(viewToUserVars.inverse()::get))
                .filter(p -> !viewQueryGraph.getConstantMap().containsKey(p.first))
                .collect(Pair.toMap());
        // Example: with view var 1 mapped to user var 3, and user var 3 bound to constant c, the
        // result is {1: c}. It stays empty if the view already has a constant for 1, or if no view
        // var maps to 3.
        return residualConstantConstraints;
    }

    /**
     * Apply scope based on viewToUserVars computation.
     *
     * @param viewScope The scope of the view
     * @param userScope The scope of the user's query
     * @param viewToUserVars A mapping from view vars to user query vars
     * @return the residual scans and constant constraints
     */
    public ResidualMatching applyScope(NaryJoinPlanNode viewScope, NaryJoinPlanNode userScope, BiMap<Integer, Integer> viewToUserVars) {

        Map<Integer, Value> residualConstantConstraints =
                getResidualConstantConstraints(viewScope, userScope, viewToUserVars);
        LOGGER.debug("Residual constant constraints: {}", residualConstantConstraints);

        // View scope children are cast to ScanNode below, so a view n-ary join must hold only
        // scans. A residual constant takes precedence over renaming, so a view scan with ?v
        // becomes equal to the user scan that holds the constant.
        UnaryOperator<QueryTerm> viewVarsToUserTerms = t -> {
            if (t.isVariable()) {
                Value constant = residualConstantConstraints.get(t.getName());
                if (constant != null) {
                    return Expressions.constant(constant);
                }
                return Expressions.variable(viewToUserVars.get(t.getName()));
            }
            return t;
        };

        // TODO: Add a scan magnet must be present test
        Set<ScanNode> viewScans = viewScope.getChildNodes().stream()
                .map(ScanNode.class::cast)
                .map(scan -> PlanNodes.mapOverScanTerms(scan, viewVarsToUserTerms))
                .collect(Collectors.toSet());

        // A user child is residual unless it equals some rewritten view scan. Sets.difference
        // returns an unmodifiable live view over both sets.
        Set<ScanNode> residualScans = Sets.difference(userScope.getChildNodes().stream().map(ScanNode.class::cast).collect(Collectors.toSet()), viewScans);
        LOGGER.debug("Residual scans: {}", residualScans);

        return new ResidualMatching(residualScans, residualConstantConstraints);
    }

    /**
     * On success the key is always a new, empty BiMap. N-ary join pairs yield the residual from
     * applyScope. Matching projection pairs yield the residual of the join pair below them.
     */
    @Override
    public Map.Entry<BiMap<Integer, Integer>, ResidualMatching> apply(
            PlanNode viewOp,
            PlanNode userOp,
            TreeMapping<PlanNode, PlanNode, BiMap<Integer, Integer>, ResidualMatching> tm) {
        // The root of the user's tree maps only the root of the view's: for a view node with a
        // parent, the library looks up the user node's parent (none there) to map that parent to.
        if (viewOp.getType() == userOp.getType() && (mViewContext.getTree().getParent(viewOp) == null || mUserContext.getTree().getParent(userOp) != null)) {
            if (viewOp.getType() == PlanNodeType.NaryJoin && userOp.getType() == PlanNodeType.NaryJoin) {
                ResidualMatching residual = applyScope((NaryJoinPlanNode) viewOp, (NaryJoinPlanNode) userOp, tm.getOverallMatching());
                // A graph variable of the view stands for named graphs, never for the default graph
                if (!residual.getConstantConstraints().containsValue(MapScanContext.ReplaceNullContext.DEFAULT_GRAPH_CONTEXT)) {
                    return new AbstractMap.SimpleEntry<>(HashBiMap.create(), residual);
                }
            } else if (viewOp instanceof ProjectionPlanNode) {

                // If it is possible to deduce the set of projected vars for both nodes then filtering should occur
                // Note, that this code does not handle projection expressions

                Function<Projection, Optional<Set<Integer>>> getVars = p -> {
                    // A multiplexed projection has no known set of variables. An empty Optional on
                    // either side makes the mapping fail.
                    if (p.isMultiplexed()) {
                        return Optional.empty();
                    }
                    // Only trivial elements (?x AS ?x) are counted, so projection expressions add
                    // no variables.
                    ProjectionExpression expr = Iterables.getFirst(p, null);
                    return Optional.of(
                            Streams.stream(expr)
                                    .filter(el -> el.getProjectionSource() instanceof Variable)
                                    .filter(el -> ((Variable) el.getProjectionSource()).getName() == el.getProjectionTarget())
                                    .map(ProjectionElement::getProjectionTarget)
                                    .collect(Collectors.toSet())
                    );
                };

                // View vars are translated into user vars through the overall matching before they
                // are compared.
                Optional<Set<Integer>> viewVars = getVars.apply(((ProjectionPlanNode) viewOp).getProjection())
                        .map(vars -> vars.stream().map(tm.getOverallMatching()::get).collect(Collectors.toSet()));

                Optional<Set<Integer>> queryVars = getVars.apply(((ProjectionPlanNode) userOp).getProjection());

                if (viewVars.isPresent() && queryVars.isPresent()) {
                    // Example: if the user projects {1, 3} and the view projects {1}, the
                    // difference {3} is a variable the view hides, and the mapping fails. If the
                    // user projects {1} and the view projects {1, 3}, the difference is empty and
                    // the mapping succeeds.
                    Set<Integer> unprojectedVars = Sets.difference(queryVars.get(), viewVars.get());
                    // The residual of the join below answers for the projection, if the cache can
                    // answer it alone: no residual scans, and constants only on projected vars.
                    ResidualMatching residual = Iterables.getOnlyElement(tm.getNodeMappings().row(((ProjectionPlanNode) viewOp).getArg()).values());

                    if (unprojectedVars.isEmpty() && residual.getScans().isEmpty() && viewOp.getAllVars().containsAll(residual.getConstantConstraints().keySet())) {
                        return new AbstractMap.SimpleEntry<BiMap<Integer, Integer>, ResidualMatching>(HashBiMap.create(), residual);
                    }
                }
            }
        }

        // The plans are rendered only when trace is enabled, because the rendering is costly.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Failed to map nodes:\n"
                    + "view=" + PlanUtil.toString(viewOp) + "\n"
                    + "query=" + PlanUtil.toString(userOp));
        }
        return null;
    }
}
