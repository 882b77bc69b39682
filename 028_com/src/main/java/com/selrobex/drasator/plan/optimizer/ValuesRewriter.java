package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ValueClash;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * Convert the {@link ValuesPlanNode}s within a join (those with more than one and at most a configurable number of
 * bindings) to a union of equivalent forms with one binding each, joined with the graph patterns sharing a variable.
 * This arrangement permits different graph patterns to benefit from more narrow scope. For instance, if a values has
 * two bindings in the original form, each scope can produce the results for either binding and when unioned will be
 * equivalent to the original results:
 * <I>scope(T, V, o1) = scope(T, V-, o1) union scope(T, V+, o1)</I>
 */
@OptionalOptimizer
public final class ValuesRewriter extends VisitingPlanNodeOptimizer {

    /**
     * Read once at class load from a system property, default 10. A VALUES with 2 to this many
     * bindings is split; a join of VALUES with 3 and 4 bindings gives 3 × 4 = 12 candidate scopes
     * in the union.
     */
    private static final int VALUES_LIMIT = SystemUtil.getPropertyAsInt("com.drasator.optimizer.values.rewrite.threshold", 10);

    /**
     * If any pattern sharing a var with the VALUES has one of these types, the rewrite is skipped.
     */
    private static final ImmutableSet<PlanNodeType> PREVENTING_PATTERNS = ImmutableSet.of(PlanNodeType.Service);


