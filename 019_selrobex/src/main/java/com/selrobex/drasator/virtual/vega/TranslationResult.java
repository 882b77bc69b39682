/*
 * Holds the result of a translation: either a finished PlanNode, or a RelQuery that becomes a
 * PlanNode only when toPlanNode is called. Plan-node results are ordered by their scans, then by
 * their service nodes. Any RelQuery result sorts after any plan-node result, and two RelQuery
 * results compare by their queries.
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

    public Optional<RelQuery> getRelQuery() {
        return Optional.empty();
    }

    public abstract Type getType();

    public enum Type {
        RelQuery,
        PlanNode
    }

    /**
     * The checks short-circuit, so the plan node, which a RelQuery result builds anew on each
     * call, is only produced when the cheaper checks fail.
     */
    public boolean isEmpty() {
        return this == EMPTY
            || getRelQuery().isPresent() && getRelQuery().get().isEmpty()
            || toPlanNode().getType() == PlanNodeType.Empty;
    }

    /**
     * SINGLETON and EMPTY are plan-node results; isEmpty recognizes EMPTY by identity before
     * building anything.
     */
    public static final TranslationResult SINGLETON = TranslationResult.of(PlanNodes.singleton());
    public static final TranslationResult EMPTY = TranslationResult.of(PlanNodes.empty());

    public static TranslationResult of(final PlanNode node) {
        return new TranslationResult() {
            @Override
            public PlanNode toPlanNode() {
                return node;
            }

            @Override
            public Type getType() {
                return Type.PlanNode;
            }

            @Override
            public int compareTo(@Nonnull TranslationResult o) {
                // A result of another class decides the comparison, and its answer is negated.
                // Against a RelQuery result, that call returns 1, so this one sorts first with -1.
                if(this == o) {
                    return 0;
                } else if(!o.getClass().equals(getClass())) {
                    return o.compareTo(this) * -1;
                } else if(node.equals(o.toPlanNode())) {
                    return 0;
                } else {
                    // Scans from both plans are compared as sequences with ScanComparator: the
                    // first differing scan decides, and a shorter prefix sorts first.
                    final List<ScanNode> thisScans = ScanCollector.collect(node);
                    final List<ScanNode> otherScans = ScanCollector.collect(o.toPlanNode());
                    final int scanComp = Ordering.from(ScanComparator.instance())
                                                 .lexicographical()
                                                 .compare(thisScans, otherScans);
                    // With equal scans, the ServicePlanNodes found in each plan are compared as
                    // sequences of their toString texts.
                    if(scanComp == 0) {
                        final Set<PlanNode> thisServices = PlanNodes.findAll(node,
                                                                             PlanNodes.is(ServicePlanNode.class),
                                                                             PlanNodes.DEFAULT_TRAVERSE);
                        final Set<PlanNode> otherServices = PlanNodes.findAll(o.toPlanNode(),
                                                                              PlanNodes.is(ServicePlanNode.class),
                                                                              PlanNodes.DEFAULT_TRAVERSE);
                        return Ordering.usingToString().<PlanNode>lexicographical().compare(thisServices, otherServices);
                    }
                    return scanComp;
                }
            }

            @Override
            public String toString() {
                return String.format("TranslationResult<PlanNode>:\n%s", PlanUtil.toString(node));
            }
        };
    }

    /**
     * The RelQuery is kept as is; toPlanNode converts it on each call.
     */
    public static TranslationResult of(final RelQuery relQuery, final Function<RelQuery, PlanNode> toPlanNode) {
        return new RelQueryTranslationResult(toPlanNode, relQuery);
    }

    public static class RelQueryTranslationResult extends TranslationResult {
        private final Function<RelQuery, PlanNode> mToPlanNode;
        private final RelQuery mRelQuery;

        public RelQueryTranslationResult(Function<RelQuery, PlanNode> toPlanNode, RelQuery relQuery) {
            mToPlanNode = toPlanNode;
            mRelQuery = relQuery;
        }

        @Override
        public PlanNode toPlanNode() {
            // A ToPlanNode query assembles its own plan, passing the implementor down for its
            // parts; any other query is handed to the implementor whole.
            if(mRelQuery instanceof ToPlanNode) {
                return ((ToPlanNode) mRelQuery).toPlanNode(mToPlanNode);
            } else {
                return mToPlanNode.apply(mRelQuery);
            }
        }

        @Override
        public Optional<RelQuery> getRelQuery() {
            return Optional.of(mRelQuery);
        }

        @Override
        public Type getType() {
            return Type.RelQuery;
        }

        @Override
        public int compareTo(@Nonnull TranslationResult o) {
            // Two RelQuery results compare by their queries; a RelQuery result is always greater
            // than a plan-node result.
            if(o.getType() == Type.RelQuery) {
                return mRelQuery.compareTo(o.getRelQuery().get());
            } else {
                return 1;
            }
        }

        @Override
        public String toString() {
            return String.format("TranslationResult<RelQuery>:\n%s", mRelQuery.toString());
        }
    }
}
