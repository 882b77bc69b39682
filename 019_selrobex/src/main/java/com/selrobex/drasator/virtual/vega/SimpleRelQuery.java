/*
 * A relational query over a single RelNode, with variable numbers bound to term maps and a set of
 * variables treated as assured. Instances are immutable. Binding and constraining never change
 * this object: they convert it to a conjunctive query through ConjunctiveQueries.toCq and delegate
 * the work. compareTo orders first by implementation kind, then by the variable bindings, then by
 * the RelNode digest.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.drasator.stark.Value;

import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.calcite.rel.RelNode;

public class SimpleRelQuery extends AbstractRelQuery {


    private final RelNode mRelNode;
    /**
     * Kept sorted by variable number, so iteration and key order are ascending.
     */
    private final ImmutableMap<Integer, TermMap> mVarBindings;
    private final ImmutableSet<Integer> mAssuredVars;

    public SimpleRelQuery(RelBuilderContext theRelBldCtx, RelNode theRelNode, Map<Integer, TermMap> theVarBindings)
    {
        this(theRelBldCtx, theRelNode, theVarBindings, ImmutableSet.of());
    }

    public SimpleRelQuery(RelBuilderContext theRelBldCtx, RelNode theRelNode, Map<Integer, TermMap> theVarBindings, Set<Integer> theAssuredVars)
    {
        super(theRelBldCtx);
        mRelNode = theRelNode;
        // Guava's immutable copies reject null keys and values with NullPointerException.
        mVarBindings = ImmutableSortedMap.copyOf(theVarBindings, Comparator.comparing(Function.identity(), Integer::compareTo));
        mAssuredVars = ImmutableSet.copyOf(theAssuredVars);
    }

    @Override
    public RelNode getRelNode() {
        return mRelNode;
    }

    @Override
    public ImmutableMap<Integer, TermMap> getVarBindings() {
        return mVarBindings;
    }

    @Override
    public ImmutableSet<Integer> getAssuredVars() {
        return mAssuredVars;
    }

    @Override
    public RelQuery unbind(int theVar) {
        // The copy omits the variable's binding and, through the three-argument constructor,
        // starts with an empty assured-variable set.
        return new SimpleRelQuery(
            mRelBldCtx, mRelNode,
            Maps.filterKeys(mVarBindings, key -> key != theVar));
    }

    @Override
    public Optional<? extends RelQuery> bind(int theVar, TermMap theTm, boolean theAllowNull) {
        return ConjunctiveQueries.toCq(mRelBldCtx, this).bind(theVar, theTm, theAllowNull);
    }

    @Override
    public Optional<? extends RelQuery> constrain(TermMap theTm, Value theVal) {
        return ConjunctiveQueries.toCq(mRelBldCtx, this).constrain(theTm, theVal);
    }

    @Override
    public Optional<? extends RelQuery> constrain(Expression theExpr) {
        return ConjunctiveQueries.toCq(mRelBldCtx, this).constrain(theExpr);
    }

    @Override
    public boolean isEmptyGuaranteed() {
        // Always false, so emptiness is never assumed without running the query.
        return false;
    }

    @Override
    public Enum order() {
        return RelQuery.Implementations.SIMPLE;
    }

    @Override
    public int compareTo(RelQuery theO)
    {
        int c = compareOrder(theO);

        // Walks the union of both binding key sets in ascending variable order, and the first
        // variable that differs decides. If this query binds {1, 2} and the other binds only {1}
        // to the same term map, variable 2 gives 1 and this query sorts after the other.
        if (c == 0) {
            // check var binding
            c = Sets.union(mVarBindings.keySet(), theO.getRawVarBindings().keySet()).stream()
                .sorted()
                .map(var -> {
                    TermMap thisBinding = mVarBindings.get(var);
                    TermMap otherBinding = theO.getRawVarBindings().get(var);

                    if (thisBinding != null && otherBinding == null) {
                        return 1;
                    }
                    else if (thisBinding == null && otherBinding != null) {
                        return -1;
                    }
                    else if (thisBinding != null && !thisBinding.equals(otherBinding)) {
                        return thisBinding.toString().compareTo(otherBinding.toString());
                    }

                    return 0;
                })
                .filter(comp -> comp != 0)
                .findFirst()
                .orElse(0);

            if (c == 0) {
                // When kind and bindings tie, the plan digest strings break the tie.
                return getRelNode().getDigest().compareTo(theO.getRelNode().getDigest());
            }
        }

        return c;
    }
}
