/*
 * Accumulates translated relational queries into an immutable join state over collection-backed
 * unwound rels. tryAdd checks a new query against the queries already held and, depending on the
 * result, merges it into one of them, adds it as a separate member, or rejects it. Each successful
 * tryAdd returns a new MongoJoin that shares the same builder context and plan function.
 * toPlanNode finally turns the held queries into one plan node or a scope of nodes.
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
 * A class that represents one or more {@link RelQuery} objects that have been joined while also allowing for rewriting
 * and peephole optimization.
 */
public class MongoJoin extends TranslationResult {

  private final RelBuilderContext mRelBldCtx;
  private final Function<RelQuery, PlanNode> toPlanNode;
  /**
   * Immutable, so tryAdd and doCoalesce build a new MongoJoin instead of changing this one; its
   * iteration order also drives compareTo.
   */
  private ImmutableSet<RelQuery> joinedQueries;

  public MongoJoin(RelBuilderContext theRelBldCtx,
                   Function<RelQuery, PlanNode> theToPlanNode,
                   Set<RelQuery> theJoinedQueries) {
    mRelBldCtx = theRelBldCtx;
    toPlanNode = theToPlanNode;
    joinedQueries = ImmutableSet.copyOf(theJoinedQueries);
  }

  /**
   * Attempts to add a RelQuery to the intermediate representation of a join result. If the query can be coalesced
   * with an already joined query (same unwound arrays and joined on the key), the two are merged into a single query;
   * otherwise the query is added as a separate member. Returns empty if the query cannot be joined.
   */
  public Optional<MongoJoin> tryAdd(RelQuery newQuery) {
    // The loop returns at the first query that can be coalesced, so canJoin is checked only
    // against queries visited before it; with no queries held the loop is skipped and the new
    // query becomes the only member.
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
   * For every variable id bound by both queries, the two term maps must compare as compatible;
   * with no shared variables allMatch is true, so the pair is joinable.
   */
  private boolean canJoin(RelQuery left, RelQuery right) {
    Set<Integer> sharedVars = Sets.intersection(left.getVarBindings().keySet(), right.getVarBindings().keySet());
    return sharedVars.stream()
            .map(v -> Pair.create(left.getVarBindings().get(v), right.getVarBindings().get(v)))
            .allMatch(p -> p.first.compareTo(mRelBldCtx, p.second, new FieldConstraints.Builder()));
  }

  private boolean canCoalesce(RelQuery left, RelQuery right) {
    UnwoundRel leftRel = (UnwoundRel) left.getRelNode();
    UnwoundRel rightRel = (UnwoundRel) right.getRelNode();
    // Throws IllegalStateException when the two queries name different collections.
    Preconditions.checkState(leftRel.getCollectionName().equals(rightRel.getCollectionName()));
    Set<Integer> sharedVars = Sets.intersection(left.getVarBindings().keySet(), right.getVarBindings().keySet());

    boolean leftJoinedOnKey = isSupersetOfKey(left, sharedVars);
    boolean rightJoinedOnKey = isSupersetOfKey(right, sharedVars);
    ImmutableSet<PathRef> leftArrays = getUnwoundArrays(left);
    ImmutableSet<PathRef> rightArrays = getUnwoundArrays(right);
    // Coalescing needs identical unwound arrays, and on each side the fields bound to shared
    // variables must cover that side's key paths.
    if (leftArrays.equals(rightArrays)) {
      return leftJoinedOnKey && rightJoinedOnKey;
    } else {
      return false;
    }
  }

  private MongoJoin doCoalesce(RelQuery curr, RelQuery other) {
    UnwoundRel currRel = (UnwoundRel) curr.getRelNode();
    UnwoundRel toMergeRel = (UnwoundRel) other.getRelNode();
    // canCoalesce has already required equal arrays, so this union equals either side's set; the
    // key is taken from the current rel.
    Set<PathRef> newArrays = Sets.union(currRel.getUnwoundArrays(), toMergeRel.getUnwoundArrays());
    Set<PathRef> newKey = Sets.newHashSet(currRel.getKey());

    List<Pair<PathRef, String>> newProjection = Lists.newArrayList(currRel.getProjection());
    Map<PathRef, FieldRef> pathToFr = IntStream.range(0, currRel.getProjection().size())
            .mapToObj(i -> {
              Pair<PathRef, String> projExpr = currRel.getProjection().get(i);
              return Pair.create(projExpr.first, new FieldRef(0, i, projExpr.first.getType()));
            }).collect(Pair.toMap());

    HashMap<Integer, TermMap> newVarBindings = Maps.newHashMap(curr.getVarBindings());
    // Each field ref used by other's bindings is rewritten: a path curr already projects reuses
    // curr's field, otherwise the path and other's name are appended. E.g. curr projects [a.x,
    // a.y] and other [a.y, a.z]: other's field 0 (a.y) becomes field 1, and field 1 (a.z) is
    // appended as field 2.
    Map<FieldRef, FieldRef> otherToNewFrs = other.getVarBindings().values().stream()
            .map(TermMap::getFieldRefs)
            .flatMap(Collection::stream)
            .map(fr -> Pair.create(fr, toMergeRel.getProjection().get(fr.getField())))
            .map(Pair.liftOverSecond(pathRefAndName -> {
              FieldRef fr = pathToFr.get(pathRefAndName.first);
              if (fr == null) {
                fr = new FieldRef(0, newProjection.size(), pathRefAndName.first.getType());
                newProjection.add(pathRefAndName);
              }
              return fr;
            })).collect(Pair.toMap());
    // Variables bound by both queries keep curr's term map; only those bound solely by other are
    // copied, with their field refs translated.
    Sets.difference(other.getVarBindings().keySet(), curr.getVarBindings().keySet()).stream()
            .map(v -> Pair.create(v, other.getVarBindings().get(v)))
            .map(Pair.liftOverSecond(TermMap.liftOverFieldRefs(otherToNewFrs::get)))
            .forEach(Pair.pairBiConsumer(newVarBindings::put));

    UnwoundRel newRel = new UnwoundRel(mRelBldCtx.getCluster(),
            mRelBldCtx.mRelBuilder.getTypeFactory(),
            currRel.getCollectionName(),
            currRel.getRowCount(),
            newArrays,
            newKey,
            newProjection);

    Set<RelQuery> newJoined = Sets.newHashSet(joinedQueries);
    // The check throws if curr is not a member of this join; the merged query then takes its
    // place.
    Preconditions.checkState(newJoined.remove(curr));
    newJoined.add(new SimpleRelQuery(mRelBldCtx, newRel, newVarBindings));
    return new MongoJoin(mRelBldCtx, toPlanNode, newJoined);
  }

  /**
   * Resolves the variables' field refs through the projection to paths and reports whether those
   * paths include every key path; an empty key always passes.
   */
  private static boolean isSupersetOfKey(RelQuery q, Set<Integer> vars) {
    UnwoundRel rel = (UnwoundRel) q.getRelNode();
    Set<PathRef> joinedPaths = vars.stream()
            .map(q.getVarBindings()::get)
            .map(TermMap::getFieldRefs)
            .flatMap(Collection::stream)
            .map(FieldRef::getField)
            .map(rel.getProjection()::get)
            .map(Pair::first)
            .collect(Collectors.toSet());
    return joinedPaths.containsAll(rel.getKey());
  }

  private static ImmutableSet<PathRef> getUnwoundArrays(RelQuery q) {
    return ((UnwoundRel) q.getRelNode()).getUnwoundArrays();
  }

  @Override
  public PlanNode toPlanNode() {
    // No queries yields the singleton plan node, one query is converted directly, and several
    // become a scope of their converted nodes.
    if (joinedQueries.isEmpty()) {
      return PlanNodes.singleton();
    } else if (joinedQueries.size() == 1) {
      return toPlanNode.apply(joinedQueries.iterator().next());
    } else {
      return PlanNodes.scopeOf(Sets.newHashSet(joinedQueries).stream()
              .map(toPlanNode).collect(Collectors.toSet()));
    }
  }

  @Override
  public int compareTo(TranslationResult o) {
    // Results of different classes order by simple class name; two MongoJoins compare
    // lexicographically over their queries in set iteration order.
    if (!this.getClass().equals(o.getClass())) {
      return getClass().getSimpleName().compareTo(o.getClass().getSimpleName());
    } else {
      MongoJoin other = (MongoJoin) o;
      return Ordering.natural().lexicographical().compare(joinedQueries, other.joinedQueries);
    }
  }

}
