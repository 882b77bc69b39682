/*
 * Turns pushed-down plan operators and scans into plan nodes, and by default falls back to running
 * each relational query as a service beneath the original operator. Every relational argument goes
 * through toPlanNode, which adds a minimal projection, merges adjacent filters and hands the query
 * to the implementor function to get a service node. Scans are mapped into a union of conjunctive
 * queries, and each one becomes either a relational result or a local plan node. Relational
 * results are combined through union, and the rest are unioned locally on top. The public
 * translate, union and join methods are the points a subclass can override to keep more work in
 * the relational tree.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Streams;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.rules.FilterMergeRule;

/**
 * Interface that turns pushed down operations into RDBMS operations.
 */
public class VirtualTranslator {
    /**
     * RelBuilder that has been preloaded with schema and settings to build query
     */
    protected final RelBuilderContext mRelBldCtx;
    /**
     * Index of mapped predicates, handed to each new ScanMapper when scans are translated.
     */
    protected final MappedPredicateIndex mMappedPredicateIndex;

    /**
     * Function that takes a query in the form of a relational tree, and creates a
     * service that executose that query in the underlying data source.
     */
    protected final Function<RelQuery, ServiceQuery> mRelQueryImplementor;

    public VirtualTranslator(RelBuilderContext relBldCtx,
                             MappedPredicateIndex mappedPredicateIndex,
                             Function<RelQuery,ServiceQuery> relQueryImplementor) {
        mRelBldCtx = relBldCtx;
        mMappedPredicateIndex = mappedPredicateIndex;
        mRelQueryImplementor = relQueryImplementor;
    }

    /**
     * Called when no translation can be made, and the query thus should be passed back to PlanNodes
     */
    protected PlanNode toPlanNode(RelQuery relQuery){
        // Builds the query's minimal projection through the builder context before any rules run,
        // so the service only returns the columns the query needs.
        RelQuery q = mRelBldCtx.addMinimalProjection(relQuery);

        // merge adjacent filters before handing the query to the implementor
        q = q.replaceRelNode(mRelBldCtx.applyRules(q.getRelNode(), FilterMergeRule.INSTANCE));

        // Wraps the service query produced by the implementor in a plan node, so the relational
        // work runs in the data source.
        return PlanNodes.serviceOf(mRelQueryImplementor.apply(q));
    }

    /**
     * Keeps the operator itself as a plan node evaluated locally, and replaces only its argument
     * with the service node built from the relational query.
     */
    protected TranslationResult unaryFallback(UnaryPlanNode theNode, RelQuery theArg){
        return TranslationResult.of(theNode.toBuilder().arg(toPlanNode(theArg)).build());
    }

    /**
     * Like unaryFallback, but each side becomes its own separate service, and the two sides are
     * combined locally by the rebuilt node.
     */
    protected TranslationResult binaryFallback(BinaryPlanNode theNode, RelQuery left, RelQuery right){
        return TranslationResult.of(theNode.toBuilder().left(toPlanNode(left)).right(toPlanNode(right)).build());
    }

    public TranslationResult translate(ProjectionPlanNode theNode, RelQuery theArg) {
        return unaryFallback(theNode, theArg);
    }

    public TranslationResult translate(FilterPlanNode theNode, RelQuery theArg) {
        return unaryFallback(theNode, theArg);
    }

    public TranslationResult translate(GroupPlanNode theNode, RelQuery theArg) {
        return unaryFallback(theNode, theArg);
    }

    public TranslationResult translate(OrderPlanNode theNode, RelQuery theArg) {
        return unaryFallback(theNode, theArg);
    }

    public TranslationResult translate(ReducedPlanNode theNode, RelQuery theArg) {
        return unaryFallback(theNode, theArg);
    }

    public TranslationResult translate(DistinctPlanNode theNode, RelQuery theArg) {
        return unaryFallback(theNode, theArg);
    }

    public TranslationResult translate(BindPlanNode theNode, RelQuery theArg) {
        return unaryFallback(theNode, theArg);
    }

    /**
     * The path subtree is translated through the caller's callback, and its result is always
     * turned back into a plan node, whether or not it stayed relational.
     */
    public TranslationResult translate(PropertyPathPlanNode theNode, Function<PlanNode, TranslationResult> translator) {
        // just default to translating each subtree separately
        TranslationResult pathTranslated = translator.apply(theNode.getPath());

        return TranslationResult.of(theNode.toBuilder().path(pathTranslated.toPlanNode()).build());
    }

    public TranslationResult translate(ValuesPlanNode theNode) {
        // default to keeping the values nodes exactly the same
        return TranslationResult.of(theNode);
    }

    public TranslationResult translate(SlicePlanNode theNode, RelQuery theArg) {
        return unaryFallback(theNode, theArg);
    }

    /**
     * The base version unions two separate services locally; translate(scans) calls this only when
     * both operands are still relational queries.
     */
    public TranslationResult union(RelQuery left, RelQuery right) {
        return TranslationResult.of(PlanNodes.union(toPlanNode(left), toPlanNode(right)));
    }

    public TranslationResult translate(MinusPlanNode theNode, RelQuery left, RelQuery right) {
        // minus is not translated into the RelNode system
        return binaryFallback(theNode, left, right);
    }