    @Override
    public String name() {
        // Key under which this optimizer is identified.
        return "values.rewrite";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new OptimizingVisitor() {
            @Override
            protected PlanNode transform(final ScopeNode theScope) {
                final List<ValuesPlanNode> aValuesList = Lists.newArrayListWithExpectedSize(1);

                // The parent is set before the children are transformed and reset in the finally
                // block, so every return path, including the early ones, restores it.
                currentParent(theScope);

                try {
                    // The builder starts empty; scans are copied as they are, and every other node
                    // is transformed recursively.
                    final ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder().clearNodes();
                    // copy all scans
                    theScope.getScans().forEach(aBuilder::join);

                    // transform the rest of the nodes
                    for (PlanNode aNonScan : theScope.getJoined()) {
                        if (aNonScan instanceof ValuesPlanNode) {
                            final ValuesPlanNode aValues = (ValuesPlanNode) aNonScan;
                            // A single binding gains nothing from splitting, and above the limit
                            // the product of bindings would make the union too large.
                            if (aValues.getBindings().size() > 1 && aValues.getBindings().size() <= VALUES_LIMIT) {
                                // this values is one in consideration for rewriting
                                aValuesList.add((ValuesPlanNode) aNonScan);
                            } else {
                                // NOTE: this should never need to be transformed due to the nature of the defined rule but keeping for visiting the children as well
                                aBuilder.join(transform(aNonScan, this));
                            }

                        } else {
                            aBuilder.join(transform(aNonScan, this));
                        }
                    }

                    if (aValuesList.isEmpty()) {
                        // no values to rewrite
                        return aBuilder.build();
                    }

                    final List[] aBindingsSets = new List[aValuesList.size()];
                    ImmutableList.Builder<Integer> aVarBuilder = ImmutableList.builder();
                    int i = 0;
                    for (ValuesPlanNode aValues : aValuesList) {
                        if (aValues.getBindings().isEmpty()) {
                            // this entire thing results in nothing
                            return PlanNodes.empty();
                        }
                        aBindingsSets[i++] = aValues.getBindings();
                        aVarBuilder.addAll(aValues.getVars());
                    }
                    // Vars are concatenated in list order with duplicates kept, and every
                    // singleton VALUES node is built over this list.
                    final List<Integer> aAllVars = aVarBuilder.build();

                    // we need all combinations of each value to be included in the scope
                    final List<List<ValuesPlanNode.Bindings>> aBindingsProduct
                            = Lists.cartesianProduct(aBindingsSets);

                    /* Union of scope(TP | B1; ..., TP | B2 ...) */
                    Collection<PlanNode> aOtherNodes = aBuilder.getAllNodes();

                    PlanNode aRoot = null;

                    // Only patterns whose assured vars overlap the VALUES vars are copied into
                    // each per-binding scope. The rest are joined once outside the union.
                    Pair<List<PlanNode>, List<PlanNode>> aPartitions = partition(aOtherNodes, aAllVars);
                    final List<PlanNode> aOtherBinding = aPartitions.first; // graph patterns in non-disjoint vars
                    final List<PlanNode> aOtherNonBinding = aPartitions.second; // graph patterns in disjoint vars

                    boolean aUnion = false;

                    // Both early exits put the collected VALUES back unchanged, so the scope is
                    // rebuilt without any rewrite.
                    if (aOtherBinding.isEmpty()) {
                        /* optimization - the TPs do not share a var in common w/ VALUES
                         * so the split values will never find matches in the other down-stream TPs which means it ultimately simplifies to JOIN
                         * although still not ideal, the JOIN is far preferable to the potential Cartesian Product
                         * However, Cartesian Product is very much possible here... consider using bind-joins
                         */
                        return aBuilder.join(aValuesList).build();
                    } else if (aOtherBinding.stream().anyMatch(node -> PREVENTING_PATTERNS.contains(node.getType()))) {
                        /* optimization - don't rewrite for certain patterns */
                        return aBuilder.join(aValuesList).build();
                    }

                    // Each combination takes one binding from every collected VALUES, so the
                    // number of combinations is the product of their binding counts.
                    for (List<ValuesPlanNode.Bindings> aCombination : aBindingsProduct) {
                        final PlanNodes.BindingsBuilder aSingletonBuilder = PlanNodes.checkedBindingsBuilder();

                        try {
                            for (ValuesPlanNode.Bindings aBindings : aCombination) {
                                aBindings.forEach(aSingletonBuilder::add);
                            }
                        } catch (ValueClash theVC) {
                            // cannot form a singleton binding because two values clash (different constant values)
                            // the case where value is the same - only one value is retained via set semantics in aSingletonBuilder
                            continue;
                        }

                        final ValuesPlanNode aSingletonValues =
                                PlanNodes.values().setBindings(aAllVars,
                                                               Collections.singletonList(aSingletonBuilder.build()))
                                        .build();

                        // The first combination that survives becomes the root. Each later one is
                        // unioned onto it and sets aUnion.
                        if (aRoot == null) {
                            aRoot = scopeOf(aOtherBinding, aSingletonValues, theScope.getContext());

                        } else {
                            aUnion = true;
                            // this scope has alts, so we'll need to union stuff together
                            aRoot = PlanNodes.union(aRoot, scopeOf(aOtherBinding, aSingletonValues, theScope.getContext()));
                        }
                    }

                    // The disjoint patterns are joined once around the union rather than being
                    // repeated in every branch.
                    PlanNode aResult = aRoot == null
                            ? PlanNodes.empty()
                            : aOtherNonBinding.isEmpty()
                            ? aRoot
                            : PlanNodes
                                .scope()
                                .context(theScope.getContext())
                                .join(aRoot)
                                .join(aOtherNonBinding)
                                .build();

                    // Push-down runs only when a union was built. Service nodes are excluded from
                    // it.
                    if (aUnion) {
                        aResult = PushDownRewriter.exceptServices().optimizeNode(aResult, theContext);
                    }

                    return aResult;

                } finally {
                    resetParent();
                }
            }

            @Override
            protected PlanNode transform(final ServicePlanNode theNode) {
                // DON'T
                return theNode;
            }

            private PlanNode scopeOf(Iterable<PlanNode> theNodes,
                                     final ValuesPlanNode theValues,
                                     final QueryTerm theContext) {
                // The VALUES node is joined ahead of the patterns in each scope.
                return PlanNodes
                        .scope()
                        .context(theContext)
                        .join(theValues)
                        .join(theNodes)
                        .build();
            }

        };
    }

    @Override
    public String toString() {
        return ValuesRewriter.class.toString();
    }

    /**
     * Return a pair of lists of plan nodes - the first one contains the nodes of {@code theOtherNodes} whose assured
     * vars contain any of the vars in {@code theVars}, the second one contains all other nodes
     */
    private static Pair<List<PlanNode>, List<PlanNode>> partition(final Collection<PlanNode> theOtherNodes,
                                                                               final List<Integer> theVars) {
        // partitioningBy always creates both the true and false keys, so neither lookup returns
        // null, although either list may be empty.
        final Map<Boolean, List<PlanNode>> aContaining = theOtherNodes
                .stream()
                .collect(Collectors.partitioningBy(node -> CollectionUtils.containsAny(node.getAssuredVars(),
                                                                                       theVars)));
        return Pair.create(aContaining.get(true), aContaining.get(false));
    }
}
