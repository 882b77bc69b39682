/*
 * Pairs a triples map's subject map with one predicate map and one object map, so that a triple
 * pattern's subject, predicate and object can be bound to them. bindQuery starts from the triples
 * map's per-thread query and threads it through the three bindings, then turns the result into a
 * conjunctive query. Candidates sort after compareOrder by predicate, subject and object text.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.virtual.vega.ConjunctiveQueries;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.google.common.base.Preconditions;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

public class ConstantPredicateCandidate implements MappingCandidate {

  private final TriplesMap mTriplesMap;
  private final PrimitiveTermMap mPredicate;
  private final PrimitiveTermMap mObjectMap;

  ConstantPredicateCandidate(TriplesMap theTriplesMap, PrimitiveTermMap thePredicate, PrimitiveTermMap theObjectMap) {
    mTriplesMap = theTriplesMap;
    mPredicate = thePredicate;
    mObjectMap = Preconditions.checkNotNull(theObjectMap);
  }

  @Override
  public String toString() {
    return String.format("%s -> %s -> %s", mTriplesMap.getSubjectMap(), mPredicate, mObjectMap);
  }

  @Override
  public Optional<? extends RelQuery> bindQuery(RelBuilderContext relBldCtx, QueryTerm subj, QueryTerm pred, QueryTerm obj) {
    // Each binding function maps an optional query through constrainOrBind, so an empty result
    // from any step stops the rest.
    BiFunction<QueryTerm, PrimitiveTermMap, Function<Optional<? extends RelQuery>, Optional<? extends RelQuery>>> bind =
      (qt, tm) -> qOpt -> qOpt.flatMap(q -> q.constrainOrBind(qt, tm));
    // compose applies its argument first, so the predicate is bound first, then the object, then
    // the subject.
    return bind.apply(subj, mTriplesMap.getSubjectMap())
      .compose(bind.apply(obj, mObjectMap))
      .compose(bind.apply(pred, mPredicate))
      .apply(Optional.of(MappingCandidate.getThreadLocal(relBldCtx, mTriplesMap)))
      .map(q -> ConjunctiveQueries.toCq(relBldCtx, q));
  }

  @Override
  public int compareTo(MappingCandidate o) {
    int c = compareOrder(o);
    if (c == 0) {
      // The cast relies on an equal compareOrder result meaning the other candidate is also a
      // ConstantPredicateCandidate.
      ConstantPredicateCandidate other = (ConstantPredicateCandidate) o;
      c = mPredicate.toString().compareTo(other.mPredicate.toString());
      if (c == 0) {
        c = mTriplesMap.getSubjectMap().toString().compareTo(other.mTriplesMap.getSubjectMap().toString());
      }
      if (c == 0) {
        c = mObjectMap.toString().compareTo(other.mObjectMap.toString());
      }
    }
    return c;
  }

  @Override
  public Enum order() {
    return Implementations.CONSTANT;
  }

}
