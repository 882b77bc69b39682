/*
 * Rewrites an executed plan so each node can be matched to the profiling data collected while it
 * ran, and holds that data with the query totals. Two maps are shared by the operations: operator
 * data keyed by plan node, and a dynamic mapping from planned nodes to nodes substituted during
 * execution. addDynamicMapping records substitutions and copies operator data onto the new nodes.
 * generatePlan then walks the plan with NodeVisitor, swaps in mapped nodes, reaches Exists
 * subqueries through ExpressionVisitor, and re-keys the operator data under the nodes it returns.
 * Every method that touches the maps is synchronized on the instance, so recording and rendering
 * do not interleave.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.index.memory.MemoryMappingDictionary;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.cache.ReplaceConstantsNodeVisitor;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.util.PlanNodeIsomorphism;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Results of query profiling.
 */
public class ProfilingResults {
    /**
     * One shared constant stands in for every constant of a plan, so two plans that differ only in
     * their constant values end up with the same shape after replacement.
     */
    private static final Constant PLACEHOLDER = Expressions.constant("");

    /**
     * Replaces each constant it meets with PLACEHOLDER; equivalent applies it to both sides before
     * comparing them.
     */
    private static final ReplaceConstantsNodeVisitor PLACEHOLDER_REPLACER = new ReplaceConstantsNodeVisitor(new MemoryMappingDictionary(),
                                                                                                            c -> PLACEHOLDER,
                                                                                                            true);

    private final QueryMetrics mMetrics;

    private final RootProfilerData mRootProfilerData;

    /**
     * Operator data keyed by plan node. It starts as the map given to the constructor and gains
     * entries from mapProfiledOperator, addDynamicMapping and the plan rewrite, whose returned
     * nodes become the keys the renderer later looks up.
     */
    private final Map<PlanNode, ProfiledOperator> mOpProfilingData;

    /**
     * Maps a planned node to the node that replaced it during execution; a key that received
     * conflicting substitutions is removed, so no mapping is used for it.
     */
    private final Map<PlanNode, PlanNode> mDynamicPlanMapping;

    /**
     * Both maps are stored as passed in and are changed in place by the methods below.
     */
    ProfilingResults(Map<PlanNode, ProfiledOperator> theOpProfilingData,
                     Map<PlanNode, PlanNode> theDynamicPlanMapping,
                     RootProfilerData theRootData,
                     QueryMetrics theQueryMetrics) {

        mRootProfilerData = theRootData;
        mOpProfilingData = theOpProfilingData;
        mMetrics = theQueryMetrics;
        mDynamicPlanMapping = theDynamicPlanMapping;
    }

    /**
     * The fresh NodeVisitor also rewrites mOpProfilingData, so lookups by nodes of the returned
     * plan only find their data after this call.
     */
    public synchronized Plan generatePlan(Plan thePlan) {
        PlanNode transformed = TransformingPlanNodeVisitor.transform(thePlan.getNode(), new NodeVisitor());
        return Plan.copy(thePlan, transformed);
    }

    public synchronized OperatorProfilerData getProfilerData(PlanNode theNode) {
        // Returns null both when the node has no entry and when its entry holds null, which the
        // rewrite can store.
        ProfiledOperator op = mOpProfilingData.get(theNode);
        return op != null ? op.getProfilerData() : null;
    }

    public synchronized ProfiledOperator getProfilerOperator(PlanNode theNode) {
        return mOpProfilingData.get(theNode);
    }

    public QueryMetrics getMetrics() {
        return mMetrics;
    }

    public RootProfilerData getRootProfilerData() {
        return mRootProfilerData;
    }

    public synchronized ProfiledOperator mapProfiledOperator(PlanNode theNode, ProfiledOperator theOperator) {
        // When the node already has an operator, the new entry takes the new argument but keeps
        // the old profiler data, so counts gathered earlier are not lost; otherwise theOperator is
        // stored as is. Either way the stored operator is returned.
        ProfiledOperator oldOperator = mOpProfilingData.get(theNode);
        ProfiledOperator newOperator = oldOperator == null ? theOperator : new ProfiledOperator(theOperator.getArg(), oldOperator.getProfilerData());
        mOpProfilingData.put(theNode, newOperator);
        return newOperator;
    }