    public TranslationResult translate(JoinPlanNode leftJoin, RelQuery left, RelQuery right) {
        // Only left outer joins are accepted here; any other outer type makes checkArgument throw
        // IllegalArgumentException.
        Preconditions.checkArgument(leftJoin.getOuterType() == OuterType.LeftOuter);

        return binaryFallback(leftJoin, left, right);
    }

    public TranslationResult translate(Iterable<ScanNode> theScans) {
        // A new mapper is built per call, so no mapping state is shared between scan groups.
        ScanMapper scanMapper = new ScanMapper(mRelBldCtx, mMappedPredicateIndex);
        scanMapper.mapScans(theScans);

        Set<ConjunctiveQuery> ucq = scanMapper.getUCQ();

        // When no conjunctive query is produced, the result is EMPTY rather than an empty union.
        if (ucq.isEmpty()) {
            return TranslationResult.EMPTY;
        }

        // Note that not all cqs may me mapped to relational queries
        // split up queries in those you can translate and those you can't
        Map<Boolean, List<TranslationResult>> translatedCqs = ucq
            .stream()
            .map(this::cqToTranslationResult)
            .collect(Collectors.groupingBy(TranslationResult::isRelQuery, Collectors.toList()));

        // add up the set in a union
        List<TranslationResult> relQueriesToUnion = Optional.ofNullable(translatedCqs.get(true)).orElse(Collections.emptyList());

        // The first relational result seeds the union; with none, the seed is EMPTY.
        TranslationResult translatedUnion = relQueriesToUnion.isEmpty() ? TranslationResult.EMPTY : relQueriesToUnion.get(0);

        // append the rest in a union
        for (int i = 1; i < relQueriesToUnion.size(); ++i) {
            TranslationResult curr = relQueriesToUnion.get(i);

            // With the base union, the result after the first merge is a plan node, so later items
            // take the else branch: for A, B and C this gives planUnion(union(A,B), C).
            if (translatedUnion.isRelQuery() && curr.isRelQuery()) {
                translatedUnion = union(translatedUnion.getRelQuery().get(), curr.getRelQuery().get());
            }
            else {
                translatedUnion = TranslationResult.of(PlanNodes.union(translatedUnion.toPlanNode(), curr.toPlanNode()));
            }
        }

        // Now add up the cqs that cannot be translated to sql
        List<TranslationResult> toUnionLocally = Optional.ofNullable(translatedCqs.get(false)).orElse(Collections.emptyList());
        // Local results and the relational union are folded starting from PlanNodes.empty(): for
        // L1, L2 and U this gives union(union(union(empty,L1),L2),U). The relational union is
        // included even when it is EMPTY.
        if(toUnionLocally.size()>0){
            return TranslationResult.of(Streams.concat(toUnionLocally.stream(), Stream.of(translatedUnion))
                .map(TranslationResult::toPlanNode)
                .reduce(PlanNodes.empty(), PlanNodes::union));
        }else{
            return translatedUnion;
        }
    }

    /**
     * CqToLocalScope splits the conjunctive query into relational queries. A single one is
     * returned as is, while several are each turned into a service and joined locally in one
     * scope.
     */
    protected TranslationResult cqToTranslationResult(ConjunctiveQuery cq) {
        CqToLocalScope joiner = new CqToLocalScope(mRelBldCtx, this.getAddNotNullFiltersVirtually(), cq);
        List<RelQuery> queries = joiner.getQueries();

        if (queries.size() == 1) {
            return asTranslationResult(queries.get(0));
        }

        // Each query becomes its own service node, and the services are placed together in a
        // scope.
        PlanNode node = PlanNodes.nodeOrScopeUnwrapped(PlanNodes.scopeOf(Lists.transform(queries, this::toPlanNode)));

        if (!joiner.getGeneratedJoinVariables().isEmpty()) {
            // Variables created only to join the split queries are projected away, so callers see
            // just the conjunctive query's own variables.
            node = PlanNodes.projection(Projection.of(Sets.difference(node.getAllVars(), joiner.getGeneratedJoinVariables()))).arg(node).build();
        }

        return TranslationResult.of(node);
    }

    /**
     * Passed to CqToLocalScope as its not-null filter flag; this class always returns true.
     */
    protected boolean getAddNotNullFiltersVirtually() {
        return true;
    }

    public TranslationResult join(RelQuery left, RelQuery right) {
        // The base join runs both queries as separate services and joins them locally in a scope.
        return TranslationResult.of(PlanNodes.scopeOf(toPlanNode(left), toPlanNode(right)));
    }

    /**
     * No-op hooks called with a hint's properties; subclasses can override them to track hint
     * scope.
     */
    public void beginHint(EnhancedProperties hint) {
    }

    public void endHint(EnhancedProperties hint) {
    }

    protected TranslationResult asTranslationResult(RelQuery q) {
        // An empty query yields EMPTY, so no service is built for it.
        if (q.isEmpty()) {
            return TranslationResult.EMPTY;
        }
        else {
            // Keeps the relational query and records toPlanNode as the way to turn it into a plan
            // node later.
            return TranslationResult.of(q, this::toPlanNode);
        }
    }
}
