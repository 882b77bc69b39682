/*
 * Keeps a set of MongoDB relational queries that are joined together, and tries to keep that set
 * small as queries are added. Each query's relation is expected to be an UnwoundRel over one
 * collection. tryAdd checks a new query against the held queries: a mismatch on a shared variable
 * rejects it. A query over the same unwound arrays that joins on a key of both sides is merged
 * into one widened scan, and otherwise the new query is added alongside. Every successful add
 * returns a new MongoJoin sharing the context and plan-node function, and toPlanNode maps the held
 * queries to plan nodes.
 */
package com.selrobex.drasator.virtual.vega.mongo;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.TranslationResult;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A Join result for mongodb which can be minimally coalesced. In particular, we support efficiently joining
 * on all elements of unwound *arrays* at the same time.
 *
 */
@Deprecated
public class MongoJoin extends TranslationResult {

    private final RelBuilderContext mRelBldCtx;
    private final Function<RelQuery, PlanNode> toPlanNode;
    private ImmutableSet<RelQuery> joinedQueries;

    public MongoJoin(final RelBuilderContext theRelBldCtx, final Function<RelQuery, PlanNode> theToPlanNode, final Set<RelQuery> theJoinedQueries ) {
        mRelBldCtx = theRelBldCtx;
        toPlanNode = theToPlanNode;

        joinedQueries = ImmutableSet.copyOf(theJoinedQueries);
    }

    /**
     * Queries are visited in set iteration order; the first that cannot join rejects the new
     * query, and the first that can coalesce ends the loop, so later queries are not checked.
     */
    public Optional<MongoJoin> tryAdd(RelQuery newQuery) {
        for (RelQuery q : joinedQueries) {
            if (!canJoin(q, newQuery)) {
                return Optional.empty();
            }
            if (canCoalesce(q, newQuery)) {
                return Optional.of(doCoalesce(q, newQuery));
            }
        }
        return Optional.of(new MongoJoin(mRelBldCtx, toPlanNode, Sets.union(joinedQueries, Sets.newHashSet(newQuery))));
    }

    /**
     * Checks to see if a two {@link RelQuery} can be joined. We currently support
     * joins on shared columns with the same column name. Furthermore the values from the two columns
     * must be printed the same, or must be print different forms of the same URI.
     */
    private boolean canJoin(RelQuery left, RelQuery right) {

        // With no shared variables allMatch over an empty stream is true, so such queries always
        // join as a cross product.
        Set<Integer> sharedVars = Sets.intersection(left.getVarBindings().keySet(), right.getVarBindings().keySet());

        return sharedVars.stream()
                .map(v -> Pair.create(left.getVarBindings().get(v), right.getVarBindings().get(v)))
                .allMatch(p -> p.first.compareTo(Optional.of(mRelBldCtx), p.second, new FieldConstraints.Builder()));
    }

    /**
     * To be coalesced, output of the arrays unwound in each query must contain all elements on unwound arrays
     * in both queries, and each query must join on a key for each relation.
     */
    private boolean canCoalesce(RelQuery left, RelQuery right) {

        UnwoundRel leftRel = (UnwoundRel) left.getRelNode();
        UnwoundRel rightRel = (UnwoundRel) right.getRelNode();

        // Both sides must scan the same collection, otherwise this throws IllegalStateException.
        Preconditions.checkState(leftRel.getCollectionName().equals(rightRel.getCollectionName()));

        Set<Integer> sharedVars = Sets.intersection(left.getVarBindings().keySet(), right.getVarBindings().keySet());

        boolean leftJoinedOnKey = isSupersetOfKey(left, sharedVars);
        boolean rightJoinedOnKey = isSupersetOfKey(right, sharedVars);

        ImmutableSet<PathRef> leftArrays = getUnwoundArrays(left);
        ImmutableSet<PathRef> rightArrays = getUnwoundArrays(right);

        // For example, both sides unwinding exactly {items} and each joining on paths that cover
        // one of its key sets coalesce; unwinding {items} against {items, tags} never does.
        if (leftArrays.equals(rightArrays))
            return leftJoinedOnKey && rightJoinedOnKey;
        else
            return false;

    }

