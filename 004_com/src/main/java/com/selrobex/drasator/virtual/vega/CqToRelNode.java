/*
 * Turns a conjunctive query into a single relational expression that inner-joins all its inputs
 * and applies its constraints as filters. build optimizes the query, then adds the inputs one by
 * one to a shared RelBuilder. It prefers an input linked by an equality to the one just added, and
 * it records where each input's fields begin in the joined row. Field refs are rewritten against
 * those offsets, using the smallest member of each equivalence class. Projection expressions are
 * appended as extra columns. The remaining constraints and not-null checks become filters, and
 * Calcite rules then fold these filters into the joins.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.calcite.PullFiltersIntoJoin;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.rules.FilterJoinRule;
import org.apache.calcite.rel.rules.FilterMergeRule;
import org.apache.calcite.rel.rules.FilterProjectTransposeRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.tools.RelBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CqToRelNode {
    private static final Logger LOGGER = LoggerFactory.getLogger(CqToRelNode.class);
    private final RelBuilderContext mRelBldCtx;
    private ConjunctiveQuery cq;
    /**
     * Start index of each input's fields in the joined row; input -1 stands for the
     * projection-expression columns once those are added.
     */
    private final Map<Integer, Integer> mInputToFieldOffset = new HashMap<>();
    private int mCurrFieldOffset = 0;
    private Map<Integer, RelNode> mIndexedInputs;

    public CqToRelNode(final RelBuilderContext theRelBldCtx, final ConjunctiveQuery cq) {
        mRelBldCtx = theRelBldCtx;
        this.cq = cq;
    }

    /**
     * Picks the smallest member of the ref's equivalence class and moves it to the joined row; for
     * a canonical ref at input 1, field 2, with input 1 at offset 3, the result is input 0, field
     * 5.
     */
    private FieldRef getCanonicalRef(FieldRef fr) {
        Preconditions.checkNotNull(fr);
        final ImmutableSet<FieldRef> fc = cq.getFieldConstraints().fieldsInClass(fr);
        final FieldRef canonicalRef = fc.stream().min(Comparator.naturalOrder()).get();
        final RelDataType type = canonicalRef.getType();
        return new FieldRef(0, mInputToFieldOffset.get(canonicalRef.getInput()) + canonicalRef.getField(), type);
    }

    /**
     * Maps a ref of one input to the same column in the joined row, without choosing a class
     * representative.
     */
    private FieldRef offsetField(FieldRef fr) {
        return FieldRef.incFieldBy(mInputToFieldOffset.get(fr.getInput())).andThen(FieldRef.ZERO_INPUT).apply(fr);
    }

    private void addInput(int input) {
        final RelNode rel = mIndexedInputs.get(input);
        mRelBldCtx.mRelBuilder.push(rel);
        // The first input has offset 0 and is left alone; each later one is inner-joined with no
        // condition, and the equality filters added below supply the condition.
        if (mCurrFieldOffset != 0) {
            mRelBldCtx.mRelBuilder.join(JoinRelType.INNER);
        }
        mInputToFieldOffset.put(input, mCurrFieldOffset);
        mCurrFieldOffset += rel.getRowType().getFieldCount();

        // Adds equalities only between this input and inputs already joined: this input is still
        // in mIndexedInputs at this point and the ones joined earlier are not, while refs to input
        // -1 wait for addOtherConstraints.
        cq.getFieldConstraints().pairsForInputFilterTargetNoConst(input, fr -> fr.getInput() != -1 && !FieldRef.mapOverInput(mIndexedInputs::containsKey).apply(fr))
                .map(Pair.pairBiFunction((x, y) -> Pair.create(offsetField(x), offsetField(y))))
                .map(FieldRef.normalizeFrPair)
                .sorted(Pair.comparator())
                .map(Pair.pairBiFunction(mRelBldCtx.mRelBuilder::equals))
                .forEach(mRelBldCtx.mRelBuilder::filter);
    }

    private void addProjectionExpressions() {
        // Registers input -1 at the end of the current row, so a canonical ref that lands on a
        // projection expression resolves to the column appended for it.
        mInputToFieldOffset.put(-1, mCurrFieldOffset);
        final List<String> fieldNames = new ArrayList<>();
        // base projection retains the original fields
        final List<RexNode> baseProj = mRelBldCtx.mRelBuilder.peek().getRowType().getFieldList().stream()
                .peek(f -> fieldNames.add(f.getName()))
                .map(f -> new FieldRef(0, f.getIndex(), f.getType()))
                .collect(Collectors.toList());
        cq.getProjExprs().forEach(expr -> {
            fieldNames.add(expr.second);
            // Field refs inside each expression are rewritten to their canonical columns in the
            // joined row.
            baseProj.add(expr.first.accept(FieldRef.rexFieldRefToInputRef(fr -> getCanonicalRef(fr).getField())));
        });
        mRelBldCtx.mRelBuilder.project(baseProj, fieldNames);
    }

    private void addOtherConstraints(Map<Integer, TermMap> newVarBindings) {
        // Resolves an input -1 ref to the projection expression at that field index, with the
        // expression's own refs offset into the joined row.
        final Function<FieldRef, RexNode> projExprToRex = Functional.compose(cq.getProjExprs()::get, FieldRef::getField)
                .andThen(Pair::first)
                .andThen(FieldRef.rexMapFieldRef(this::offsetField))
                ;
        // Normalizing and sorting before distinct makes a constraint stated both ways appear once
        // and keeps the filter order stable.
        cq.getFieldConstraints().pairsForInput(-1)
                .map(FieldRef.normalizeFrPair)
                .sorted(Pair.comparator())
                .distinct()
                .map(Pair.liftOverFirst(fr -> fr.getInput() == -1 ? projExprToRex.apply(fr) : offsetField(fr)))
                .map(Pair.liftOverSecond(fr -> fr.getInput() == -1 ? projExprToRex.apply(fr) : offsetField(fr)))
                .map(Pair.pairBiFunction(mRelBldCtx.mRelBuilder::equals))
                .forEach(mRelBldCtx.mRelBuilder::filter);
        cq.getFieldConstraints().constantsForInput(-1)
                .sorted(Comparator.comparing(Pair::first))
                .map(Pair.liftOverFirst(projExprToRex))
                .map(Pair.pairBiFunction(mRelBldCtx::exprToLiteralComparison))
                .forEach(mRelBldCtx.mRelBuilder::filter);

        // Opaque constraints go on as filters as they are, after their refs are moved to canonical
        // columns.
        cq.getFieldConstraints().getOpaqueConstraints().stream()
                .map(FieldRef.rexMapFieldRef(this::getCanonicalRef))
                .forEach(mRelBldCtx.mRelBuilder::filter);

        // Not-null checks are applied only to bindings whose variables are assured.
        addNotNullFilters(mRelBldCtx.mRelBuilder, newVarBindings, cq.getAssuredBindings()::contains);
    }

    public RelQuery build() {
        // The optimizer runs only when there are bindings; filter push-down always runs.
        if(!cq.getRawVarBindings().isEmpty())
            cq = CqOptimizer.optimize(mRelBldCtx, cq);

        cq = ConjunctiveQueries.pushFiltersToInputs(mRelBldCtx, cq);

        // A query with no inputs yields the context's empty result instead of a join.
        if(cq.getInputs().size() == 0) {
            return mRelBldCtx.empty();
        }

        mIndexedInputs = IntStream.range(0, cq.getInputs().size()).boxed().collect(Collectors.toMap(Function.identity(), cq.getInputs()::get));

        final FieldConstraints fieldConstraints = cq.getFieldConstraints();
        int input = 0;
        // join next an input constrained against the current one, otherwise any remaining input
        while (!mIndexedInputs.isEmpty()) {
            addInput(input);
            mIndexedInputs.remove(input);
            // Next input is the first one still pending that is constrained against the one just
            // added; otherwise any pending input, or -1 when none is left, which ends the loop.
            input = fieldConstraints.pairsForInputFilterTarget(input, FieldRef.isInput(input).negate())
                    .map(Pair::second)
                    .map(FieldRef::getInput)
                    .filter(mIndexedInputs::containsKey)
                    .findFirst()
                    .orElse(mIndexedInputs.isEmpty() ? -1 : mIndexedInputs.keySet().iterator().next());
        }

        if(!cq.getProjExprs().isEmpty()) {
            addProjectionExpressions();
        }

        // transformValues gives a lazy view, so it must be read after the offsets are complete; it
        // is copied into an immutable map at the end.
        final Map<Integer, TermMap> newVarBindings = Maps.transformValues(cq.getRawVarBindings(), TermMap.liftOverFieldRefs(this::getCanonicalRef)::apply);
        addOtherConstraints(newVarBindings);

        // FilterJoinRule and PullFiltersIntoJoin move the equality filters into the join
        // conditions of the inner joins built above.
        final RelNode relNode = mRelBldCtx.applyRules(
                mRelBldCtx.mRelBuilder.build(),
                FilterProjectTransposeRule.INSTANCE,
                FilterMergeRule.INSTANCE,
                FilterJoinRule.FILTER_ON_JOIN,
                PullFiltersIntoJoin.INSTANCE);

        return new SimpleRelQuery(mRelBldCtx, relNode, ImmutableMap.copyOf(newVarBindings));
    }

    /**
     * Sorting the field refs makes the order of the not-null filters stable between runs.
     */
    public static void addNotNullFilters(final RelBuilder relBuilder, final Map<Integer, TermMap> vars, final Predicate<Integer> isVarAssured) {
        vars.entrySet().stream()
                .filter(e -> isVarAssured.test(e.getKey()))
                .map(Map.Entry::getValue)
                .map(TermMap::getFieldRefs)
                .flatMap(Collection::stream)
                .sorted()
                .map(relBuilder::isNotNull)
                .forEach(relBuilder::filter);
    }
}
