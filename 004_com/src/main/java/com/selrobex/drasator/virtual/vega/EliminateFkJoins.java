/*
 * Removes an input that scans a parent table when it is joined only along a foreign key from a
 * child table scan in the same query. The constructor indexes the table scans and keeps working
 * copies of the constraints, bindings and projection expressions. optimize tries every child scan,
 * foreign key and parent input pair and checks the join, the other constraints, the constants and
 * the bindings. When all checks pass, it drops the parent and rewrites parent fields to the child
 * fields they are joined with. The query is rebuilt only if some input was removed.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.calcite.JdbcTableScan;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EliminateFkJoins {
    private static final Logger LOGGER = LoggerFactory.getLogger(EliminateFkJoins.class);
    private RelBuilderContext mRelBldCtx;
    private ConjunctiveQuery cq;
    private final Map<Integer, RelNode> indexedInputs;
    private final List<Pair<Integer, JdbcTableScan>> tableScans;
    private final Map<Pair<String, String>, JdbcTableScan> tablesByQname;
    private FieldConstraints fieldConstraints;
    private Map<Integer, TermMap> varBindings;
    private List<Pair<RexNode, String>> projExprs;

    public EliminateFkJoins(RelBuilderContext theRelBldCtx, ConjunctiveQuery theCq) {
        mRelBldCtx = theRelBldCtx;
        cq = theCq;
        indexedInputs = theCq.getIndexedInputs();
        tableScans = indexedInputs.entrySet().stream()
                .filter(e -> e.getValue() instanceof JdbcTableScan)
                .map(Functional.mapEntryBiFunction((inputId, relNode) -> Pair.create(inputId, (JdbcTableScan) relNode)))
                .collect(Collectors.toList());
        // Maps each schema and table pair to a scan of that table, so a foreign key's parent table
        // can be found among the inputs.
        tablesByQname = tableScans.stream()
                .map(Pair::second)
                .distinct()
                .collect(Collectors.toMap(ts -> ts.getJdbcTable().schemaTablePair(), Function.identity()));
        fieldConstraints = theCq.getFieldConstraints();
        varBindings = theCq.getRawVarBindings();
        projExprs = theCq.getProjExprs();
    }

    /**
     * Checks the parent's equality constraints with inputs other than the child: none passes, two
     * or more fail, and a single one passes only in the two cases below.
     */
    boolean otherConstraintsAllowElimination(int childInputId, int parentInputId,
                                             Set<Pair<FieldRef, FieldRef>> joinKey,
                                             Set<Pair<FieldRef, FieldRef>> depKey) {
        List<Pair<FieldRef, FieldRef>> otherConstraints = cq.getFieldConstraints()
                .pairsForInputFilterTarget(parentInputId, FieldRef.isInput(childInputId).negate())
                .collect(Collectors.toList());
        if (otherConstraints.size() == 0) {
            return true;
        }
        if (otherConstraints.size() == 1) {
            Pair<FieldRef, FieldRef> fields = otherConstraints.get(0);
            final int otherChildId = fields.second.getInput();
            if (otherChildId >= 0) {
                final RelNode otherChild = cq.getInputs().get(otherChildId);
                final Set<Pair<FieldRef, FieldRef>> otherJoinKey =
                        joinKey.stream()
                                .map(Pair.liftOverSecond(
                                        FieldRef.liftOverInput(i -> i.equals(parentInputId) ? otherChildId : i)))
                                .collect(Collectors.toSet());
                // Passes when the other input is the same relation as the child by digest and the
                // foreign key also covers the join key mapped onto it.
                if (otherChild.getDigest().equals(indexedInputs.get(childInputId).getDigest())
                        && depKey.containsAll(otherJoinKey)) {
                    return true;
                }
                // Passes when the parent field's equivalence class has another member outside the
                // parent, so the constraint still holds through that member after the parent is
                // gone.
                if (Sets.difference(fieldConstraints.fieldsInClass(fields.first),
                        Sets.newHashSet(fields.first, fields.second)).stream()
                        .anyMatch(FieldRef.isInput(parentInputId).negate())) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean bindingsAllowElimination(int parentInputId) {
        // Elimination is refused when some bound field's whole equivalence class lies inside the
        // parent, since nothing would be left to bind it.
        List<ImmutableSet<FieldRef>> parentBindings = cq.getRawVarBindings().values().stream()
                .map(TermMap::getFieldRefs)
                .flatMap(Collection::stream)
                .map(cq.getFieldConstraints()::fieldsInClass)
                .filter(fc -> fc.stream().allMatch(FieldRef.isInput(parentInputId)))
                .collect(Collectors.toList());
        if (parentBindings.size() > 0) {
            return false;
        }
        // A projection expression that reads any parent field also blocks elimination.
        if (cq.getProjExprs().stream()
                .map(Pair::first)
                .map(RelUtil::fieldsInExpr)
                .flatMap(Collection::stream)
                .anyMatch(FieldRef.isInput(parentInputId))) {
            return false;
        }
        return true;
    }

    public ConjunctiveQuery optimize() {
        // Tree-set values keep each scan's input ids in ascending order, so parents are tried in a
        // fixed order.
        final Multimap<JdbcTableScan, Integer> removalCandidates =
                MultimapBuilder.hashKeys(indexedInputs.size()).treeSetValues().build();
        tableScans.forEach(Pair.pairBiConsumer((inputId, ts) -> removalCandidates.put(ts, inputId)));

        tableScans.forEach(Pair.pairBiConsumer((childInputId, childInput) -> {
            final Collection<ForeignKey> fks = childInput.getJdbcTable().getStatistic().getForeignKeys();
            fks.forEach(fk -> {
                final JdbcTableScan parentInput = tablesByQname.get(fk.parentTable);
                if (parentInput == null) return;
                removalCandidates.get(parentInput).forEach(parentInputId -> {
                    if (childInputId.intValue() == parentInputId.intValue()) return;
                    final Set<Pair<FieldRef, FieldRef>> depKey = new HashSet<>();
                    // Each pair is a parent column and the child column that refers to it, in that
                    // order, which the join key check below relies on.
                    fk.refs.forEach(ref -> depKey.add(Pair.create(FieldRef.of(parentInputId, parentInput, ref.second),
                            FieldRef.of(childInputId, childInput, ref.first))));
                    final Set<Pair<FieldRef, FieldRef>> joinKey =
                            cq.getFieldConstraints().joinKey(parentInputId, childInputId).collect(Collectors.toSet());
                    // A parent that is not joined with this child directly is left alone.
                    if (joinKey.size() == 0) {
                        return;
                    }
                    // Every join equality must be one the foreign key already states; any extra
                    // condition would filter rows and must stay.
                    if (!depKey.containsAll(joinKey)) {
                        return;
                    }
                    if (!otherConstraintsAllowElimination(childInputId, parentInputId, joinKey, depKey)) {
                        return;
                    }
                    // Constants on the parent are allowed only on join key columns, because those
                    // columns are then rewritten to child columns.
                    if (!cq.getFieldConstraints()
                            .constantsForInput(parentInputId)
                            .map(Pair::first)
                            .allMatch(joinKey.stream().map(Pair::first).collect(Collectors.toSet())::contains)) {
                        return;
                    }
                    if (!bindingsAllowElimination(parentInputId)) {
                        return;
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Eliminating " + RelOptUtil.toString(parentInput) +
                                " which was joined with " + RelOptUtil.toString(childInput) + " on " + joinKey);
                    }
                    indexedInputs.remove(parentInputId);
                    // Because joinKey is a subset of depKey, its pairs are (parent, child), so
                    // this map rewrites each joined parent field to its child field and leaves
                    // every other field unchanged.
                    UnaryOperator<FieldRef> parentToChildReplacements =
                            Functional.wrapPartialWithIdentity(joinKey.stream().collect(Pair.toMap())::get);

                    fieldConstraints = fieldConstraints.map(parentToChildReplacements).get();

                    varBindings = Maps.transformValues(varBindings,
                            TermMap.liftOverFieldRefs(parentToChildReplacements)::apply);

                    final Function<Pair<RexNode, String>, Pair<RexNode, String>> replaceFieldRefsInExprs =
                            Pair.liftOverFirst(FieldRef.rexMapFieldRef(parentToChildReplacements));
                    projExprs = Lists.transform(projExprs, replaceFieldRefsInExprs::apply);
                });
            });
        }));

        // An equal input count means nothing was removed, so the original query is returned as it
        // is.
        if(indexedInputs.size() == cq.getInputs().size()) {
            return cq;
        }
        return EliminateSelfJoins.transformFieldRefs(mRelBldCtx, varBindings, indexedInputs, fieldConstraints,
                projExprs, cq.getAssuredBindings(), x -> x);
    }
}