    /**
     * Builds one projection covering both queries: curr's columns keep their indexes and other's
     * columns reuse a column with the same path or are appended. If curr projects [a, b] and other
     * projects [b, c], other's b maps to field 1 and c becomes field 2.
     */
    private MongoJoin doCoalesce(RelQuery curr, RelQuery other) {

        UnwoundRel currRel = (UnwoundRel) curr.getRelNode();
        UnwoundRel toMergeRel = (UnwoundRel) other.getRelNode();

        Set<PathRef> newArrays = Sets.union(currRel.getUnwoundArrays(), toMergeRel.getUnwoundArrays());
        // The merged relation is built with no key sets, so isSupersetOfKey is false for it and it
        // cannot coalesce again.
        Set<Set<PathRef>> newKeys = Sets.newHashSet();
        List<Pair<PathRef, String>> newProjection = Lists.newArrayList(currRel.getProjection());

        Map<PathRef, FieldRef> pathToFr = Maps.newHashMap(
            IntStream.range(0, currRel.getProjection().size())
                .mapToObj(i -> {
                    Pair<PathRef, String> projExpr = currRel.getProjection().get(i);
                    return Pair.<PathRef, FieldRef>create(projExpr.first, new FieldRef(0, i, projExpr.first.getType()));
                })
                .collect(Pair.toMap()));

        // Variables already bound by curr keep curr's binding; only variables new in other are
        // rewritten to the merged columns below.
        HashMap<Integer, TermMap> newVarBindings = Maps.newHashMap(curr.getVarBindings());

        Map<FieldRef, FieldRef> otherToNewFrs =
            other.getVarBindings().values().stream()
                 .map(TermMap::getFieldRefs)
                 .flatMap(Collection::stream)
                 .map(fr -> Pair.create(fr, toMergeRel.getProjection().get(fr.getField())))
                 .map(Pair.liftOverSecond(pathRefAndName -> {
                         FieldRef fr = pathToFr.get(pathRefAndName.first);
                         if (fr == null) {
                             fr = new FieldRef(0, newProjection.size(), pathRefAndName.first.getType());
                             newProjection.add(pathRefAndName);
                             pathToFr.put(pathRefAndName.first, fr);
                         }
                         return fr;
                     }))
                 .collect(Pair.toMap());

        // Update termMaps with new Fr(0, x) references.
        Sets.difference(other.getVarBindings().keySet(), curr.getVarBindings().keySet())
            .stream()
            .map(v -> Pair.create(v, other.getVarBindings().get(v)))
            .map(Pair.liftOverSecond(TermMap.liftOverFieldRefs(otherToNewFrs::get)))
            .forEach(Pair.pairBiConsumer(newVarBindings::put));

        // The new relation is just a changed table scan
        UnwoundRel newRel = new UnwoundRel(
            mRelBldCtx.getCluster(), mRelBldCtx.mRelBuilder.getTypeFactory(), currRel.getCollectionName(),
            currRel.getRowCount(), newArrays, newKeys, newProjection);

        // build the new query
        Set<RelQuery> newJoined = Sets.newHashSet(joinedQueries);
        // The merged query replaces curr; the added query is absorbed and not kept on its own.
        Preconditions.checkState(newJoined.remove(curr));
        newJoined.add(new SimpleRelQuery(mRelBldCtx, newRel, newVarBindings));

        return new MongoJoin(mRelBldCtx, toPlanNode, newJoined);
    }

    /**
     * Collects the projected paths behind the field refs of the given variables and reports
     * whether they contain every path of some key set; a relation with no keys gives false.
     */
    private static boolean isSupersetOfKey(RelQuery q, Set<Integer> vars) {
        UnwoundRel rel = (UnwoundRel) q.getRelNode();

        Set<PathRef> joinedPaths =
        vars.stream()
            .map(q.getVarBindings()::get)
            .map(TermMap::getFieldRefs)
            .flatMap(Collection::stream)
            .map(FieldRef::getField)
            .map(rel.getProjection()::get)
            .map(Pair::first)
            .collect(Collectors.toSet());

        // the join is on a key of the relation when it covers one of its key sets
        return rel.getKeys().stream().anyMatch(joinedPaths::containsAll);
    }

    private static ImmutableSet<PathRef> getUnwoundArrays(RelQuery q) {
        return ((UnwoundRel) q.getRelNode()).getUnwoundArrays();
    }

    @Override
    public PlanNode toPlanNode() {
        // TODO: Should the join be represented in the plan?
        if (joinedQueries.isEmpty()) {
            // An empty join maps to the singleton plan node and a single query maps straight
            // through the supplied function.
            return PlanNodes.singleton();
        }
        else if (joinedQueries.size() == 1) {
            return toPlanNode.apply(joinedQueries.iterator().next());
        }
        else {
            // Several queries become a scope over the set of their plan nodes.
            return PlanNodes.scopeOf(
                Sets.newHashSet(joinedQueries).stream()
                    .map(toPlanNode)
                    .collect(Collectors.toSet()));
        }
    }

    @Override
    public Type getType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int compareTo(TranslationResult o) {
        // Results of different classes order by simple class name; two MongoJoins compare their
        // query sets element by element in iteration order, using RelQuery's natural ordering.
        if (!this.getClass().equals(o.getClass())) {
            return this.getClass().getSimpleName().compareTo(o.getClass().getSimpleName());
        } else {
            MongoJoin other = (MongoJoin) o;
            return Ordering.<RelQuery>natural().lexicographical().compare(joinedQueries, other.joinedQueries);
        }
    }
}
