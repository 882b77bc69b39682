/*
 * Removes redundant copies of the same input from a conjunctive query. Inputs with the same plan
 * digest are compared pairwise. A later copy is dropped in favour of an earlier one when the two
 * are equated on the same field positions and Calcite metadata reports those fields unique in the
 * later copy. optimize first computes that replacement map, then deletes the replaced entries from
 * the shared input map, and then rebuilds the query with every field reference redirected and
 * renumbered. When no replacement is found, the original query is returned as is.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EliminateSelfJoins {
    private static final Logger LOGGER = LoggerFactory.getLogger(EliminateSelfJoins.class);
    private RelBuilderContext mRelBldCtx;
    private ConjunctiveQuery cq;
    /**
     * Index-to-input map taken from the query. removeReplacedInputs deletes entries from it, and
     * transformFieldRefs then reads what is left.
     */
    private final Map<Integer, RelNode> inputs;

    public EliminateSelfJoins(RelBuilderContext theRelBldCtx, ConjunctiveQuery theCq) {
        mRelBldCtx = theRelBldCtx;
        cq = theCq;
        inputs = cq.getIndexedInputs();
    }

    /**
     * Groups inputs by plan digest, so each list holds inputs with identical plans. Order within a
     * list follows the entry set's iteration order, and that order decides which copy is kept.
     */
    private Collection<List<Map.Entry<Integer, RelNode>>> getRelClasses() {
        return inputs.entrySet().stream()
                     .collect(Collectors.groupingBy(e -> e.getValue().getDigest()))
                     .values();
    }

    /**
     * Maps each removed input index to the index that replaces it. Example: inputs 0 and 1 scan
     * the same table, a constraint equates field 2 of each, and field 2 is unique, so the result
     * is {1 -> 0}.
     */
    private Map<Integer, Integer> computeReplacements() {
        // Test all table pairs for having unique join columns
        Map<Integer, Integer> inputReplacements = new HashMap<>();
        getRelClasses().forEach(tables -> {
            for (int idX = 1; idX < tables.size(); idX++) {
                Map.Entry<Integer, RelNode> x = tables.get(idX);
                RelNode rx = x.getValue();
                // Only earlier entries are candidates, so a kept input always precedes the one it
                // replaces within its list. If several earlier entries qualify, the last put for x
                // wins.
                for (int idY = 0; idY < idX; idY++) {
                    Map.Entry<Integer, RelNode> y = tables.get(idY);
                    // An input already marked for removal is never used as a replacement target.
                    if (!inputReplacements.containsKey(y.getKey())) {
                        // Keeps only join pairs that equate the same field position in both
                        // inputs, e.g. x.3 = y.3. A pair such as x.3 = y.5 is ignored.
                        ImmutableBitSet joinedFields = cq.getFieldConstraints()
                                          .joinKey(x.getKey(), y.getKey())
                                          .filter(Pair.pairBiFunction((fr1, fr2) -> fr1.getField() == fr2.getField())::apply)
                                          .map(Pair::first)
                                          .map(FieldRef::getField)
                                          .collect(Collectors.collectingAndThen(Collectors.toSet(), ImmutableBitSet::of));
                        if (!joinedFields.isEmpty()) {
                            mRelBldCtx.metadataQuery(mdQuery -> {
                                // Uniqueness may come back null when unknown, and only a definite
                                // true triggers a replacement. The last argument tells Calcite to
                                // ignore nulls when judging uniqueness.
                                Boolean aColumnsUnique = mdQuery.areColumnsUnique(rx, joinedFields, true);
                                if (aColumnsUnique != null && aColumnsUnique) {
                                    int replaceWith = y.getKey();
                                    if (inputReplacements.containsKey(replaceWith)) {
                                        replaceWith = inputReplacements.get(replaceWith);
                                    }
                                    inputReplacements.put(x.getKey(), replaceWith);
                                }
                                return null;
                            });
                        }
                    }
                }
            }
        });
        return inputReplacements;
    }

    /**
     * Deletes replaced inputs, then fails with IllegalStateException if a replacement target is
     * itself gone, since references redirected there would point at no input.
     */
    private void removeReplacedInputs(Map<Integer, Integer> inputReplacements) {
        inputReplacements.keySet().forEach(inputs::remove);
        // Verify no table gets removed without being replaced
        Set<Integer> lostTables = inputReplacements.values().stream()
                                                   .filter(i -> !inputs.containsKey(i))
                                                   .collect(Collectors.toSet());
        Preconditions.checkState(lostTables.isEmpty(),
                   "Lost tables: " + lostTables);
    }

    /**
     * Rebuilds a query over the remaining inputs. New ids 0, 1, 2, ... follow the key-set order of
     * theInputs. The input list passed on is built from values() of the same map, so position i in
     * that list is the input numbered i.
     */
    static ConjunctiveQuery transformFieldRefs(
            RelBuilderContext theRelBldCtx,
            Map<Integer, TermMap> theVarBindings,
            Map<Integer, RelNode> theInputs,
            FieldConstraints theFieldConstraints,
            List<Pair<RexNode, String>> theProjExprs,
            Set<Integer> theAssuredBindings,
            UnaryOperator<Integer> inputMap) {
        // Renumber inputs
        Map<Integer, Integer> finalInputIds = new HashMap<>();
        theInputs.keySet().forEach(i -> {
            Integer previousIndex = finalInputIds.put(i, finalInputIds.size());
        });
        // Field references are rewritten by a function composed of the replacement lookup and the
        // new numbering, each wrapped by Functional.wrapPartialWithIdentity. The same transform is
        // applied to constraints, variable bindings and projection expressions, so all of them
        // agree on input ids.
        UnaryOperator<FieldRef> inputRenumberingTransform = FieldRef.liftOverInput(Functional.compose(Functional.wrapPartialWithIdentity(finalInputIds::get),
                                                                                           Functional.wrapPartialWithIdentity(inputMap))::apply);

        Optional<FieldConstraints> newFieldConstraints = theFieldConstraints
                                                                 .map(inputRenumberingTransform);
        // If mapping the constraints yields nothing, an empty query is returned instead of a
        // rebuilt one.
        if (newFieldConstraints.isPresent()) {
            // Guava's transformValues returns a lazy view, so the term-map rewrite runs again on
            // each lookup.
            Map<Integer, TermMap> newBindings = Maps.transformValues(
                    theVarBindings,
                    TermMap.liftOverFieldRefs(inputRenumberingTransform)::apply);
            Function<Pair<RexNode, String>, Pair<RexNode, String>> mapInputsInExprs = Pair.liftOverFirst(FieldRef.rexMapFieldRef(inputRenumberingTransform));
            return new ConjunctiveQuery(theRelBldCtx,
                                        newBindings,
                                        new ArrayList<>(theInputs.values()),
                                        newFieldConstraints.get(),
                                        theProjExprs.stream()
                                                    .map(mapInputsInExprs)
                                                    .collect(Collectors.toList()),
                                        theAssuredBindings);
        } else {
            return ConjunctiveQueries.empty(theRelBldCtx);
        }
    }

    public ConjunctiveQuery optimize() {
        // Replacements are computed against the full input map before removeReplacedInputs mutates
        // it, so this order must hold.
        Map<Integer, Integer> inputReplacements = computeReplacements();
        if (inputReplacements.isEmpty()) {
            return cq;
        }
        LOGGER.debug("Table replacements: {}", inputReplacements);
        removeReplacedInputs(inputReplacements);

        return transformFieldRefs(mRelBldCtx,
                                  cq.getRawVarBindings(),
                                  inputs,
                                  cq.getFieldConstraints(),
                                  cq.getProjExprs(),
                                  cq.getAssuredBindings(),
                                  inputReplacements::get);
    }
}
