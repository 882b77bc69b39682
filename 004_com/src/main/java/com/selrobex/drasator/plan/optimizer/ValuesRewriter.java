/*
 * Rewrites each scope that joins VALUES nodes of two up to a configured number of rows into a
 * union of scopes, one per compatible combination of their rows. Each of those scopes holds a
 * single-row VALUES node joined with the scope's other nodes. The visitor rebuilds every scope it
 * reaches: scans are copied as they are, other joined nodes are transformed recursively, and small
 * VALUES nodes are held back for the rewrite. A SERVICE node among a scope's joined nodes blocks
 * the rewrite for that scope, and SERVICE nodes themselves are returned unchanged, so nothing
 * beneath them is visited.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * "VALUES"-based clauses optimizer. Rewrites a scope joining small VALUES nodes into a union of scopes,
 * one per combination of their bindings.
 */
public final class ValuesRewriter extends VisitingPlanNodeOptimizer {
    /**
     * Largest row count a VALUES node may have and still be expanded; read from a system property,
     * 10 when the property is not set.
     */
    private static final int VALUES_LIMIT = SystemUtil.getPropertyAsInt("com.drasator.optimizer.values.rewrite.threshold", 10);

    /**
     * Node types whose presence among a scope's joined nodes leaves that scope's VALUES nodes
     * joined as they are.
     */
    private static final ImmutableSet<PlanNodeType> PREVENTING_PATTERNS = ImmutableSet.of(PlanNodeType.Service);

    @Override
    public String name() {
        return "values.rewrite";
    }

    @Override
    public boolean essential() {
        return false;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new OptimizingVisitor() {
            @Override
            protected PlanNode transform(final ScopeNode theScope) {
                final List<ValuesPlanNode> aValuesList = Lists.newArrayListWithExpectedSize(1);
                // Marks this scope as the current parent while its children are transformed; the
                // finally block resets it on every exit, including the early returns.
                currentParent(theScope);
                try {
                    final ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder()
                                                                        .clearNodes();

                    // values node can't be optimized out if there is a pattern preventing scopes from
                    // being optimized (e.g. SERVICE)
                    boolean aRewrite = true;

                    theScope.getScans().forEach(aBuilder::join);

                    for (final PlanNode aNonScan : theScope.getJoined()) {
                        // Once any preventing node is seen the flag stays false for the rest of
                        // the scope.
                        aRewrite &= !PREVENTING_PATTERNS.contains(aNonScan.getType());

                        if (aNonScan instanceof ValuesPlanNode) {
                            final ValuesPlanNode aValues = (ValuesPlanNode) aNonScan;
                            // Only VALUES with more than one and at most VALUES_LIMIT rows are
                            // held back; a single-row or larger node is transformed and joined
                            // like any other node.
                            if (aValues.getBindings().size() > 1 && aValues.getBindings().size() <= VALUES_LIMIT) {
                                aValuesList.add((ValuesPlanNode) aNonScan);
                                continue;
                            }
                            aBuilder.join(transform(aNonScan, this));
                        } else {
                            aBuilder.join(transform(aNonScan, this));
                        }
                    }

                    if (aValuesList.isEmpty()) {
                        return aBuilder.build();
                    } else if (!aRewrite) {
                        // The held-back VALUES nodes are joined back untransformed, keeping the
                        // scope's meaning.
                        return aBuilder.join(aValuesList)
                                       .build();
                    }

                    final Set<ValuesPlanNode.Bindings>[] aBindingsSets = new Set[aValuesList.size()];
                    final ImmutableList.Builder<Integer> aVarBuilder = ImmutableList.builder();
                    int i = 0;
                    for (final ValuesPlanNode aValues : aValuesList) {
                        if (aValues.getBindings().isEmpty()) {
                            return PlanNodes.empty();
                        }
                        // Copying into a set drops duplicate rows, so each distinct row yields at
                        // most one branch.
                        aBindingsSets[i++] = ImmutableSet.copyOf(aValues.getBindings());
                        aVarBuilder.addAll(aValues.getVars());
                    }

                    // Variables of all held-back nodes, in list order, form the header of every
                    // single-row VALUES node built below.
                    final List<Integer> aAllVars = aVarBuilder.build();

                    // One element per way of picking one row from each node; VALUES ?x with rows
                    // 1, 2 and VALUES ?y with rows a, b, c give six combinations, and so up to six
                    // branch scopes.
                    final Set<List<ValuesPlanNode.Bindings>> aBindingsProduct = Sets.cartesianProduct(aBindingsSets);

                    // Scans and transformed non-VALUES nodes, reused by every branch scope.
                    final Iterable<PlanNode> aOtherNodes = aBuilder.getAllNodes();
                    PlanNode aRoot = null;
                    for (final List<ValuesPlanNode.Bindings> aCombination : aBindingsProduct) {
                        final PlanNodes.BindingsBuilder aSingletonBuilder = PlanNodes.bindingsBuilder();
                        for (final ValuesPlanNode.Bindings aBindings : aCombination) {
                            aBindings.forEach(aSingletonBuilder::add);
                        }
                        // Merges the picked rows into one row; when two picked rows share a
                        // variable, the check below compares each pick against this merged value.
                        final ValuesPlanNode.Bindings aRow = aSingletonBuilder.build();
                        // Rows that give one variable two values are not compatible: the combination joins to nothing.
                        if (aCombination.stream().flatMap(Streams::stream).anyMatch(b -> !b.getValue().equals(aRow.get(b.getVariable())))) {
                            continue;
                        }
                        final ValuesPlanNode aSingletonValues = PlanNodes.values()
                                                                         .setBindings(aAllVars, Collections.singletonList(aRow))
                                                                         .build();
                        // Branches are chained left-deep: with three compatible combinations the
                        // root becomes union(union(s1, s2), s3).
                        if (aRoot == null) {
                            aRoot = scopeOf(aOtherNodes, aSingletonValues, theScope.getContext());
                        } else {
                            aRoot = PlanNodes.union(aRoot, scopeOf(aOtherNodes, aSingletonValues, theScope.getContext()));
                        }
                    }
                    // The result is null when no combination is compatible.
                    return aRoot == null ? PlanNodes.empty() : aRoot;
                } finally {
                    resetParent();
                }
            }

            @Override
            protected PlanNode transform(final ServicePlanNode theNode) {
                // service nodes are left untouched
                return theNode;
            }

            // Builds one branch: the single-row VALUES node first, then the shared nodes, under
            // the original scope's graph context.
            private PlanNode scopeOf(final Iterable<PlanNode> theNodes, final ValuesPlanNode theValues, final QueryTerm theContext) {
                return PlanNodes.scope()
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
}