    /**
     * Maps {@code theFrom} to {@code theTo}. If {@code theFrom} is already mapped to a different
     * node, disables {@code theFrom} mapping.
     */
    public synchronized void addDynamicMapping(PlanNode theFrom, PlanNode theTo) {
        PlanNode oldMapped = mDynamicPlanMapping.get(theFrom);

        if (oldMapped != null) {
            // Equivalent means the same shape once constants are masked, for example the same scan
            // with a different literal.
            if (equivalent(oldMapped, theTo)) {
                mDynamicPlanMapping.put(theFrom, theTo);
                // Both trees are listed in the order CallbackPlanNodeVisitor reports them. Because
                // equivalent trees are isomorphic, the i-th old node is paired with the i-th new
                // node and its operator data is copied over, so the new tree shows the profile
                // gathered for the old one. The size check keeps the pairing in range when
                // assertions are disabled.
                List<PlanNode> oldList = new ArrayList<>();
                oldMapped.accept(new CallbackPlanNodeVisitor(oldList::add));

                List<PlanNode> newList = new ArrayList<>();
                theTo.accept(new CallbackPlanNodeVisitor(newList::add));
                assert(oldList.size() == newList.size());

                for (int i = 0; i < oldList.size(); i++) {
                    ProfiledOperator op = mOpProfilingData.get(oldList.get(i));
                    if (op != null && i < newList.size()) {
                        mOpProfilingData.put(newList.get(i), op);
                    }
                }
            }
            else {
                // A conflicting substitution drops the mapping; a later call for the same key
                // starts afresh, because the lookup then finds nothing.
                mDynamicPlanMapping.remove(theFrom);
            }
        }
        else {
            // First mapping for this key; no operator data is moved here.
            mDynamicPlanMapping.put(theFrom, theTo);
        }
    }

    /**
     * Checks if two plans are equivalent accounting for possible plan cache constant replacement
     */
    static boolean equivalent(PlanNode theFirst, PlanNode theSecond) {
        // A null on either side is never equivalent.
        if (theFirst == null || theSecond == null) {
            return false;
        }
        // Constants are masked on both sides first, so plans that differ only in constants can
        // still be isomorphic.
        PlanNode firstTransformed = TransformingPlanNodeVisitor.transform(theFirst, PLACEHOLDER_REPLACER);
        PlanNode secondTransformed = TransformingPlanNodeVisitor.transform(theSecond, PLACEHOLDER_REPLACER);

        return PlanNodeIsomorphism.isIsomorphic(firstTransformed, secondTransformed);
    }

    /**
     * Gets first nested non hint node in {@code theNode} hint nodes tree
     *
     * @param theNode root hint node
     * @return first non hint node in {@code theNode} hint nodes tree
     */
    public static PlanNode bypassHints(PlanNode theNode) {
        PlanNode node = theNode;
        // Unwraps nested hints one level at a time; a non-hint node, or null, comes back
        // unchanged.
        while (node instanceof HintNode) {
            node = ((HintNode) node).getArg();
        }
        return node;
    }

    /**
     * Reaches plans nested inside Exists expressions of filter and bind nodes, which NodeVisitor
     * handles only through this visitor.
     */
    private class ExpressionVisitor extends ParentAwareExpressionVisitor {

        @Override
        public void visit(Exists theExpr) {
            // The subquery is replaced by its dynamic mapping, if it has one. It is then
            // transformed with a new NodeVisitor so its own nodes get mapped and re-keyed, and the
            // result replaces the Exists in its parent.
            PlanNode transformed = mDynamicPlanMapping.getOrDefault(theExpr.getNode(), theExpr.getNode());
            transformed = TransformingPlanNodeVisitor.transform(transformed, new NodeVisitor());
            getParent().replaceArg(theExpr, Expressions.exists(transformed));
        }
    }

