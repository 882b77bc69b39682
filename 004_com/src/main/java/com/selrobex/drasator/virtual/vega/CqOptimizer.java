/*
 * Rewrites a ConjunctiveQuery in two passes, in a fixed order. The first pass removes projection
 * expressions that no binding or constraint refers to, then renumbers the rest. The second pass
 * repeatedly runs foreign-key and self-join elimination. The working query lives in the mutable cq
 * field, and each pass replaces it with a new instance. Callers use the static optimize method,
 * which runs both passes and returns the final query.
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

public class CqOptimizer {
    private final static Logger LOGGER = LoggerFactory.getLogger(CqToRelNode.class);

    private final RelBuilderContext mRelBldCtx;

    /**
     * Replaced by each pass; optimize returns its final value.
     */
    private ConjunctiveQuery cq;

    public CqOptimizer(final RelBuilderContext theRelBldCtx, ConjunctiveQuery cq) {
        mRelBldCtx = theRelBldCtx;
        this.cq = cq;
    }

    /**
     * Keeps a projection expression only if a binding refers to it, or it appears in a constraint
     * pair or constant constraint on input -1. Example: with four expressions, bindings use (-1,1)
     * and a constraint uses (-1,3). Then 0 and 2 are removed, 1 is renumbered to 0 and 3 to 1.
     * Refs to real inputs are left alone.
     */
    private void pruneUnusedProjectionExpressions() {
        // isEmpty is false until the query's plan has been built, so this only skips queries
        // already known to be empty.
        if (cq.isEmpty()) {
            return;
        }

        // set up the projection expressions in an easily reorderable form
        TreeMap<Integer, Pair<RexNode, String>> indexedProjExprs
                = IntStream.range(0, cq.getProjExprs().size())
                           .boxed()
                           .collect(Collectors.toMap(Function.identity(), cq.getProjExprs()::get, (u, v) -> {
                               throw new UnsupportedOperationException();
                           }, TreeMap::new));
        // projection expressions referenced by variable bindings
        Set<Integer> boundProjExprs = cq
                                              .getRawVarBindings()
                                              .values()
                                              .stream()
                                              .map(TermMap::getFieldRefs)
                                              .flatMap(Collection::stream)
                                              .filter(FieldRef.isInput(-1))
                                              .map(FieldRef::getField)
                                              .collect(Collectors.toSet());
        Set<Integer> constrainedProjExprs = Stream.concat(cq.getFieldConstraints()
                                                            .pairsForInput(-1)
                                                            .flatMap(pair -> Stream.of(pair.first, pair.second)),
                                                          cq.getFieldConstraints()
                                                            .constantsForInput(-1)
                                                            .map(Pair::first))
                                                  .map(FieldRef::getField)
                                                  .collect(Collectors.toSet());
        // invert variables used set to determine projection expressions to prune
        new HashSet<>(Sets.difference(indexedProjExprs.keySet(), Sets.union(boundProjExprs, constrainedProjExprs)))
                .forEach(indexedProjExprs::remove);
        // renumber the remaining projection expressions densely, keeping their order
        Map<Integer, Integer> newProjExprIds = new HashMap<>();
        // TreeMap keys iterate in ascending order, and the map's current size is the next free id,
        // so the new numbers are dense and keep the old order.
        indexedProjExprs.keySet().forEach(i -> newProjExprIds.put(i, newProjExprIds.size()));

        // update all references to the new numbers
        UnaryOperator<FieldRef> reassign
                = (fr) -> (fr.getInput() == -1) ? (FieldRef)FieldRef
                .liftOverField(Functional.wrapPartialWithIdentity(newProjExprIds::get))
                                                                                       .apply(fr)
                                                : fr;

        cq = new ConjunctiveQuery(mRelBldCtx,
                                  Maps.transformValues(cq.getRawVarBindings(), TermMap.liftOverFieldRefs(reassign)::apply),
                                  cq.getInputs(),
                                  cq.getFieldConstraints().simpleMap(reassign),
                                  new ArrayList<>(indexedProjExprs.values()),
                                  cq.getAssuredBindings());
    }

    /**
     * Runs foreign-key join elimination, then self-join elimination. It repeats while a round
     * removed at least one input and the query is not known empty, so it stops once a round
     * removes none.
     */
    private void optimizeJoins() {
        if (cq.isEmpty()) {
            return;
        }

        int prevSize;
        do {
            prevSize = cq.getInputs().size();

            cq = new EliminateFkJoins(mRelBldCtx, cq).optimize();
            cq = new EliminateSelfJoins(mRelBldCtx, cq).optimize();

            // Only with debug logging on, each binding FieldRef is checked against the current
            // inputs, projections and row-type fields. A dangling ref throws
            // IllegalArgumentException.
            if (LOGGER.isDebugEnabled()) {
                cq.getRawVarBindings()
                  .values()
                  .stream()
                  .map(TermMap::getFieldRefs)
                  .flatMap(Collection::stream)
                  .forEach(fr -> {
                      int inputId = fr.getInput();
                      int fieldIndex = fr.getField();
                      if (cq.getInputs().size() <= inputId) {
                          throw new IllegalArgumentException("Unknown input: " + fr);
                      }

                      if (inputId == -1) {
                          ImmutableList<Pair<RexNode, String>> projExprs = cq.getProjExprs();
                          if (fieldIndex >= projExprs.size()) {
                              throw new IllegalArgumentException("Unknown projection expression: " + fr);
                          }
                      }
                      else {
                          RelNode input = cq.getInputs().get(inputId);
                          List<RelDataTypeField> fields = input.getRowType().getFieldList();
                          if (fieldIndex >= fields.size()) {
                              throw new IllegalArgumentException("Unknown field: " + fr);
                          }
                      }
                  });
            }
        }
        while (cq.getInputs().size() < prevSize && !cq.isEmpty());
    }

    /**
     * Pruning runs before join elimination, so the join passes see only projection expressions
     * that are actually referenced and densely numbered.
     */
    public static ConjunctiveQuery optimize(RelBuilderContext theRelBldCtx, ConjunctiveQuery cq) {
        CqOptimizer optimizer = new CqOptimizer(theRelBldCtx, cq);
        optimizer.pruneUnusedProjectionExpressions();
        optimizer.optimizeJoins();
        return optimizer.cq;
    }

}
