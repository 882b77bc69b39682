/*
 * Rewrites a ConjunctiveQuery in two passes and returns the result. First it drops projection
 * expressions that no binding or field constraint refers to through input -1 refs, and renumbers
 * the rest. Then it alternates FK-join and self-join elimination until the input count stops
 * falling. Each step replaces the mutable cq field, and the static optimize method runs the passes
 * in that order.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 This class is used to optimize a ConjunctiveQuery.
 To optimize, it prunes unused projection expressions
 and eliminates redundant FK joins and self joins.
 */
public class CqOptimizer {
    /**
     * The debug checks in optimizeJoins are switched on through the logger named for CqToRelNode.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CqToRelNode.class);

    private final RelBuilderContext mRelBldCtx;
    /**
     * Holds the latest rewritten query; each pass reads it and then replaces it.
     */
    private ConjunctiveQuery cq;

    public CqOptimizer(RelBuilderContext theRelBldCtx, ConjunctiveQuery cq) {
        this.mRelBldCtx = theRelBldCtx;
        this.cq = cq;
    }

    /**
     * Prune unused projected expressions:
     * projected expressions which are not
     * referenced by bindings or constraints.
    */
    private void pruneUnusedProjectionExpressions() {
        // isEmpty is true only once the query has been built and found empty, so an unbuilt query
        // is still pruned.
        if (cq.isEmpty()) return;

        // The TreeMap keeps positions ascending, so values() later yields the kept expressions in
        // their original order.
        TreeMap<Integer, Pair<RexNode, String>> indexedProjExprs =
                IntStream.range(0, cq.getProjExprs().size()).boxed()
                        .collect(Collectors.toMap(
                                Function.identity(),
                                cq.getProjExprs()::get,
                                Functional.throwingCombiner(),
                                TreeMap::new));

        // A FieldRef with input -1 indexes the projection expressions rather than an input
        // relation.
        Set<Integer> boundProjExprs = cq.getRawVarBindings().values().stream()
                .map(TermMap::getFieldRefs)
                .flatMap(Collection::stream)
                .filter(FieldRef.isInput(-1))
                .map(FieldRef::getField)
                .collect(Collectors.toSet());

        // Both sides of each field pair and the field of each constant equality count as used.
        Set<Integer> constrainedProjExprs = Stream.concat(
                cq.getFieldConstraints().pairsForInput(-1).flatMap(pair -> Stream.of(pair.first, pair.second)),
                cq.getFieldConstraints().constantsForInput(-1).map(Pair::first))
                .map(FieldRef::getField)
                .collect(Collectors.toSet());

        // The difference is copied first because Sets.difference is a live view over the map's
        // keys, which are removed during the loop.
        new HashSet<>(Sets.difference(indexedProjExprs.keySet(),
                Sets.union(boundProjExprs, constrainedProjExprs))).forEach(indexedProjExprs::remove);

        Map<Integer, Integer> newProjExprIds = new HashMap<>();
        // Kept positions are numbered densely in ascending order, e.g. kept {0, 2, 5} map to 0, 1,
        // 2.
        indexedProjExprs.keySet().forEach(i -> newProjExprIds.put(i, newProjExprIds.size()));

        // Only input -1 refs are renumbered; refs into real inputs keep their indices.
        UnaryOperator<FieldRef> reassign = fr -> fr.getInput() == -1
                ? FieldRef.liftOverField(
                        Functional.<Integer>wrapPartialWithIdentity(newProjExprIds::get)::apply)
                    .apply(fr)
                : fr;

        // Bindings and constraints are remapped with the same renumbering so they match the
        // shortened projection list.
        cq = new ConjunctiveQuery(mRelBldCtx,
                Maps.transformValues(cq.getRawVarBindings(), TermMap.liftOverFieldRefs(reassign)::apply),
                cq.getInputs(),
                cq.getFieldConstraints().simpleMap(reassign),
                new ArrayList<>(indexedProjExprs.values()),
                cq.getAssuredVars());

    }

    /**
     * Repeatedly eliminates FK joins and self joins until the number
     * of inputs stops shrinking or the query becomes empty.
     */
    private void optimizeJoins() {
        if (cq.isEmpty()) return;
        int prevSize;
        // Each round runs both eliminations; e.g. 4 inputs shrinking to 3 repeats the loop, while
        // 3 staying 3 ends it.
        do {
            prevSize = cq.getInputs().size();
            cq = new EliminateFkJoins(mRelBldCtx, cq).optimize();
            cq = new EliminateSelfJoins(mRelBldCtx, cq).optimize();

            // This check runs only at debug level and throws IllegalArgumentException on the first
            // ref that points past the inputs, projections or fields.
            if (LOGGER.isDebugEnabled()) {
                // validate that all field refs of the bindings point to existing inputs and fields
                cq.getRawVarBindings().values().stream().map(TermMap::getFieldRefs).flatMap(Collection::stream).forEach(fr -> {
                    int inputId = fr.getInput();
                    int fieldIndex = fr.getField();

                    if (cq.getInputs().size() <= inputId) throw new IllegalArgumentException("Unknown input: " + fr);
                    if (inputId == -1) {
                        // Index is directly into project expressions
                        ImmutableList<Pair<RexNode, String>> projExprs = cq.getProjExprs();
                        if (fieldIndex >= projExprs.size())
                            throw new IllegalArgumentException("Unknown projection expression: " + fr);
                    } else {
                        RelNode input = cq.getInputs().get(inputId);
                        List<RelDataTypeField> fields = input.getRowType().getFieldList();
                        if (fieldIndex >= fields.size()) throw new IllegalArgumentException("Unknown field: " + fr);
                    }
                });
            }
        } while (cq.getInputs().size() < prevSize && !cq.isEmpty());
    }

    public static ConjunctiveQuery optimize(RelBuilderContext theRelBldCtx, ConjunctiveQuery cq) {
        CqOptimizer optimizer = new CqOptimizer(theRelBldCtx, cq);
        // Pruning runs before join elimination, so the join passes see only projection expressions
        // that are still referenced.
        optimizer.pruneUnusedProjectionExpressions();
        optimizer.optimizeJoins();
        return optimizer.cq;
    }

}
