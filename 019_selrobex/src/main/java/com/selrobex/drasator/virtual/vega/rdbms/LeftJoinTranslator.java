/*
 * Translates an optional (left outer) join of two relational queries into a Calcite LEFT join over
 * their relational nodes. Variable bindings from both sides are merged into one map, with
 * right-only bindings made nullable. translate first reduces each side to an optimized conjunctive
 * query and handles empty sides. For a right side that is a single variable–constant–variable scan
 * over the same input as the left, it binds the right-only variables directly onto the left query
 * instead of joining. Every other case goes through join.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.vega.ConjunctiveQueries;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.CqOptimizer;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.calcite.PullFiltersIntoJoin;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.rules.CoreRules;

public class LeftJoinTranslator extends BasePlanNodeVisitor {

    /**
     * Builds the LEFT join of two queries, returning the combined query whose bindings cover the
     * variables of both sides.
     */
    static RelQuery join(RelBuilderContext theRelBldCtx, RelQuery leftQuery, RelQuery rightQuery, @Nullable Expression constraint) {
        RelNode leftRelNode = leftQuery.getRelNode();

        // Right-side field indexes move past the left fields in the joined row. For example, with
        // 3 left fields, right field 0 becomes field 3.
        UnaryOperator<FieldRef> rightFieldRefAdjustment = FieldRef.incFieldBy(leftRelNode.getRowType().getFieldCount());

        Map<Integer, TermMap> rightBindings = Maps.transformValues(rightQuery.getVarBindings(), TermMap.liftOverFieldRefs(rightFieldRefAdjustment)::apply);
        Map<Integer, TermMap> combinedBindings = new HashMap<>(leftQuery.getVarBindings());

        Set<Integer> joinVars = Sets.intersection(leftQuery.getVarBindings().keySet(), rightBindings.keySet());

        FieldConstraints.Builder fcBuilder = new FieldConstraints.Builder();

        // Variables bound on both sides are compared, and the field equalities needed to make them
        // agree are collected in fcBuilder. If any pair cannot be equated, the left query is
        // returned unchanged, with no join.
        if (joinVars.stream().anyMatch(v -> !leftQuery.getVarBindings().get(v).compareTo(Optional.of(theRelBldCtx), rightBindings.get(v), fcBuilder))) {
            return leftQuery;
        }

        FieldConstraints fc = fcBuilder.build();

        Map<Integer, TermMap> rightOnlyBindings = Maps.filterKeys(rightBindings, v -> !combinedBindings.containsKey(v));

        // Without an explicit constraint, each right-only field reference is replaced by the
        // lowest-ordered field in its equality class from fc.
        if (constraint == null) {
            rightOnlyBindings = Maps.transformValues(rightOnlyBindings, TermMap.liftOverFieldRefs(fr -> fc.fieldsInClassStream(fr).sorted().findFirst().get())::apply);
        }

        RelNode rightRelNode = rightQuery.getRelNode();


        // The right node is pushed on its own so that constant bindings can be appended to it as
        // extra columns before the join.
        theRelBldCtx.mRelBuilder.push(rightRelNode);

        rightOnlyBindings.forEach((var, tm) -> {
            // A constant right-only binding becomes a column of the right input named
            // right_pushed_<var>. Its value then comes from the right row and is null where the
            // left join finds no match.
            if (tm.getType() == TermMap.TermMapType.CONSTANT) {
                String fieldName = theRelBldCtx.normalizeUnquotedFieldName("right_pushed_" + theRelBldCtx.getVarName(var));

                theRelBldCtx.appendField(fieldName, tm.toSql(theRelBldCtx));

                FieldRef fr = FieldRef.of(theRelBldCtx.mRelBuilder.peek(), fieldName);

                // The new field reference is relative to the right input, so it is shifted by the
                // left field count like the other right references.
                tm = new ColumnTermMap(rightFieldRefAdjustment.apply(fr), tm.getDataType());
            }

            // Every right-only binding is made nullable, because the outer join can leave the
            // right side empty.
            combinedBindings.put(var, TermMap.liftOverFieldRefs(FieldRef.toNullable(theRelBldCtx.getCluster().getTypeFactory())).apply(tm));
        });

        // Pops the right input, now including any appended constant columns, for use in the join
        // below.
        rightRelNode = theRelBldCtx.mRelBuilder.build();

        // The join condition combines the shared-variable field equalities with the translated
        // user constraint.
        RelNode relNode = theRelBldCtx.mRelBuilder.push(leftRelNode)
                .push(rightRelNode)
                .join(JoinRelType.LEFT, theRelBldCtx.mRelBuilder.and(fc.toRexNode(theRelBldCtx), ExprToRexNode.translate(theRelBldCtx, constraint, combinedBindings::get)))
                .build();

        // Pushes projects through the outer join from both sides and pulls filters into the join
        // condition before wrapping the result with the merged bindings.
        return new SimpleRelQuery(theRelBldCtx, theRelBldCtx.applyRules(relNode, CoreRules.JOIN_PROJECT_LEFT_TRANSPOSE_INCLUDE_OUTER, CoreRules.JOIN_PROJECT_RIGHT_TRANSPOSE_INCLUDE_OUTER, PullFiltersIntoJoin.INSTANCE), combinedBindings);
    }

    public static RelQuery translate(RelBuilderContext theRelBldCtx, JoinPlanNode theJoin, RelQuery left, RelQuery right) {
        // Both sides are reduced to optimized conjunctive queries so that emptiness, inputs and
        // raw bindings can be inspected.
        ConjunctiveQuery leftQuery = CqOptimizer.optimize(theRelBldCtx, ConjunctiveQueries.toCq(theRelBldCtx, left));
        ConjunctiveQuery rightQuery = CqOptimizer.optimize(theRelBldCtx, ConjunctiveQueries.toCq(theRelBldCtx, right));

        // An empty left side yields the empty left query itself.
        if (leftQuery.isEmpty()) {
            return leftQuery;
        }

        // An empty optional side contributes nothing, so the left query alone is the result.
        if (rightQuery.isEmpty()) {
            return leftQuery;
        }

        if (theJoin.getConstraint() == null // the join is unconstrained
                && theJoin.getRight().getType() == PlanNodeType.Scan /* a single pattern optional { ?s type Foo } */) {

            ScanNode rightScan = (ScanNode) theJoin.getRight();

            // The shortcut applies only to a pattern of the form ?s <constant> ?o.
            if (rightScan.getSubject().isVariable() && rightScan.getPredicate().isConstant() && rightScan.getObject().isVariable()) {
                ImmutableSet<Integer> leftBindings = leftQuery.getRawVarBindings().keySet();

                // Splits the right side's variables by whether the left side already binds them.
                Map<Boolean, List<Integer>> rightBindingsByShared = rightQuery.getVarBindings().keySet().stream()
                        .collect(Collectors.groupingBy(leftBindings::contains));

                Set<Integer> rightBindingsShared = new HashSet<>(rightBindingsByShared.getOrDefault(true, Collections.emptyList()));

                Set<Integer> rightBindingsNotShared = new HashSet<>(rightBindingsByShared.getOrDefault(false, Collections.emptyList()));

                int rightSubject = rightScan.getSubject().getName();

                // The right side must read exactly one input, and its subject must already be
                // bound on the left.
                if (rightQuery.getInputs().size() == 1 && rightBindingsShared.contains(rightSubject)) {

                    String rightInputDigest = rightQuery.getInputs().get(0).getDigest();

                    // Looks for a left input with the same digest as the right input; the first
                    // match is used.
                    Integer sharedInput = IntStream.range(0, leftQuery.getInputs().size())
                            .filter(i -> leftQuery.getInputs().get(i).getDigest().equals(rightInputDigest))
                            .boxed()
                            .findFirst()
                            .orElse(null);

                    if (sharedInput != null) {
                        TermMap leftTm = leftQuery.getVarBindings().get(rightSubject);
                        List<FieldRef> leftRefs = leftTm.getFieldRefs();

                        TermMap rightTm = rightQuery.getVarBindings().get(rightSubject);
                        List<FieldRef> rightRefs = rightTm.getFieldRefs();

                        FieldConstraints.Builder fc = new FieldConstraints.Builder();

                        // The subject must compare equal on both sides and refer to the same
                        // column names, so the right row is the same row of that shared input.
                        if (leftTm.compareTo(Optional.of(theRelBldCtx), rightTm, fc) && Lists.transform(leftRefs, FieldRef::getField).equals(Lists.transform(rightRefs, FieldRef::getField))) {

                            // Each right-only variable is rebound with its field references
                            // redirected to the shared left input. A failed bind empties the
                            // Optional, and that falls back to an empty query.
                            return rightBindingsNotShared.stream()
                                    .map(var -> Pair.createFromFirst(var, rightQuery.getVarBindings()::get))
                                    .map(Pair.liftOverSecond(TermMap.liftOverFieldRefs(FieldRef.liftOverInput(unusedInput -> sharedInput))))
                                    .reduce(Optional.<RelQuery>of(leftQuery),
                                            (cq, binding) -> cq.flatMap(q -> q.bind(binding.first, binding.second, true)),
                                            (cq1, cq2) -> cq1.flatMap(q -> cq2.flatMap(q_ -> RelQuery.join(q_, q)))
                                    )
                                    .map(RelQuery.class::cast)
                                    .orElseGet(ConjunctiveQueries.emptySupplier(theRelBldCtx));
                        }
                    }
                }
            }


        }

        // General case: a real LEFT join with the plan's constraint.
        return join(theRelBldCtx, leftQuery, rightQuery, theJoin.getConstraint());

    }

}
