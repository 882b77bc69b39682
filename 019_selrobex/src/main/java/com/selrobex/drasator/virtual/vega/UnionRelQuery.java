/*
 * Represents a union of alternative RelQuery values kept in a sorted set, so alternatives that
 * compare equal are held once. join, bind, unbind and both constrain forms apply to every
 * alternative and drop those that give no result. A single surviving alternative is returned
 * alone, and none at all gives an empty Optional. The Calcite plan and variable bindings come from
 * one union of all alternatives, built through the RelBuilderContext on first use. toPlanNode
 * instead unions the plan nodes of the alternatives.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;

public class UnionRelQuery extends AbstractRelQuery implements ToPlanNode {
    private final RelBuilderContext mRelBldCtx;
    private final SortedSet<RelQuery> mArgs;
    /**
     * Built on the first call of getRelNode or getVarBindings and never rebuilt, so it reflects
     * the alternatives held at that time.
     */
    private RelQuery mRelQuery;

    public UnionRelQuery(RelBuilderContext theRelBldCtx, SortedSet<RelQuery> theArgs) {
        super(theRelBldCtx);
        mRelBldCtx = theRelBldCtx;
        mArgs = theArgs;
    }

    public int size() {
        return mArgs.size();
    }

    public Set<RelQuery> getArgs() {
        return mArgs;
    }

    /**
     * Only a single alternative is unwrapped; an empty union is returned as is.
     */
    public RelQuery simplify() {
        if(mArgs.size() == 1) {
            return Iterables.getLast(mArgs);
        } else {
            return this;
        }
    }

    /**
     * Joins every given query with every alternative: two alternatives and three queries give up
     * to six, fewer when joins fail or results compare equal. The result is not collapsed here, so
     * it may hold zero or one alternative.
     */
    public UnionRelQuery expand2(Stream<RelQuery> queries) {
        final SortedSet<RelQuery> newArgs =
                queries.flatMap(mappedq -> mArgs.stream().map(arg -> RelQuery.join(arg, mappedq)))
                       .filter(Optional::isPresent)
                       .map(Optional::get)
                       .collect(Collectors.toCollection(TreeSet::new));
        return new UnionRelQuery(mRelBldCtx, newArgs);
    }

    @Override
    public RelNode getRelNode() {
        return getRelQuery().getRelNode();
    }

    private RelQuery getRelQuery() {
        if(mRelQuery == null) {
            // No alternatives gives the context's empty query. Otherwise the alternatives fold
            // left, so a, b, c becomes union(union(a, b), c), and the get cannot fail because the
            // set is not empty.
            if(isEmptyGuaranteed()) {
                mRelQuery = mRelBldCtx.empty();
            } else {
                mRelQuery = mArgs.stream()
                                 .map(RelQuery.class::cast)
                                 .reduce(mRelBldCtx::union)
                                 .get();
            }
        }
        return mRelQuery;
    }

    @Override
    public ImmutableMap<Integer, TermMap> getVarBindings() {
        return getRelQuery().getVarBindings();
    }

    @Override
    public boolean isEmptyGuaranteed() {
        return mArgs.isEmpty();
    }

    private Optional<? extends RelQuery> forAllArgs(Function<RelQuery, Optional<? extends RelQuery>> m) {
        final SortedSet<RelQuery> newArgs = mArgs.stream()
                                                 .map(m)
                                                 .filter(Optional::isPresent)
                                                 .map(Optional::get)
                                                 .collect(Collectors.toCollection(TreeSet::new));

        // Sizes are taken after the set has merged results that compare equal, so two alternatives
        // that map to equal queries yield one query, not a union.
        switch(newArgs.size()) {
            case 0:
                return Optional.empty();
            case 1:
                return Optional.of(Iterables.getLast(newArgs));
            default:
                return Optional.of(new UnionRelQuery(mRelBldCtx, newArgs));
        }
    }

    @Override
    public Optional<? extends RelQuery> join(RelQuery other) {
        return forAllArgs(q -> RelQuery.join(q, other));
    }

    public Optional<? extends RelQuery> joinToUnion(UnionRelQuery other) {
        // Wrapping with Optional::of keeps every joined pair and only applies the collapse for
        // zero or one alternative.
        return expand2(other.mArgs.stream()).forAllArgs(Optional::of);
    }

    @Override
    public Optional<? extends RelQuery> bind(int var, TermMap tm, boolean allowNull) {
        return forAllArgs(q -> q.bind(var, tm, allowNull));
    }

    @Override
    public RelQuery unbind(int var) {
        // With no alternatives, forAllArgs gives an empty Optional and this get throws
        // NoSuchElementException.
        return forAllArgs(q -> Optional.of(q.unbind(var))).get();
    }

    @Override
    public Optional<? extends RelQuery> constrain(TermMap tm, Value val) {
        return forAllArgs(q -> q.constrain(tm, val));
    }

    @Override
    public Optional<? extends RelQuery> constrain(Expression expr) {
        return forAllArgs(q -> q.constrain(expr));
    }

    @Override
    public Enum order() {
        return RelQuery.Implementations.UNION;
    }

    @Override
    public int compareTo(RelQuery o) {
        if(o == this) {
            return 0;
        } else {
            // When compareOrder ties, o is treated as a union and must share the same context,
            // else IllegalArgumentException. The smaller union then sorts first, and equal sizes
            // are decided by the first pair of alternatives, in sorted order, that differ.
            int c = compareOrder(o);
            if(c == 0) {
                final UnionRelQuery other = (UnionRelQuery) o;
                Preconditions.checkArgument(mRelBldCtx == other.mRelBldCtx);
                c = Integer.compare(mArgs.size(), other.mArgs.size());
                if(c == 0) {
                    c = Streams.zip(mArgs.stream(), other.mArgs.stream(), Pair::create)
                               .map(Pair.pairBiFunction(Comparable::compareTo))
                               .filter(i -> i != 0)
                               .findFirst()
                               .orElse(0);
                }
            }
            return c;
        }
    }

    @Override
    public PlanNode toPlanNode(Function<RelQuery, PlanNode> relQueryImplementor) {
        // Unlike getRelNode, the plan is built per alternative and joined with PlanNodes.union,
        // folded left; an empty union gives the empty plan node.
        switch(mArgs.size()) {
            case 0:
                return PlanNodes.empty();
            case 1:
                return relQueryImplementor.apply(Iterables.getLast(mArgs));
            default:
                return mArgs.stream()
                            .map(relQueryImplementor)
                            .reduce(PlanNodes::union)
                            .get();
        }
    }

    /**
     * Holds one alternative, the singleton conjunctive query, while empty below holds none and so
     * reports isEmptyGuaranteed.
     */
    static UnionRelQuery singleton(RelBuilderContext relBldCtx) {
        return new UnionRelQuery(relBldCtx, Sets.newTreeSet(Collections.singleton(ConjunctiveQueries.singleton(relBldCtx))));
    }

    static UnionRelQuery empty(RelBuilderContext relBldCtx) {
        return new UnionRelQuery(relBldCtx, Sets.newTreeSet());
    }

    /**
     * The given set is stored without copying, so later changes to it show through getArgs and any
     * cached union not yet built.
     */
    public static UnionRelQuery of(RelBuilderContext theRelBldCtx, SortedSet<RelQuery> theQueries) {
        return new UnionRelQuery(theRelBldCtx, theQueries);
    }
}
