/*
 * Splits a conjunctive query into one standalone relational query per input, so that each input
 * can be run on its own and joined later. The constructor first removes self joins and pushes
 * filters down to the inputs. It then builds one prototype per input, holding that input's
 * relation, the variable bindings it can supply, and the variables it must not return as null.
 * Equality constraints that cross inputs become generated join variables, and the matching inputs
 * bind these to the same id. getQueries turns each prototype into a query through the shared
 * RelBuilder.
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
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.FilterMergeRule;
import org.apache.calcite.rel.rules.FilterProjectTransposeRule;

/**
 * Converts a {@link ConjunctiveQuery} into a collection of {@link RelQuery}, one per input.
 */
public class CqToLocalScope {
    private final RelBuilderContext mRelBldCtx;
    private final ConjunctiveQuery mCq;
    private final List<QueryPrototype> mQueryPrototypes = new ArrayList<>();
    /**
     * Ids of every join variable made up in buildJoin, across all inputs; equal ids from different
     * inputs collapse into one entry.
     */
    private final Set<Integer> mGeneratedJoinVariables = new HashSet<>();
    private final boolean mAddNotNullFilter;

    public CqToLocalScope(RelBuilderContext theRelBldCtx, boolean addNotNullFilter, ConjunctiveQuery theCq) {
        mRelBldCtx = theRelBldCtx;
        mAddNotNullFilter = addNotNullFilter;
        // Self joins are removed before filters are pushed down, so each remaining input carries
        // the filters that concern only itself.
        mCq = ConjunctiveQueries.pushFiltersToInputs(mRelBldCtx, new EliminateSelfJoins(mRelBldCtx, theCq).optimize());
        // Only per-input relations are produced here, so opaque constraints and projection
        // expressions cannot be expressed and are rejected at once.
        Preconditions.checkArgument(mCq.getFieldConstraints().getOpaqueConstraints().isEmpty(), "Unsupported constraints: %s", mCq.getFieldConstraints());
        Preconditions.checkArgument(mCq.getProjExprs().isEmpty(), "Unsupported projection expression: %s", mCq.getProjExprs());
        buildJoin();
    }

    private void buildJoin() {
        final Map<Integer, RelNode> inputs = mCq.getIndexedInputs();
        // Bindings with no field refs (constants) belong to every input; the others are routed to
        // the single input their fields come from.
        final Map<Boolean, List<Pair<Integer, TermMap>>> bindingsByHasFieldRef = mCq.getRawVarBindings().entrySet().stream()
                .map(Functional.mapEntryBiFunction(Pair::create))
                .collect(Collectors.partitioningBy(x -> !x.second().getFieldRefs().isEmpty()));
        final List<Pair<Integer, TermMap>> constantBindings = bindingsByHasFieldRef.get(false);
        final Map<Integer, Set<Pair<Integer, TermMap>>> bindingsByInput = bindingsByHasFieldRef.get(true).stream()
                .collect(Collectors.groupingBy(
                        x -> {
                            final Set<Integer> bindingInputs = x.second().getFieldRefs().stream().map(FieldRef::getInput).collect(Collectors.toSet());
                            // A binding that reads fields of two inputs cannot be evaluated by
                            // either local query alone, so construction fails with
                            // IllegalStateException.
                            Preconditions.checkState(bindingInputs.size() == 1, "Bindings span input: %s", x);
                            return bindingInputs.iterator().next();
                        },
                        Collectors.toSet()));
        inputs.forEach((input, rel) -> {
            // Bindings are rewritten through FieldRef.ZERO_INPUT because each local query sees its
            // input as the only one.
            final Map<Integer, TermMap> newVarBindings = Stream.concat(
                    bindingsByInput.getOrDefault(input, Collections.emptySet()).stream(),
                    constantBindings.stream()
            )
                    .map(Pair.liftOverSecond(TermMap.liftOverFieldRefs(FieldRef.ZERO_INPUT)))
                    .collect(Pair.toMap());
            //noinspection unchecked
            final Set<Integer> assuredBindings = Sets.newHashSet(mCq.getAssuredBindings());
            // Each field of this input that is constrained equal to a field of another input gets
            // a join variable.
            mCq.getFieldConstraints().pairsForInputFilterTargetNoConst(input, FieldRef.isInput(input).negate())
                    .map(Pair::first)
                    .forEach(fr ->
                    {
                        // generate a join variable to help perform this cross-operand join constraint
                        // the variable id is (input + 1) * 100 + fieldIndex of the smallest field in the class
                        // to help easily distinguish these columns from table columns
                        final FieldRef aFieldRef = mCq.getFieldConstraints().fieldsInClass(fr).stream().min(Comparator.naturalOrder()).get();
                        // Taking the minimum of the equivalence class gives every input in the
                        // class the same id; for a smallest field at input 2, field 5, the id is 3
                        // * 100 + 5 = 305.
                        final int varId = (1 + aFieldRef.getInput()) * 100 + aFieldRef.getField();
                        mGeneratedJoinVariables.add(varId);
                        newVarBindings.put(varId, new ColumnTermMap(FieldRef.ZERO_INPUT.apply(fr)));
                        assuredBindings.add(varId);
                    });
            // create a queryPrototype for this operand
            mQueryPrototypes.add(new QueryPrototype(rel, newVarBindings, assuredBindings::contains));
        });
    }

    public Set<Integer> getGeneratedJoinVariables() {
        return mGeneratedJoinVariables;
    }

    public List<RelQuery> getQueries() {
        // each prototype is turned into a SimpleRelQuery over its filtered relNode
        return mQueryPrototypes.stream()
                .map(QueryPrototype::toRelQuery)
                .collect(Collectors.toList());
    }

    /**
     * Holds the per-input relation, bindings and assured-variable test until getQueries asks for
     * the final query.
     */
    private class QueryPrototype {
        private final RelNode mRelNode;
        private final Map<Integer, TermMap> mVarBindings;
        private final Predicate<Integer> mIsVarAssured;

        QueryPrototype(RelNode relNode, Map<Integer, TermMap> varBindings, Predicate<Integer> isVarAssured) {
            mRelNode = relNode;
            mVarBindings = varBindings;
            mIsVarAssured = isVarAssured;
        }

        RelQuery toRelQuery() {
            // Uses the shared RelBuilder as a stack: push, optionally add filters, then build pops
            // the result again.
            mRelBldCtx.mRelBuilder.push(mRelNode);
            if (mAddNotNullFilter) {
                CqToRelNode.addNotNullFilters(mRelBldCtx.mRelBuilder, mVarBindings, mIsVarAssured);
            }
            // Moves the added not-null filters below projections and merges adjacent filters into
            // one.
            final RelNode relNode = mRelBldCtx.applyRules(mRelBldCtx.mRelBuilder.build(), FilterProjectTransposeRule.INSTANCE, FilterMergeRule.INSTANCE);
            return new SimpleRelQuery(mRelBldCtx, relNode, mVarBindings);
        }
    }
}
