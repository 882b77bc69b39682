/*
 * Removes redundant self-joins from a conjunctive query. Inputs with the same plan digest that are
 * joined on the same field indexes, where those fields are unique, are merged into an earlier
 * input. computeReplacements picks the merges using a metadata uniqueness check, and
 * removeReplacedInputs drops the merged inputs from the shared input map. transformFieldRefs then
 * renumbers the remaining inputs and rewrites the field constraints, variable bindings and
 * projections to match. EliminateFkJoins reuses transformFieldRefs after its own removals.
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
     * Input id to relation map taken from the query. removeReplacedInputs deletes entries from it,
     * so optimize hands the reduced map to transformFieldRefs.
     */
    private final Map<Integer, RelNode> inputs;

    public EliminateSelfJoins(RelBuilderContext theRelBldCtx, ConjunctiveQuery theCq) {
        mRelBldCtx = theRelBldCtx;
        cq = theCq;
        inputs = cq.getIndexedInputs();
    }

    /**
     * Groups inputs by plan digest, so each group holds inputs that compute the same relation; a
     * group of one yields no pairs to compare.
     */
    private Collection<List<Map.Entry<Integer, RelNode>>> getRelClasses() {
        return inputs.entrySet()
                .stream()
                .collect(Collectors.groupingBy(e -> e.getValue().getDigest())).values();
    }

    private Map<Integer, Integer> computeReplacements() {
        Map<Integer, Integer> inputReplacements = new HashMap<>();
        // For each set of distinct tables
        getRelClasses().forEach(tables -> {
            // for each table in set
            // Is there another table *earlier* in the set joined on a column unique to this table?
            for (int idX = 1; idX < tables.size(); idX++) {
                Map.Entry<Integer, RelNode> x = tables.get(idX);
                RelNode rx = x.getValue();
                // Only earlier inputs in the group can absorb x, so the mapping always points
                // backwards.
                for (int idY = 0; idY < idX; idY++) {
                    Map.Entry<Integer, RelNode> y = tables.get(idY);
                    // A y that is already replaced is skipped, so x is never mapped onto an input
                    // that is going away.
                    if (inputReplacements.containsKey(y.getKey())) continue;
                    // Keeps only join pairs that equate the same field index on both sides; e.g.
                    // x.field3 = y.field3 contributes bit 3, while x.field3 = y.field4 is dropped.
                    ImmutableBitSet joinedFields = cq.getFieldConstraints().joinKey(x.getKey(), y.getKey())
                            .filter(Pair.<FieldRef, FieldRef, Boolean>pairBiFunction((fr1, fr2) -> fr1.getField() == fr2.getField())::apply)
                            .map(Pair::first).map(FieldRef::getField)
                            .collect(Collectors.collectingAndThen(Collectors.toSet(), ImmutableBitSet::of));
                    if (joinedFields.isEmpty()) continue;

                    mRelBldCtx.metadataQuery(mdQuery -> {
                        // If these fields are unique in x, each x row matches exactly one
                        // identical y row, so x can be folded into y. A null (unknown) answer is
                        // treated like false.
                        Boolean aColumnsUnique = mdQuery.areColumnsUnique(rx, joinedFields, true);
                        if (aColumnsUnique != null && aColumnsUnique) {
                            int replaceWith = y.getKey();
                            // Replace with the FIRST table. This would maybe be better if once
                            // we finished iterating we created the full union find and
                            // applied that instead.
                            if (inputReplacements.containsKey(replaceWith)) {
                                replaceWith = inputReplacements.get(replaceWith);
                            }
                            inputReplacements.put(x.getKey(), replaceWith);
                        }
                        return null;
                    });
                }
            }
        });
        return inputReplacements;
    }

    private void removeReplacedInputs(Map<Integer, Integer> inputReplacements) {
        // Every replacement target must survive this removal, otherwise refs would be remapped to
        // an input that no longer exists; the check fails fast on that.
        inputReplacements.keySet().forEach(inputs::remove);
        Set<Integer> lostTables = inputReplacements.values().stream()
                .filter(i -> !inputs.containsKey(i)).collect(Collectors.toSet());
        Preconditions.checkState(lostTables.isEmpty(), "Lost tables: " + lostTables);
    }

    static ConjunctiveQuery transformFieldRefs(
            RelBuilderContext theRelBldCtx, Map<Integer,
            TermMap> theVarBindings, Map<Integer, RelNode> theInputs,
            FieldConstraints theFieldConstraints,
            List<Pair<RexNode, String>> theProjExprs,
            Set<Integer> theAssuredBindings,
            UnaryOperator<Integer> inputMap) {

        // Inputs were removed - renumber
        Map<Integer, Integer> finalInputIds = new HashMap<>();
        // The next id is the current map size, which gives ids 0..n-1 in keySet order; e.g. the
        // remaining inputs {0,1,3} become 0,1,2. The values list built below iterates the same
        // map, so these positions match it.
        theInputs.keySet().forEach(i -> finalInputIds.put(i, finalInputIds.size()));

        // Combines inputMap, which may be partial as inputReplacements::get is, with the
        // renumbering and applies the result to every field ref.
        UnaryOperator<FieldRef> inputRenumberingTransform =
                FieldRef.liftOverInput(Functional.compose(Functional.wrapPartialWithIdentity(finalInputIds::get),
                        Functional.wrapPartialWithIdentity(inputMap))::apply);

        Optional<FieldConstraints> newFieldConstraints =
                theFieldConstraints.map(inputRenumberingTransform);
        // An empty result means the rewritten constraints cannot hold, so the empty query is
        // returned instead.
        if (newFieldConstraints.isPresent()) {
            Map<Integer, TermMap> newBindings = Maps.transformValues(theVarBindings,
                    TermMap.liftOverFieldRefs(inputRenumberingTransform)::apply);
            Function<Pair<RexNode, String>, Pair<RexNode, String>>
                    mapInputsInExprs = Pair.liftOverFirst(FieldRef.rexMapFieldRef(inputRenumberingTransform));
            return new ConjunctiveQuery(theRelBldCtx,
                                        newBindings,
                                        new ArrayList<>(theInputs.values()),
                                        newFieldConstraints.get(),
                                        theProjExprs.stream()
                                                .map(mapInputsInExprs)
                                                .collect(Collectors.toList()),
                                        theAssuredBindings);
        } else {
            // Unsat. We can never return rows.
            return ConjunctiveQueries.empty(theRelBldCtx);
        }
    }

    public ConjunctiveQuery optimize() {
        Map<Integer, Integer> inputReplacements = computeReplacements();
        // Without replacements the original query is returned untouched, and no renumbering takes
        // place.
        if (inputReplacements.isEmpty()) return cq;
        LOGGER.debug("Table replacements: {}", inputReplacements);
        removeReplacedInputs(inputReplacements);

        return transformFieldRefs(mRelBldCtx, cq.getRawVarBindings(), inputs,
                              cq.getFieldConstraints(), cq.getProjExprs(), cq.getAssuredVars(),
                              inputReplacements::get);
    }
}