    private class NodeVisitor extends TransformingPlanNodeVisitor {
        /**
         * Stores the original node's operator under the transformed node. If the original has no
         * operator but has a dynamic mapping, the mapped node is returned in place of the
         * transformed one, together with the mapped node's operator. The entry is written even
         * when no operator was found.
         */
        private PlanNode updateOperatorMapping(PlanNode theNode, PlanNode theTransformed) {
            PlanNode newNode = theTransformed;
            ProfiledOperator operator = mOpProfilingData.get(theNode);
            if (operator == null) {
                PlanNode mapped = mDynamicPlanMapping.get(theNode);
                if (mapped != null) {
                    operator = mOpProfilingData.get(mapped);
                    newNode = mapped;
                }
            }
            mOpProfilingData.put(newNode, operator);

            return newNode;
        }

        @Override
        protected PlanNode defaultTransform(PlanNode theNode) {
            // Leaf nodes have nothing to re-key; only their mapping is applied.
            return mDynamicPlanMapping.getOrDefault(theNode, theNode);
        }

        @Override
        protected PlanNode unaryTransform(UnaryPlanNode theNode) {
            // The base transform runs first, and its result is then re-keyed against the original
            // node.
            PlanNode transformed = super.unaryTransform(theNode);
            return updateOperatorMapping(theNode, transformed);
        }

        @Override
        protected PlanNode binaryTransform(BinaryPlanNode theNode) {
            PlanNode transformed = super.binaryTransform(theNode);
            return updateOperatorMapping(theNode, transformed);
        }

        @Override
        protected PlanNode naryTransform(NaryPlanNode theNode) {
            PlanNode transformed = super.naryTransform(theNode);
            return updateOperatorMapping(theNode, transformed);
        }

        @Override
        protected PlanNode transform(FilterPlanNode theNode) {
            // The constraint is wrapped in a Root so that an Exists at the top of the constraint
            // still has a parent whose argument can be replaced.
            Root root = new Root(theNode.getConstraint());
            root.accept(new ExpressionVisitor());
            FilterPlanNode.FilterPlanNodeBuilder builder = theNode.toBuilder()
                    .arg(theNode.getArg())
                    .constraint(root);
            // The node is built a second time after unaryVisit has had the builder, and that
            // second build is the one that gets re-keyed.
            unaryVisit(builder.build(), builder);
            return updateOperatorMapping(theNode, builder.build());
        }

        @Override
        protected PlanNode transform(BindPlanNode theNode) {
            // One visitor serves all bindings; each binding expression gets its own Root for the
            // same reason as in the filter case.
            ExpressionVisitor visitor = new ExpressionVisitor();
            ImmutableMap.Builder<Integer, Expression> bindingsBuilder = ImmutableMap.builder();
            theNode.getBindings().forEach((var, expr) -> {
                Root root = new Root(expr);
                root.accept(visitor);
                bindingsBuilder.put(var, root);
            });
            BindPlanNode.BindPlanNodeBuilder nodeBuilder = theNode.toBuilder()
                    .arg(theNode.getArg())
                    .bindAll(bindingsBuilder.build());
            unaryVisit(nodeBuilder.build(), nodeBuilder);
            return updateOperatorMapping(theNode, nodeBuilder.build());
        }

        @Override
        protected PlanNode transform(PropertyPathPlanNode theNode) {
            // Property paths take the base transform and are re-keyed like other nodes.
            PlanNode transformed = super.transform(theNode);
            return updateOperatorMapping(theNode, transformed);
        }
    }

    /**
     * Reports each leaf, unary, binary and n-ary node to the callback after the base visit has
     * run. addDynamicMapping relies on this order being the same for two isomorphic trees.
     */
    static class CallbackPlanNodeVisitor extends BasePlanNodeVisitor {

        private Consumer<PlanNode> mCallback;

        public CallbackPlanNodeVisitor(Consumer<PlanNode> theCallback) {
            mCallback = theCallback;
        }

        @Override
        protected void defaultVisit(PlanNode theNode) {
            super.defaultVisit(theNode);
            mCallback.accept(theNode);
        }

        @Override
        protected void binaryVisit(BinaryPlanNode theNode) {
            super.binaryVisit(theNode);
            mCallback.accept(theNode);
        }

        @Override
        protected void unaryVisit(UnaryPlanNode theNode) {
            super.unaryVisit(theNode);
            mCallback.accept(theNode);
        }

        @Override
        protected void naryVisit(NaryPlanNode theNode) {
            super.naryVisit(theNode);
            mCallback.accept(theNode);
        }
    }
}
