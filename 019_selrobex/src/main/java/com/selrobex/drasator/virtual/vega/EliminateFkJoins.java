package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.calcite.JdbcTableScan;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.google.common.base.Preconditions;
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
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eliminate inputs that represent a parent table in a foreign key constraint. If the join
 * is on the foreign key, we can eliminate the parent since all values on the child will be
 * found on the parent unless the foreign key is NULL.
 */
public class EliminateFkJoins {
    private static final Logger LOGGER = LoggerFactory.getLogger(EliminateFkJoins.class);
    private RelBuilderContext mRelBldCtx;
    private ConjunctiveQuery cq;
    /**
     * Mutated by optimize: eliminated parent inputs are removed from it, and its final size
     * decides whether anything changed.
     */
    private final Map<Integer, RelNode> indexedInputs;
    private final List<Pair<Integer, JdbcTableScan>> tableScans;
    /**
     * Keyed by schema and table name. When two distinct scans share a name the first is kept, so
     * parent lookups only reach the input ids of that scan.
     */
    private final Map<Pair<String, String>, JdbcTableScan> tablesByQname;

    // We modify these, then apply them to CQ at the end
    private FieldConstraints fieldConstraints;
    private Map<Integer, TermMap> varBindings;
    private List<Pair<RexNode, String>> projExprs;

    public EliminateFkJoins(RelBuilderContext theRelBldCtx, ConjunctiveQuery theCq) {
        this.mRelBldCtx = theRelBldCtx;
        this.cq = theCq;
        indexedInputs = theCq.getIndexedInputs();
        tableScans = indexedInputs.entrySet().stream()
                .filter(e -> e.getValue() instanceof JdbcTableScan)
                .map(Functional.mapEntryBiFunction((inputId, relNode) ->
                                                           Pair.create(inputId, (JdbcTableScan) relNode)))
                .collect(Collectors.toList());
        tablesByQname = tableScans.stream().map(Pair::second).distinct()
                .collect(Collectors.toMap(ts -> ts.getJdbcTable().schemaTablePair(), Function.identity(), (x, y) -> x));

        this.fieldConstraints = theCq.getFieldConstraints();
        this.varBindings = theCq.getRawVarBindings();
        this.projExprs = theCq.getProjExprs();
    }

    /**
     * Are there no other applicable field constraints that precludes eliminating this join
     * based on the foreign key? We can only rule out the dependent key if there are no other
     * pairs that join the parent and child with another column and the parent join column is
     * not unique (i.e. the primary key).
     * @param childInputId input id of the child table in the join
     * @param parentInputId input id of the parent table in the join
     * @param joinKey the pairs of fields used to join the two tables (parentKey, childKey)
     * @param depKey the pairs of fields implied by the foreign key (parentKey, childKey)
     * @return true if eliminating the dependent table is safe
     */
    boolean otherConstraintsAllowElimination(int childInputId, int parentInputId,
                                             Set<Pair<FieldRef, FieldRef>> joinKey,
                                             Set<Pair<FieldRef, FieldRef>> depKey) {
        // Constraints that tie a parent field to anything other than the child input. If there are
        // none, the join with the child is the parent's only link.
        List<Pair<FieldRef, FieldRef>> otherConstraints = cq.getFieldConstraints()
                .pairsForInputFilterTarget(parentInputId,
                                           FieldRef.isInput(childInputId).negate())
                .collect(Collectors.toList());
        if (otherConstraints.size() == 0) return true;
        // Exactly one other link is tolerated in two cases. In the first, the other input has the
        // child's digest and the other link, with that input's refs pointed at the child, stays
        // within the foreign key. In the second, the parent field's equivalence class
        // holds a further field that is not on the parent.
        if (otherConstraints.size() == 1) {
            Pair<FieldRef, FieldRef> fields = otherConstraints.get(0);
            int otherChildId = fields.second.getInput();
            // A negative input id on the other side rejects elimination.
            if (otherChildId < 0) return false;
            RelNode otherChild = cq.getInputs().get(otherChildId);
            Set<Pair<FieldRef, FieldRef>> otherJoinKey =
                    otherConstraints.stream().map(Pair.liftOverSecond(FieldRef.liftOverInput(
                            i -> (i.equals(otherChildId)) ? childInputId : i)))
                    .collect(Collectors.toSet());
            if (otherChild.getDigest().equals(indexedInputs.get(childInputId).getDigest()) &&
                depKey.containsAll(otherJoinKey)) {
                return true;
            }
            if (Sets.difference(fieldConstraints.fieldsInClass(fields.first),
                                Sets.newHashSet(fields.first, fields.second)).stream()
                    .anyMatch(FieldRef.isInput(parentInputId).negate())) {
                return true;
            }
        }
        // If not 1 other constraint joining the two... considering this unsafe.
        return false;
    }

