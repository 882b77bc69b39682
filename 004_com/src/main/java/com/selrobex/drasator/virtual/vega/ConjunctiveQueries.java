/*
 * Static helpers for building and reshaping ConjunctiveQuery values. The singleton query is the
 * identity for joins: joining with it returns the other side. The empty query makes every join,
 * bind and constrain fail by returning Optional.empty. toCq wraps any RelQuery as a one-input
 * ConjunctiveQuery. incFieldRefInputBy shifts input indices when two input lists are concatenated.
 * pushFiltersToInputs moves constraints that involve only a single input into that input's RelNode
 * as filters, and carries every other constraint forward.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;

public class ConjunctiveQueries {

    /**
     * Built with the one-argument constructor, so it has no inputs, bindings, constraints or
     * projections. isSingleton returning true is what makes ConjunctiveQuery.joinToCq return the
     * other operand unchanged.
     */
    public static ConjunctiveQuery singleton(final RelBuilderContext theRelBldCtx) {

        return new ConjunctiveQuery(theRelBldCtx) {

            @Override
            public boolean isEmpty() {
                return false;
            }

            @Override
            public boolean isEmptyGuaranteed() {
                return false;
            }

            @Override
            protected boolean isSingleton() {
                return true;
            }

            @Override
            public Optional<ConjunctiveQuery> join(RelQuery other) {
                // Joining with the singleton returns the other query itself. A non-conjunctive
                // query is first wrapped through toCq.
                if (other instanceof ConjunctiveQuery) {
                    return Optional.of((ConjunctiveQuery)other);
                }
                else {
                    return Optional.of(ConjunctiveQueries.toCq(mRelBldCtx, other));
                }
            }

            @Override
            public String toString() {
                return "Singleton";
            }
        };
    }

    /**
     * Each get() builds a new empty query rather than sharing one instance.
     */
    public static Supplier<ConjunctiveQuery> emptySupplier(RelBuilderContext theRelBldCtx) {
        return () -> empty(theRelBldCtx);
    }

    /**
     * isEmpty and isEmptyGuaranteed both return true. Because joinToCq checks other.isEmpty()
     * first, joining any ConjunctiveQuery with this one also fails.
     */
    public static ConjunctiveQuery empty(final RelBuilderContext theRelBldCtx) {
        return new ConjunctiveQuery(theRelBldCtx) {

            @Override
            public boolean isEmptyGuaranteed() {
                return true;
            }

            @Override
            public boolean isEmpty() {
                return true;
            }

            @Override
            public boolean isSingleton() {
                return false;
            }

            @Override
            public Optional<ConjunctiveQuery> join(RelQuery other) {
                return Optional.empty();
            }

            @Override
            public Optional<RelQuery> bind(int var, TermMap tm, boolean allowNull) {
                return Optional.empty();
            }

            @Override
            public Optional<RelQuery> constrain(TermMap tm, Value val) {
                return Optional.empty();
            }

            @Override
            public RelNode getRelNode() {
                // The plan comes from the context's own empty query, not from CqToRelNode.
                return theRelBldCtx.empty().getRelNode();
            }

            @Override
            public String toString() {
                return "Empty";
            }
        };
    }

    /**
     * A ConjunctiveQuery is returned as is. Any other query becomes either the empty query or a
     * single-input query that keeps its var bindings and has no constraints, projections or
     * assured bindings.
     */
    public static ConjunctiveQuery toCq(final RelBuilderContext theRelBuilderContext, final RelQuery theRelQuery) {
        if (theRelQuery instanceof ConjunctiveQuery) {
            return (ConjunctiveQuery)theRelQuery;
        }
        else {
            if (theRelQuery.isEmpty()) {
                return ConjunctiveQueries.empty(theRelBuilderContext);
            }
            else {
                return new ConjunctiveQuery(theRelBuilderContext,
                                            theRelQuery.getVarBindings(),
                                            Collections.singletonList(theRelQuery.getRelNode()),
                                            new FieldConstraints(),
                                            ImmutableList.of(),
                                            ImmutableSet.of());
            }
        }
    }

    /**
     * Input -1 marks a reference to a projection expression, so it is never shifted. Example: with
     * inc = 3, a ref to input 1 becomes input 4, and a ref to input -1 stays -1.
     */
    public static UnaryOperator<FieldRef> incFieldRefInputBy(final int inc) {
        UnaryOperator<Integer>
                incInput = input -> (input == -1) ? input : input + inc;
        return FieldRef.liftOverInput(incInput);
    }



    /**
     * For each input in order, the input is pushed on the RelBuilder stack, filters are added, and
     * build() pops the result back into the same slot. The push must come before the filters and
     * the build after them, or the filters would apply to the wrong stack entry.
     */
    public static ConjunctiveQuery pushFiltersToInputs(final RelBuilderContext relBldCtx, ConjunctiveQuery cq) {
        List<RelNode> inputs = Lists.newArrayList(cq.getInputs());
        FieldConstraints oldFc = cq.getFieldConstraints();
        FieldConstraints.Builder newFc = new FieldConstraints.Builder();
        for (int input = 0; input < inputs.size(); input++) {
            relBldCtx.mRelBuilder.push(inputs.get(input));
            // Constant equalities on this input become literal-comparison filters, sorted by field
            // ref so they come out in a fixed order.
            oldFc.constantsForInput(input)
                .sorted(Comparator.comparing(Pair::first))
                .map(Pair.pairBiFunction(relBldCtx::exprToLiteralComparison))
                .forEach(relBldCtx.mRelBuilder::filter);
            // Field equalities whose both sides are on this input become equals filters; distinct
            // stops a repeated pair from adding the same filter twice.
            oldFc.pairsForInputFilterTargetNoConst(input, FieldRef.isInput(input))
                .sorted(Pair.comparator())
                .distinct()
                .map(Pair.pairBiFunction(relBldCtx.mRelBuilder::equals))
                .forEach(relBldCtx.mRelBuilder::filter);
            // Equalities that link this input to a different input cannot be expressed in one
            // input, so they stay as constraints.
            oldFc.pairsForInputFilterTargetNoConst(input, FieldRef.isInput(input).negate())
                .forEach(Pair.pairBiConsumer(newFc::addFieldEquality));

            inputs.set(input, relBldCtx.mRelBuilder.build());
        }

        // Constraints on projection expressions (input -1) and opaque constraints are not tied to
        // a single input, so they are copied unchanged.
        oldFc.constantsForInput(-1).forEach(Pair.pairBiConsumer(newFc::addConstantEquality));
        oldFc.pairsForInput(-1).forEach(Pair.pairBiConsumer(newFc::addFieldEquality));
        oldFc.getOpaqueConstraints().forEach(newFc::addOpaqueConstraint);

        return new ConjunctiveQuery(relBldCtx,
                                    cq.getRawVarBindings(),
                                    inputs,
                                    newFc.build(),
                                    cq.getProjExprs(),
                                    cq.getAssuredBindings());
    }

}
