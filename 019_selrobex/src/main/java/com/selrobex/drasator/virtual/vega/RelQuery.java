/*
 * Defines a query over relational data as a Calcite plan together with bindings from variable
 * numbers to TermMaps. bind and constrain return an Optional, and an empty result means the query
 * is known to have no answers. constrainOrBind turns each term of a pattern into a constant
 * constraint or a variable binding, going down into embedded triple patterns. The static join
 * chooses, by the kinds of the two queries, which side's join method does the work.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.vega.mapping.StatementTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.drasator.stark.Value;

import java.util.Optional;
import java.util.Set;

import org.apache.calcite.rel.RelNode;

public interface RelQuery extends Comparable<RelQuery>, ClassOrder {
    enum Implementations {
        EMPTY, SIMPLE, CQ, EMPTY_CQ,
        SINGLETON_CQ, UNION, MULTIPLEXED, COALESCE_INTERNAL;
    }


    RelNode getRelNode();

    ImmutableMap<Integer, TermMap> getVarBindings();

    default boolean isSingleton() {
        return false;
    }


    /**
     * By default every bound variable counts as assured.
     */
    default ImmutableSet<Integer> getAssuredVars() {
        return getVarBindings().keySet();
    }


    /**
     * Defaults to the guaranteed check, so a query counts as empty only when its emptiness is
     * certain.
     */
    default boolean isEmpty() {
        return isEmptyGuaranteed();
    }


    boolean isEmptyGuaranteed();

    /**
     * Bind the specified variable to the specified TermMap.
     *
     * @return a new query with the variable bound to the TermMap, or empty if the
     * answer is guaranteed to be empty.
     */
    Optional<? extends RelQuery> bind(int var, TermMap tm, boolean distinctDetermined);

    /**
     * Convenience overload that passes false for distinctDetermined.
     */
    default Optional<? extends RelQuery> bind(int var, TermMap tm) {
        return bind(var, tm, false);
    }


    RelQuery unbind(int var);

    RelQuery clearBindings();


    Optional<? extends RelQuery> constrain(TermMap tm, Value value);

    Optional<? extends RelQuery> constrain(Expression expr);


    /**
     * A constant becomes a value constraint and a variable becomes a binding under its number. An
     * embedded triple pattern matches only a statement TermMap: its subject, predicate and object
     * are applied in turn, and the first empty result ends the chain. Any other TermMap gives
     * empty, meaning no answers, and an unknown kind of term throws IllegalArgumentException.
     */
    default Optional<? extends RelQuery> constrainOrBind(QueryTerm qt, TermMap tm) {
        if (qt.isConstant()) {
            return constrain(tm, qt.getValue().value());
        } else if (qt.isVariable()) {
            return bind(qt.getName(), tm);
        } else if (qt instanceof EmbeddedTriplePattern) {
            if (tm.getType() == TermMap.TermMapType.STATEMENT) {
                EmbeddedTriplePattern embeddedTriplePattern = (EmbeddedTriplePattern) qt;
                StatementTermMap stmtTm = (StatementTermMap) tm;
                return constrainOrBind(embeddedTriplePattern.getSubject(), stmtTm.getSubjectTermMap())
                        .flatMap(q -> q.constrainOrBind(embeddedTriplePattern.getPredicate(), stmtTm.getPredicateTermMap()))
                        .flatMap(q -> q.constrainOrBind(embeddedTriplePattern.getObject(), stmtTm.getObjectTermMap()));
            } else {
                return Optional.empty();
            }
        } else {
            throw new IllegalArgumentException("Unable to handle query term " + qt);
        }
    }


    Optional<? extends RelQuery> join(RelQuery other);

    /**
     * Join two queries
     *
     * @return a new query joining the two, or empty if either is empty
     */
    static Optional<? extends RelQuery> join(RelQuery left, RelQuery right) {
        // Emptiness is checked before anything else, so no join method is called on an empty
        // query.
        if (left.isEmpty() || right.isEmpty()) {
            return Optional.empty();
        }

        /*
         * the easy cases: one of the two is a singleton or a
         * MultiplexedProjection
         */
        if (left.isSingleton()) {
            // A singleton acts as the identity of the join, so the other query is returned
            // unchanged; this check comes before any dispatch on kind.
            return Optional.of(right);
        } else if (right.isSingleton()) {
            return Optional.of(left);
        } else if (left instanceof MultiplexedProjection) {
            return left.join(right);
        } else if (right instanceof MultiplexedProjection) {
            return right.join(left);
        }


        /*
         * the remaining cases: unions first (both if both are unions), then
         * conjunctive queries
         */
        if (left instanceof UnionRelQuery && right instanceof UnionRelQuery) {
            return ((UnionRelQuery) left).joinToUnion((UnionRelQuery) right);
        } else if (left instanceof UnionRelQuery) {
            // When only one side is a union, that side's join is called with the other side as its
            // argument; conjunctive queries are treated the same way below.
            return left.join(right);
        } else if (right instanceof UnionRelQuery) {
            return right.join(left);
        } else if (left instanceof ConjunctiveQuery) {
            return left.join(right);
        } else if (right instanceof ConjunctiveQuery) {
            return right.join(left);
        } else {
            return left.join(right);
        }
    }


    /**
     * Defaults to the same bindings that getVarBindings returns.
     */
    default ImmutableMap<Integer, TermMap> getRawVarBindings() {
        return getVarBindings();
    }


    String getBindingsString();


    RelQuery replaceRelNode(RelNode relNode);


    boolean solutionsDistinctForVars(Set<Integer> vars);
}
