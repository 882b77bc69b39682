/*
 * Compiles a conjunctive query into one Calcite plan that joins all of its inputs. build()
 * optimizes the query, pushes filters into the inputs and then adds the inputs one at a time
 * through addInput. Each call cross-joins the input onto the builder's stack, records where its
 * fields start in the combined row, and filters on equalities with inputs already placed.
 * Projection expressions, constraints on them, the opaque constraint and not-null filters follow,
 * all resolved through those offsets. getCanonicalRef therefore works only once the inputs
 * involved are placed. Finally FieldRefs become plain input refs and Calcite filter rules run
 * before the plan is wrapped in a SimpleRelQuery.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.calcite.PullFiltersIntoJoin;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Values;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.tools.RelBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate Calcite instructions to compute all the solutions of a conjunctive query.
 * 
 */
public class CqToRelNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(CqToRelNode.class);
    private final RelBuilderContext mRelBldCtx;
    /**
     * Replaced in build() by its optimized, filter-pushed form; every later step reads the
     * replaced query.
     */
    private ConjunctiveQuery cq;

    /**
     * Start column of each input in the combined row, with key -1 marking where projection
     * expressions begin. Example: inputs 0 and 1 with 3 and 5 fields get offsets 0 and 3, so field
     * 2 of input 1 sits at column 5.
     */
    private final Map<Integer, Integer> mInputToFieldOffset = new HashMap<>();
    // Point always to the end of all the fields seen so far
    private int mCurrFieldOffset = 0;

    // The set of inputs still not added to the relation builder
    private Map<Integer, RelNode> mIndexedInputs;

    public CqToRelNode(RelBuilderContext theRelBldCtx, ConjunctiveQuery cq) {
        mRelBldCtx = theRelBldCtx;
        this.cq = cq;
    }

    /**
     * Get the canonical representation relative to all equivalent fields.
     */
    private FieldRef getCanonicalRef(FieldRef fr) {
        Preconditions.checkNotNull(fr);
        // All fields the constraints declare equal to fr; the smallest under FieldRef's ordering
        // stands for the whole class, so every equal field maps to one column.
        ImmutableSet<FieldRef> fc = cq.getFieldConstraints().fieldsInClass(fr);
        FieldRef canonicalRef = fc.stream().min(Comparator.naturalOrder()).get();
        RelDataType type = canonicalRef.getType();
        // Throws NullPointerException if the canonical field's input has no offset yet, which is
        // why this runs only after the input loop.
        int x = Preconditions.checkNotNull(mInputToFieldOffset.get(canonicalRef.getInput()), "%s", "");
        // Shifts into the combined row: a canonical field 2 of input 1 at offset 3 becomes field 5
        // of input 0.
        return new FieldRef(0,
                            x + canonicalRef.getField(),
                            type);
    }

    private FieldRef offsetField(FieldRef fr) {

        // Same shift as getCanonicalRef, but applied to fr itself without picking the class
        // representative.
        return FieldRef.incFieldBy(mInputToFieldOffset.get(fr.getInput()))
                       .andThen(FieldRef.ZERO_INPUT)
                       .apply(fr);
    }

    /**
     * Add an input to the relation builder.
     * Add filters to encode all equality constraints.
     */
    private void addInput(int input) {
        RelNode rel = mIndexedInputs.get(input);

        // Pushed before join so that join combines it with the tree accumulated beneath it.
        mRelBldCtx.mRelBuilder.push(rel);
        // Offset 0 means this is the first input, with nothing to join yet; join without a
        // condition gives a cross product that the equality filters below narrow.
        if (mCurrFieldOffset != 0) {
            mRelBldCtx.mRelBuilder.join(JoinRelType.INNER);
        }

        // Save current offset
        mInputToFieldOffset.put(input, mCurrFieldOffset);

        // Increase offset
        mCurrFieldOffset += rel.getRowType().getFieldCount();

        // Keeps only equalities with inputs already placed: those no longer in mIndexedInputs,
        // which still holds the current input, excluding input -1. Pairs are shifted, normalized
        // and sorted so the filter order is deterministic, and both sides are cast to a common
        // type before comparing.
        Stream<RexNode> filters = cq.getFieldConstraints()
                .pairsForInputFilterTargetNoConst(input,
                        fr -> fr.getInput() != -1
                                && !FieldRef.mapOverInput(mIndexedInputs::containsKey).apply(fr))
                .map(Pair.pairBiFunction((x, y) -> Pair.create(offsetField(x), offsetField(y)))) // Shift fields
                .map(FieldRef.normalizeFrPair)
                .sorted(Pair.comparator())
                .map(Pair.pairBiFunction((f1, f2) -> {
                    RelDataType commonType = mRelBldCtx.findCommonType(f1.getType(), f2.getType());

                    return mRelBldCtx.mRelBuilder.equals(mRelBldCtx.ensureType(f1, commonType),
                            mRelBldCtx.ensureType(f2, commonType));
                }));

        filters.forEach(mRelBldCtx.mRelBuilder::filter);
    }

    /**
     * Project all accumulated fields followed by the query's projection expressions.
     */
    private void addProjectionExpressions() {
        // Projection expressions follow all input fields, so input -1 gets the final offset for
        // offsetField.
        mInputToFieldOffset.put(-1, mCurrFieldOffset);

        List<String> fieldNames = new ArrayList<>();
        // peek records each name in field order, keeping fieldNames aligned with baseProj.
        List<RexNode> baseProj = mRelBldCtx.mRelBuilder.peek()
                                                       .getRowType()
                                                       .getFieldList().stream()
                                                       .peek(f -> fieldNames.add(f.getName()))
                                                       .map(f -> new FieldRef(0, f.getIndex(), f.getType()))
                                                       .collect(Collectors.toList());

        cq.getProjExprs().forEach(expr -> {
            fieldNames.add(expr.second);
            // Field refs inside the expression become the positions of their canonical columns in
            // the combined row.
            baseProj.add(expr.first.accept(FieldRef.rexFieldRefToInputRef(fr -> getCanonicalRef(fr).getField())));
        });
        mRelBldCtx.mRelBuilder.project(baseProj, fieldNames);
    }

    /**
     * Once all inputs have been added to the relation builder, add top level filters, e.g., derived by literal substitution
     * Operate only on accumulated fields.
     */
    private void addOtherConstraints(Map<Integer, TermMap> newVarBindings) {

        // Maps a ref to input -1 to the projection expression at its field index, with that
        // expression's own refs shifted into the combined row; the following chain uses it to
        // build deduplicated equality filters between such expressions and input fields.
        Function<FieldRef, RexNode> projExprToRex = Functional.compose(cq.getProjExprs()::get, FieldRef::getField)
            .andThen(Pair::first)
            .andThen(FieldRef.rexMapFieldRef(this::offsetField));

        // Add filters for var bindings on projection expressions
        cq.getFieldConstraints()
                .pairsForInput(-1)
                .map(FieldRef.normalizeFrPair)
                .sorted(Pair.comparator())
                .distinct()
                // Replace all local projections with their associated expression
                .map(Pair.liftOverFirst(fr -> (fr.getInput() == -1)
                        ? projExprToRex.apply(fr)
                        : offsetField(fr)))
                .map(Pair.liftOverSecond(fr -> (fr.getInput() == -1)
                        ? projExprToRex.apply(fr)
                        : offsetField(fr)))
                .map(Pair.pairBiFunction(mRelBldCtx.mRelBuilder::equals))
                .forEach(mRelBldCtx.mRelBuilder::filter);

        // Each constant constraint on a projection expression becomes a comparison with a literal,
        // sorted by field for a stable order.
        cq.getFieldConstraints()
                .constantsForInput(-1)
                .sorted(Comparator.comparing(Pair::first))
                .map(Pair.liftOverFirst(projExprToRex))
                .map(Pair.pairBiFunction(mRelBldCtx::exprToLiteralComparison))
                .forEach(mRelBldCtx.mRelBuilder::filter);

        // The opaque constraint is rewritten through canonical refs, so it needs every input
        // placed.
        cq.getFieldConstraints()
                .getOpaqueConstraint()
                .map(FieldRef.rexMapFieldRef(this::getCanonicalRef))
                .ifPresent(mRelBldCtx.mRelBuilder::filter);

        // The bindings passed in already point at canonical, combined-row columns.
        addNotNullFilters(mRelBldCtx.mRelBuilder, newVarBindings, cq.getAssuredVars()::contains);
    }

    public RelQuery build() {
        // Optimization runs only when the query binds variables.
        if (!cq.getRawVarBindings().isEmpty()) {
            cq = CqOptimizer.optimize(mRelBldCtx, cq);
        }

        // Push down equality constraints to inputs
        cq = ConjunctiveQueries.pushFiltersToInputs(mRelBldCtx, cq);

        // With no inputs left after optimization, the empty query is returned without building
        // anything.
        if (cq.getInputs().size() == 0) {
            return mRelBldCtx.empty();
        }

        // Keys 0 to n-1 map to the inputs by position.
        mIndexedInputs = IntStream.range(0, cq.getInputs().size())
                .boxed()
                .collect(Collectors.toMap(Function.identity(), cq.getInputs()::get));


        // Add inputs one by one; the next is a remaining input constrained against the current one, else any remaining one
        int input = 0;
        // Each pass places one input and removes it. The next is the first remaining input some
        // constraint links to the current one, else any remaining key in HashMap order, and -1
        // only when none remain, which ends the loop. Example: if input 0 is equated with input 2
        // and input 1 is unlinked, the order is 0, 2, 1.
        while (!mIndexedInputs.isEmpty()) {
            addInput(input);
            mIndexedInputs.remove(input);

            input = cq.getFieldConstraints()
                    .pairsForInputFilterTarget(input, FieldRef.isInput(input).negate())
                    .map(Pair::second)
                    .map(FieldRef::getInput)
                    .filter(mIndexedInputs::containsKey)
                    .findFirst()
                    .orElse(mIndexedInputs.isEmpty()
                            ? -1
                            : mIndexedInputs.keySet().iterator().next());
        }

        if (!cq.getProjExprs().isEmpty()) {
            addProjectionExpressions();
        }

        // transformValues gives a lazy view; ImmutableMap.copyOf below fixes its values once every
        // input offset is known.
        Map<Integer, TermMap> newVarBindings =
                Maps.transformValues(cq.getRawVarBindings(), TermMap.liftOverFieldRefs(this::getCanonicalRef)::apply);
        addOtherConstraints(newVarBindings);

        RelNode relNode;
        try {
            // FieldRefs are scrubbed to plain RexInputRefs before the Calcite rules run on the
            // tree.
            relNode = mRelBldCtx.applyRules(scrubFieldRefs(mRelBldCtx.mRelBuilder.build()),
                    CoreRules.FILTER_PROJECT_TRANSPOSE,
                    CoreRules.FILTER_MERGE,
                    CoreRules.FILTER_INTO_JOIN,
                    PullFiltersIntoJoin.INSTANCE);
        } catch (RuntimeException e) {
            // Logs the inputs of the failing query, then rethrows the same exception.
            ImmutableList<RelNode> inputs = cq.getInputs();
            String inputsAsString = inputs.stream().map(Object::toString).collect(Collectors.joining("\n"));
            LOGGER.warn("Error encountered while optimizing " + inputs.size() + "-input conjunctive query: " + inputsAsString);
            throw e;
        }

        // Turn VALUES() into a query which returns no answer
        if (relNode instanceof Values && ((Values) relNode).getTuples().isEmpty()) {
            // The rules can collapse contradictory filters into a VALUES node with no tuples.
            return mRelBldCtx.empty();
        }

        // Copying evaluates the lazy canonical rewrite of every binding exactly once.
        return new SimpleRelQuery(mRelBldCtx, relNode, ImmutableMap.copyOf(newVarBindings));
    }

    /**
     * Rewrite all FieldRef expressions as normal RexInputRef expressions.
     */
    RelNode scrubFieldRefs(RelNode n) {

        // First, replace the FieldRefs in RexNodes

        RexShuttle shuttle = new RexShuttle() {
            @Override
            public RexNode visitInputRef(final RexInputRef inputRef) {
                // A fresh RexInputRef with the same index and type replaces the FieldRef subtype,
                // dropping its extra input data.
                if (inputRef instanceof FieldRef) {
                    return new RexInputRef(inputRef.getIndex(), inputRef.getType());
                }
                return inputRef;
            }
        };

        // Next, walk the RelNode tree, replacing RexNodes

        return n.accept(new RelShuttleImpl() {
            @Override
            public RelNode visit(LogicalFilter filter) {

                // Both the condition and the input subtree are rewritten; node kinds without an
                // override go through RelShuttleImpl's default traversal of their children.
                RexNode condition = filter.getCondition().accept(shuttle);

                return new LogicalFilter(filter.getCluster(), filter.getTraitSet(), filter.getInput().accept(this),
                        condition, (ImmutableSet) filter.getVariablesSet());
            }

            @Override
            public RelNode visit(LogicalJoin join) {

                // The join condition is rewritten the same way, and both sides are visited before
                // the join is rebuilt with its other properties unchanged.
                RexNode condition = join.getCondition().accept(shuttle);

                return new LogicalJoin(join.getCluster(), join.getTraitSet(), join.getLeft().accept(this),
                        join.getRight().accept(this), condition, join.getVariablesSet(), join.getJoinType(),
                        join.isSemiJoinDone(), (ImmutableList<RelDataTypeField>) join.getSystemFieldList());
            }
        });
    }

    public static void addNotNullFilters(RelBuilder relBuilder, Map<Integer, TermMap> vars,
            Predicate<Integer> isVarAssured) {
        // Only assured variables are checked, and a term map returning no constraint adds nothing.
        // Each filter lands on the builder's current top node.
        vars.entrySet().stream()
            .filter(e -> isVarAssured.test(e.getKey()))
            .map(Map.Entry::getValue)
            .map(tm -> tm.getNotNullConstraint(relBuilder))
            .forEach(opt -> opt.ifPresent(relBuilder::filter));
    }
}
