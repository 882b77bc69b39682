/*
 * Turns a conjunctive query into one standalone relational query per input instead of one joined
 * plan, so that each input can be evaluated on its own and the results joined later on shared
 * variables. The constructor first removes self joins and pushes filters into the inputs. It then
 * rejects queries with an opaque constraint or projection expressions, and only after that runs
 * buildJoin. For each input, buildJoin keeps the bindings that read only that input plus every
 * constant binding, and adds a generated variable for each field the query equates with a field of
 * another input. toRelQuery then wraps the input in a SimpleRelQuery, and callers read the results
 * through getQueries and getGeneratedJoinVariables.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.CoreRules;

public class CqToLocalScope {

    private final RelBuilderContext mRelBldCtx;
    /**
     * Query after self-join elimination and filter pushdown; every later step reads this form, not
     * the constructor argument.
     */
    private final ConjunctiveQuery mCq;

    /**
     * One query per input, appended in the iteration order of getIndexedInputs.
     */
    private final List<RelQuery> mQueryPrototypes = new ArrayList<>();
    /**
     * Ids of variables invented for cross-input equalities; both sides of an equality produce the
     * same id, which is what lets the per-input queries be joined on it.
     */
    private final Set<Integer> mGeneratedJoinVariables = new HashSet<>();

    /**
     * When set, toRelQuery adds a not-null filter for each assured variable that has a binding.
     */
    private final boolean mAddNotNullFilter;

    public CqToLocalScope(RelBuilderContext theRelBldCtx, boolean addNotNullFilter, ConjunctiveQuery theCq) {
        mRelBldCtx = theRelBldCtx;
        mAddNotNullFilter = addNotNullFilter;
        mCq = ConjunctiveQueries.pushFiltersToInputs(mRelBldCtx,
                                                     new EliminateSelfJoins(mRelBldCtx, theCq).optimize());

        Preconditions.checkArgument(!mCq.getFieldConstraints().getOpaqueConstraint().isPresent(),
                "Unsupported constraints: %s", mCq.getFieldConstraints());
        Preconditions.checkArgument(mCq.getProjExprs().isEmpty(),
                "Unsupported projection expression: %s", mCq.getProjExprs());

        // Build a query for each input
        buildJoin();
    }

    private void buildJoin() {
        final Map<Integer, RelNode> inputs = mCq.getIndexedInputs();
        // Per-input stride for generated join variables; wide enough for every field index.
        final int varStride = Math.max(100, inputs.values().stream()
                                                  .mapToInt(r -> r.getRowType().getFieldCount())
                                                  .max().orElse(0));

        // Splits bindings into those reading some field (key true) and constants that read none
        // (key false); partitioningBy yields both keys even when a side is empty, so the later get
        // calls are not null.
        Map<Boolean, List<Pair<Integer, TermMap>>> bindingsByHasFieldRef = mCq.getRawVarBindings().entrySet().stream()
                                                                              .map(Functional.mapEntryBiFunction(Pair::create))
                                                                              .collect(Collectors.partitioningBy(x -> !x.second().getFieldRefs().isEmpty()));

        List<Pair<Integer, TermMap>> constantBindings = bindingsByHasFieldRef.get(false);

        // Groups field-reading bindings by their single input; a binding reading fields of two
        // inputs fails checkState, since no local query could evaluate it.
        Map<Integer, Set<Pair<Integer, TermMap>>> bindingsByInput = bindingsByHasFieldRef.get(true).stream()
                                                                                         .collect(Collectors.groupingBy(
                                                                                                  x -> {
                                                                                                      Set<Integer> bindingInputs = x.second().getFieldRefs().stream()
                                                                                                                                    .map(FieldRef::getInput)
                                                                                                                                    .collect(Collectors.toSet());
                                                                                                      Preconditions.checkState(bindingInputs.size() == 1,
                                                                                                                               "Bindings span input: %s", x);

                                                                                                      return bindingInputs.iterator().next();

                                                                                                  }, Collectors.toSet()));
        inputs.forEach((input, rel) -> {
            // Field refs are renumbered to input 0 because each local query holds only its own
            // input.
            final Map<Integer, TermMap> newVarBindings = Stream.concat(bindingsByInput.getOrDefault(input, Collections.emptySet()).stream(),
                                                                       constantBindings.stream())
                                                               .map(Pair.liftOverSecond(TermMap.liftOverFieldRefs(FieldRef.ZERO_INPUT)))
                                                               .collect(Pair.toMap());

            // A fresh copy per input, so that variables generated for one input are not marked
            // assured for another.
            final Set<Integer> assuredVars = Sets.newHashSet(mCq.getAssuredVars());
            mCq.getFieldConstraints().pairsForInputFilterTargetNoConst(input,
                                                                       FieldRef.isInput(input).negate())
               .map(Pair::first)
               .forEach(fr -> {
                   // Both sides of the equality lie in one equivalence class, so its minimum
                   // yields the same variable id whichever input is being processed.
                   FieldRef aFieldRef = mCq.getFieldConstraints().fieldsInClass(fr).stream()
                                            .min(Comparator.naturalOrder()).get();

                   // Example: with a stride of 100, canonical field 3 of input 1 gives
                   // (1 + 1) * 100 + 3 = 203; ids stay distinct per input and field since the
                   // stride exceeds every field index.
                   int var = (1 + aFieldRef.getInput()) * varStride + aFieldRef.getField();

                   mGeneratedJoinVariables.add(var);
                   newVarBindings.put(var,
                                      new ColumnTermMap(FieldRef.ZERO_INPUT.apply(fr)));
                   // Generated variables are marked assured so that, with mAddNotNullFilter set,
                   // their columns also get not-null filters.
                   assuredVars.add(var);
               });

            // The intersection drops assured variables that have no binding in this input.
            mQueryPrototypes.add(toRelQuery(rel,
                                            newVarBindings,
                                            Sets.intersection(assuredVars,
                                                              newVarBindings.keySet())));
        });
    }

    /**
     * Returns the live set, not a copy; it is complete once the constructor has finished.
     */
    public Set<Integer> getGeneratedJoinVariables() {
        return mGeneratedJoinVariables;
    }

    public List<RelQuery> getQueries() {
        return mQueryPrototypes;
    }

    RelQuery toRelQuery(RelNode relNode, Map<Integer, TermMap> varBindings, Set<Integer> assuredVars) {

        // The node becomes the builder's top so the not-null filters stack on it; build() below
        // pops it again.
        mRelBldCtx.mRelBuilder.push(relNode);

        if (mAddNotNullFilter) {
            CqToRelNode.addNotNullFilters(mRelBldCtx.mRelBuilder, varBindings, assuredVars::contains);
        }

        // Push filters through projections and merge them
        relNode = mRelBldCtx.applyRules(mRelBldCtx.mRelBuilder.build(),
                                        CoreRules.FILTER_PROJECT_TRANSPOSE,
                                        CoreRules.FILTER_MERGE);
        // The filters are first pushed below projections and adjacent filters merged, and only
        // then is the rewritten node wrapped with the bindings and assured variables.
        return new SimpleRelQuery(mRelBldCtx, relNode, varBindings, assuredVars);
    }
}
