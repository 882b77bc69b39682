/*
 * Supplies factory and helper methods around ConjunctiveQuery, each taking a RelBuilderContext.
 * The singleton query is an identity for joins, and the empty query absorbs every join, bind and
 * constraint by returning no query. Any RelQuery can be wrapped as a conjunctive query with one
 * input. pushFiltersToInputs rewrites a query so that constraints touching only one input become
 * filters on that input, using the context's shared RelBuilder stack, while constraints spanning
 * inputs stay in the query's FieldConstraints.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;

import static com.selrobex.common.base.Pair.pairBiConsumer;
import static com.selrobex.common.base.Pair.pairBiFunction;
import static java.util.Comparator.comparing;

public class ConjunctiveQueries {

    /**
     * Never empty. Joining it with another query returns that query unchanged, and it sorts by the
     * SINGLETON_CQ order.
     */
    public static ConjunctiveQuery singleton(RelBuilderContext theRelBldCtx) {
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
            public boolean isSingleton() {
                return true;
            }

            @Override
            public Optional<? extends RelQuery> join(RelQuery other) {
                return Optional.of(other);
            }

            @Override
            public String toString() {
                return "Singleton";
            }

            @Override
            public Enum order() {
                return RelQuery.Implementations.SINGLETON_CQ;
            }

            @Override
            public int compareTo(RelQuery rq) {
                return compareOrder(rq);
            }
        };
    }

    /**
     * Each call of the supplier creates a new empty query.
     */
    public static Supplier<ConjunctiveQuery> emptySupplier(RelBuilderContext theRelBldCtx) {
        return () -> empty(theRelBldCtx);
    }

    /**
     * Every operation that would refine the query returns Optional.empty. Its RelNode is taken
     * from the context's empty relation, and it sorts by the EMPTY_CQ order.
     */
    public static ConjunctiveQuery empty(RelBuilderContext theRelBldCtx) {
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
            public Optional<ConjunctiveQuery> bind(int var, TermMap tm, boolean allowNull) {
                return Optional.empty();
            }

            @Override
            public Optional<ConjunctiveQuery> constrain(TermMap tm, Value val) {
                return Optional.empty();
            }

            @Override
            public Optional<ConjunctiveQuery> constrain(Expression expr) {
                return Optional.empty();
            }

            @Override
            public RelNode getRelNode() {
                return theRelBldCtx.empty().getRelNode();
            }

            @Override
            public String toString() {
                return "Empty";
            }

            @Override
            public Enum order() {
                return RelQuery.Implementations.EMPTY_CQ;
            }

            @Override
            public int compareTo(RelQuery rq) {
                return compareOrder(rq);
            }
        };
    }

    /**
     * An existing ConjunctiveQuery is returned as the same instance, and an empty RelQuery becomes
     * the shared empty form.
     */
    public static ConjunctiveQuery toCq(RelBuilderContext theRelBuilderContext, RelQuery theRelQuery) {
        if (theRelQuery instanceof ConjunctiveQuery) {
            return (ConjunctiveQuery)theRelQuery;
        }
        if (theRelQuery.isEmpty()) {
            return ConjunctiveQueries.empty(theRelBuilderContext);
        }
        // The whole query becomes the only input, with no field constraints and no projection
        // expressions. It keeps the source's variable bindings and assured variables.
        return new ConjunctiveQuery(
            theRelBuilderContext,
            theRelQuery.getVarBindings(),
            Collections.singletonList(theRelQuery.getRelNode()),
            new FieldConstraints(),
            ImmutableList.of(),
            theRelQuery.getAssuredVars());
    }

    /**
     * Shifts input indices by inc but leaves -1 untouched. For example, with inc 2, input 0
     * becomes 2, while -1 stays -1.
     */
    public static UnaryOperator<FieldRef> incFieldRefInputBy(int inc) {
        return FieldRef.liftOverInput(input -> input == -1 ? input : input + inc);
    }

    /**
     * Returns a new query whose inputs carry their own filters. Only constraints that span inputs,
     * constraints on input -1, and the opaque constraint remain at the query level.
     */
    public static ConjunctiveQuery pushFiltersToInputs(RelBuilderContext relBldCtx, ConjunctiveQuery cq) {
        List<RelNode> inputs = Lists.newArrayList(cq.getInputs());
        FieldConstraints oldFc = cq.getFieldConstraints();
        FieldConstraints.Builder newFc = new FieldConstraints.Builder();
        for (int input = 0; input < inputs.size(); input++) {
            // Each push is matched by the build below, which pops the filtered node, so the
            // builder stack is left balanced after every input.
            relBldCtx.mRelBuilder.push(inputs.get(input));
            // Constant comparisons for this input are sorted by field, so the filters are always
            // applied in the same order.
            oldFc.constantsForInput(input).sorted(comparing(Pair::first))
                .map(pairBiFunction(relBldCtx::exprToLiteralComparison))
                .forEach(relBldCtx.mRelBuilder::filter);
            // Equalities with both sides in this input become filters; sorting and distinct remove
            // duplicate pairs before they are added.
            oldFc.pairsForInputFilterTargetNoConst(input, FieldRef.isInput(input)).sorted(Pair.comparator()).distinct()
                .map(pairBiFunction(relBldCtx.mRelBuilder::equals))
                .forEach(relBldCtx.mRelBuilder::filter);
            // Equalities whose other side is in a different input cannot be pushed down, so they
            // are kept for the new query.
            oldFc.pairsForInputFilterTargetNoConst(input, FieldRef.isInput(input).negate()).forEach(pairBiConsumer(newFc::addFieldEquality));
            inputs.set(input, relBldCtx.mRelBuilder.build());
        }
        // Constraints on input -1 belong to no single input, so they are carried over unchanged.
        oldFc.constantsForInput(-1).forEach(pairBiConsumer(newFc::addConstantEquality));
        oldFc.pairsForInput(-1).forEach(pairBiConsumer(newFc::addFieldEquality));
        oldFc.getOpaqueConstraint().ifPresent(constraint -> newFc.addConstraint(relBldCtx, constraint));
        return new ConjunctiveQuery(
            relBldCtx,
            cq.getRawVarBindings(),
            inputs,
            newFc.build(),
            cq.getProjExprs(),
            cq.getAssuredVars());
    }
}