    /**
     * True if any field reference in the expression is on the given input. Every input ref must be
     * a FieldRef, else IllegalArgumentException. The whole tree is walked and the flag only
     * accumulates.
     */
    private boolean rexNodeReferencesInput(RexNode opaqueConstraint, int inputId) {
        // A mutable holder, because the anonymous visitor cannot assign a captured local.
        MutableBoolean references = new MutableBoolean(false);
        opaqueConstraint.accept(new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef fr) {
                Preconditions.checkArgument(fr instanceof FieldRef);
                references.setValue(references.isTrue() || ((FieldRef)fr).getInput() == inputId);
                return fr;
            }
        });
        return references.isTrue();
    }

    /**
     * Blocks elimination when a bound variable's equivalence class consists only of parent fields,
     * since no child field could stand in for it. Also blocks when a projection refers to a parent
     * field directly; projections are not checked through equivalence classes.
     */
    private boolean bindingsAllowElimination(int parentInputId) {
        List<ImmutableSet<FieldRef>> parentBindings =
                cq.getRawVarBindings().values().stream()
                .map(TermMap::getFieldRefs)
                .flatMap(Collection::stream)
                .map(cq.getFieldConstraints()::fieldsInClass)
                .filter(fc -> fc.stream().allMatch(FieldRef.isInput(parentInputId)))
                .collect(Collectors.toList());
        if (parentBindings.size() > 0) return false;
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
        // For each input that is a JDBCTableScan
        // for other tables with the same JdbcSource
        // Does the current table reference a parent table?
        // Are there no other applicable field constraints that precludes eliminating this join?
        // Eliminate the input for the parent table.
        // Reflect this in the field constraints (new key for parent is child field)
        // Filters on parent table should be replaced with a filter on child.
        Multimap<JdbcTableScan, Integer> removalCandidates
                = MultimapBuilder.hashKeys(indexedInputs.size()).treeSetValues().build();
        // Each scan maps to every input id using it, so a table scanned several times yields
        // several parent candidates. Tree-set values keep those ids ascending and unique.
        tableScans.forEach(Pair.pairBiConsumer((inputId, ts) ->
                                                       removalCandidates.put(ts, inputId)));

        tableScans.forEach(Pair.pairBiConsumer((childInputId, childInput) -> {
            Collection<ForeignKey> fks = childInput.getJdbcTable().getStatistic().getForeignKeys();
            fks.forEach(fk -> {
                JdbcTableScan parentInput = tablesByQname.get(fk.parentTable);
                // The foreign key's parent table is not in this query, so there is nothing to
                // eliminate.
                if (parentInput == null) return;
                removalCandidates.get(parentInput).forEach(parentInputId -> {
                    // Never pair an input with itself, which a self-referencing foreign key would
                    // otherwise do.
                    if (childInputId.intValue() == parentInputId.intValue()) return;
                    Set<Pair<FieldRef, FieldRef>> depKey =
                        new HashSet<>();
                    // Create field ref pairs based on the foreign key:
                    // (parentKey, childKey)
                    fk.refs.forEach(ref ->
                        depKey.add(Pair.create(
                                FieldRef.of(parentInputId, parentInput, ref.second),
                                FieldRef.of(childInputId, childInput, ref.first))));

                    Set<Pair<FieldRef, FieldRef>> joinKey =
                            cq.getFieldConstraints().joinKey(parentInputId, childInputId)
                            .collect(Collectors.toSet());
                    // Not joined on the foreign key? Skip me.
                    if (joinKey.size() == 0 || !depKey.containsAll(joinKey)) return;
                    if (!otherConstraintsAllowElimination(
                            childInputId, parentInputId, joinKey, depKey)) return;
                    // Constant filters on the parent are allowed only on its join columns, which
                    // the rewrite below moves onto the child. Any other constant filter keeps the
                    // parent. A parent with no constants passes.
                    if (!cq.getFieldConstraints().constantsForInput(parentInputId)
                            .map(Pair::first).allMatch(joinKey.stream().map(Pair::first)
                                    .collect(Collectors.toSet())::contains)) return;
                    if (!bindingsAllowElimination(parentInputId)) return;
                    // An opaque constraint that mentions the parent is not rewritten here, so it
                    // blocks elimination.
                    if (cq.getFieldConstraints().getOpaqueConstraint()
                            .map(oc -> rexNodeReferencesInput(oc, parentInputId)).orElse(false)) {
                        return;
                    }

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Eliminating " + RelOptUtil.toString(parentInput)
                                     + " which was joined with " + RelOptUtil.toString(childInput)
                                     + " on " + joinKey);
                    }

                    // ============ ELIMINATE PARENT
                    indexedInputs.remove(parentInputId);
                    // Now, transform any field refs for the parent to point to the child
                    UnaryOperator<FieldRef> parentToChildReplacements =
                            Functional.wrapPartialWithIdentity(
                                    joinKey.stream().collect(Pair.toMap())::get)::apply;
                    // Parent join fields map to their child partners from the join key; other
                    // fields keep their value. An empty Optional from the mapped constraints would
                    // throw here.
                    fieldConstraints = fieldConstraints.map(parentToChildReplacements).get();
                    // Maps.transformValues and Lists.transform return lazy views. Each elimination
                    // stacks another rewrite that runs whenever the bindings or expressions are
                    // read.
                    varBindings = Maps.transformValues(varBindings,
                            TermMap.liftOverFieldRefs(
                                    parentToChildReplacements)::apply);

                    Function<Pair<RexNode, String>, Pair<RexNode, String>>
                            replaceFieldRefsInExprs = Pair.liftOverFirst(
                                    FieldRef.rexMapFieldRef(parentToChildReplacements));
                    projExprs = Lists.transform(projExprs, replaceFieldRefsInExprs::apply);
                });
            });
        }));
        // No input was removed, so the query is returned as it came in.
        if (indexedInputs.size() == cq.getInputs().size()) return cq;
        // Parent references were already rewritten to child fields, so the input map is the
        // identity and only renumbering remains.
        return EliminateSelfJoins.transformFieldRefs(
                mRelBldCtx, varBindings, indexedInputs, fieldConstraints, projExprs,
                cq.getAssuredVars(), x -> x);
    }
}
