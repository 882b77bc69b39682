/*
 * Rewrites a plan by merging sibling scopes that share a context. Each scope is rebuilt bottom-up.
 * When a scope has at least two child scopes, its children are grouped by context, child scopes
 * are flattened into their group, and each group becomes one context-preserving scope, chained
 * with scopeOf. The plan's dataset and variable info carry over unchanged.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CoalesceScopesRewriter implements PrePlanningQueryRewriter  {
    @Override
    public Plan rewrite(Plan plan) {
        // Sentinel group key for nodes with no context; it is compared by identity when groups are
        // turned back into scopes.
        final QueryTerm NONE = Expressions.constant(Values.literal(0));
        return Plan.create(TransformingPlanNodeVisitor.transform(plan.getNode(), new TransformingPlanNodeVisitor() {
            @Override
            protected PlanNode transform(ScopeNode scope) {
                final ScopeNode.ScopeNodeBuilder builder = PlanNodes.scope().context(scope.getContext());
                int scopes = 0;
                for (PlanNode node : scope.getAllNodes()) {
                    // Children are transformed with this same visitor first, so nested scopes are
                    // already coalesced before this level is counted.
                    final PlanNode transformed = TransformingPlanNodeVisitor.transform(node, this);
                    if (transformed instanceof ScopeNode) {
                        scopes++;
                    }

                    builder.join(transformed);
                }

                // With zero or one child scope there is nothing to merge, so the rebuilt scope
                // keeps its original layout.
                if (scopes < 2) {
                    return builder.build();
                }

                // Example: children [scope g1 {a}, scope g1 {b}, scan c] give g1 -> [a, b] and
                // NONE -> [c]; a child scope without a context also lands under NONE.
                Map<QueryTerm, List<PlanNode>> grouped = builder.getAllNodes()
                                                                .stream()
                                                                .collect(Collectors.toMap(this::contextOf,
                                                                               this::listOf,
                                                                               (a, b) -> {
                                                                                   // a always comes fresh from listOf, so appending to
                                                                                   // it leaves the child scopes' own node lists
                                                                                   // untouched.
                                                                                   a.addAll(b);
                                                                                   return a;
                                                                               },
                                                                               Maps::newHashMap));

                // Groups follow HashMap iteration order, not input order, and are then folded left
                // into nested scopeOf pairs.
                return grouped.entrySet()
                              .stream()
                              .map(entry -> (ScopeNode) PlanNodes.scope()
                                                                 .preserveContext(true)
                                                                 .context(entry.getKey() == NONE ? null : entry.getKey())
                                                                 .join(entry.getValue())
                                                                 .build())
                              .reduce((left, right) -> PlanNodes.scopeOf(left, right))
                              .orElse(PlanNodes.scope().build());
            }

            private QueryTerm contextOf(PlanNode node) {
                return node instanceof ScopeNode ? MoreObjects.firstNonNull (((ScopeNode)node).getContext(), NONE) : NONE;
            }

            private List<PlanNode> listOf(PlanNode node) {
                return node instanceof ScopeNode ? Lists.newArrayList(((ScopeNode) node).getAllNodes())
                        : Lists.newArrayList(node);
            }

        }), plan.getQueryDataset(), plan.getVarInfo());
    }
}
