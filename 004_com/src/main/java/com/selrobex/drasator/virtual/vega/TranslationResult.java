/*
 * Holds the outcome of translating part of a plan, either as a fixed plan node or as a relational
 * query plus a function that turns it into a plan node. Both kinds are anonymous subclasses built
 * by the two of factories. Results are comparable: rel-query results always rank above plan-node
 * results, rel queries compare with each other through RelQuery's own ordering, and plan-node
 * results compare by their scans and then by their service nodes. EMPTY and SINGLETON are shared
 * plan-node results.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.index.ScanComparator;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.google.common.collect.Ordering;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

public abstract class TranslationResult implements Comparable<TranslationResult> {

    public abstract PlanNode toPlanNode();

    /**
     * Only the rel-query variant overrides this, so isRelQuery is true only for results built by
     * of(RelQuery, Function).
     */
    public Optional<RelQuery> getRelQuery() {
        return Optional.empty();
    }

    public boolean isRelQuery() {
        return getRelQuery().isPresent();
    }

    /**
     * The checks short-circuit in order: identity with EMPTY, then an empty rel query, and only
     * then toPlanNode, which for a rel-query result runs the conversion.
     */
    public boolean isEmpty() {
        return this == EMPTY
                || (getRelQuery().isPresent() && getRelQuery().get().isEmpty())
                || toPlanNode().getType() == PlanNodeType.Empty;
    }

    public static final TranslationResult SINGLETON = of(PlanNodes.singleton());

    public static final TranslationResult EMPTY = of(PlanNodes.empty());

    public static TranslationResult of(PlanNode node) {
        return new TranslationResult() {
            @Override
            public PlanNode toPlanNode() {
                return node;
            }

            @Override
            public int compareTo(@Nonnull TranslationResult o) {
                // Plan-node results are ordered by comparing the scan lists found in each tree
                // lexicographically with ScanComparator. Ties are broken by comparing the two sets
                // of ServicePlanNode instances by their toString text, in the sets' iteration
                // order.
                if (this == o) {
                    return 0;
                } else if (!o.getClass().equals(this.getClass())) {
                    // For any other subclass, the comparison is the other result's comparison
                    // negated; a rel-query result returns 1 here, so this returns -1.
                    return o.compareTo(this) * -1;
                } else {
                    if (node.equals(o.toPlanNode())) {
                        return 0;
                    } else {
                        List<ScanNode> thisScans = ScanCollector.collect(node);
                        List<ScanNode> otherScans = ScanCollector.collect(o.toPlanNode());

                        final int scanComp =
                                Ordering.from(ScanComparator.instance()).lexicographical().compare(thisScans, otherScans);

                        if (scanComp == 0) {
                            final Set<PlanNode> thisServices =
                                    PlanNodes.findAll(node, PlanNodes.is(ServicePlanNode.class), PlanNodes.DEFAULT_TRAVERSE);
                            final Set<PlanNode> otherServices =
                                    PlanNodes.findAll(o.toPlanNode(), PlanNodes.is(ServicePlanNode.class),
                                            PlanNodes.DEFAULT_TRAVERSE);

                            return Ordering.usingToString().lexicographical().compare(thisServices, otherServices);
                        } else {
                            return scanComp;
                        }
                    }
                }
            }

            @Override
            public String toString() {
                return String.format("TranslationResult<PlanNode>:\n%s", PlanUtil.toString(node));
            }
        };
    }

    public static TranslationResult of(RelQuery relQuery, Function<RelQuery, PlanNode> toPlanNode) {
        return new TranslationResult() {
            @Override
            public PlanNode toPlanNode() {
                // Runs the conversion on every call, without caching the plan node.
                return toPlanNode.apply(relQuery);
            }

            @Override
            public Optional<RelQuery> getRelQuery() {
                return Optional.of(relQuery);
            }

            @Override
            public int compareTo(@Nonnull TranslationResult o) {
                if (o.isRelQuery()) {
                    return relQuery.compareTo(o.getRelQuery().get());
                }
                else {
                    // Returning 1 here and -1 from the plan-node side keeps the ordering
                    // antisymmetric between the two kinds.
                    return 1; // Rel queries rank higher than other translation results
                }
            }

            @Override
            public String toString() {
                return String.format("TranslationResult<RelQuery>:\n%s", relQuery.toString());
            }
        };
    }
}
