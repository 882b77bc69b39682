/*
 * Walks a query plan bottom-up and turns as much of it as possible into relational queries through
 * VirtualTranslator, keeping untranslatable operators as plan nodes wrapped around the translated
 * parts. Each visit leaves its outcome in mResult, which a parent reads straight after calling
 * accept on a child, so an instance carries state for a single walk. When every input of an
 * operator is a RelQuery, the nested dispatchers route the operator to the matching
 * VirtualTranslator method. Otherwise the operator is rebuilt with its inputs turned back into
 * plan nodes by toPlanNode. Unary operators whose translation throws UnsupportedTranslation are
 * kept as plan nodes over their translated argument.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.MaterialisationPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyFunctionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LocalFallbackTranslator extends BasePlanNodeVisitor {

    private final VirtualTranslator mTranslator;

    /**
     * Outcome of the most recent visit; each child visit overwrites it, so callers copy it before
     * visiting another child.
     */
    private TranslationResult mResult;

    /**
     * Handles a unary operator whose argument already translated to a RelQuery. Filter, order,
     * reduced, distinct, slice, projection, bind and group go to VirtualTranslator. Sort, property
     * function and reasoning are kept as plan nodes, and types that reach defaultVisit throw
     * IllegalArgumentException.
     */
    static class UnaryPlanNodeDispatcher extends BasePlanNodeVisitor {

        private final VirtualTranslator mTranslator;
        private final RelQuery mArg;

        private TranslationResult mResult;

        public UnaryPlanNodeDispatcher(VirtualTranslator theTranslator, RelQuery theArg) {
            mTranslator = theTranslator;
            mArg = theArg;
        }

        @Override
        protected void defaultVisit(PlanNode theNode) {
            throw new IllegalArgumentException("Unrecognized operator: " + theNode.getType());
        }

        /**
         * Keeps the operator itself but converts the translated argument back into a plan node
         * beneath it.
         */
        public TranslationResult dontTranslate(UnaryPlanNode theNode) {
            return TranslationResult.of(theNode.toBuilder()
                    .arg(mTranslator.toPlanNode(mArg))
                    .build());
        }

        public void visit(FilterPlanNode theNode) {
            mResult = mTranslator.translate(theNode, mArg);
        }

        public void visit(OrderPlanNode theNode) {
            mResult = mTranslator.translate(theNode, mArg);
        }

        public void visit(ReducedPlanNode theNode) {
            mResult = mTranslator.translate(theNode, mArg);
        }

        public void visit(DistinctPlanNode theNode) {
            mResult = mTranslator.translate(theNode, mArg);
        }

        public void visit(SortPlanNode theNode) {
            mResult = dontTranslate(theNode);
        }

        public void visit(PropertyFunctionPlanNode theNode) {
            mResult = dontTranslate(theNode);
        }

        public void visit(ReasoningPlanNode theNode) {
            mResult = dontTranslate(theNode);
        }

        public void visit(SlicePlanNode theNode) {
            mResult = mTranslator.translate(theNode, mArg);
        }

        public void visit(ProjectionPlanNode theNode) {
            mResult = mTranslator.translate(theNode, mArg);
        }

        public void visit(BindPlanNode theNode) {
            mResult = mTranslator.translate(theNode, mArg);
        }

        public void visit(GroupPlanNode theNode) {
            mResult = mTranslator.translate(theNode, mArg);
        }

        @Override
        public void visit(MaterialisationPlanNode theNode) {
            super.visit(theNode);
        }

        @Override
        public void visit(DescribePlanNode theNode) {
            super.visit(theNode);
        }

        @Override
        public void visit(ServiceJoinPlanNode theNode) {
            super.visit(theNode);
        }

        public void visit(ServicePlanNode theNode) {
            mTranslator.translate(theNode);
        }

        /**
         * Uses a fresh dispatcher per node, so mResult starts null and holds only what this node's
         * visit set.
         */
        public static TranslationResult translate(VirtualTranslator theTranslator, RelQuery theArg, UnaryPlanNode theNode) {
            UnaryPlanNodeDispatcher dispatcher = new UnaryPlanNodeDispatcher(theTranslator, theArg);
            theNode.accept(dispatcher);
            return dispatcher.mResult;
        }
    }

    /**
     * Handles minus, left outer join and union once both inputs are RelQuery results; any other
     * binary type throws IllegalArgumentException.
     */
    static class BinaryPlanNodeDispatcher extends BasePlanNodeVisitor {

        private final VirtualTranslator mTranslator;
        private final RelQuery mLeft, mRight;

        private TranslationResult mResult;

        public BinaryPlanNodeDispatcher(VirtualTranslator theTranslator, RelQuery theLeft, RelQuery theRight) {
            mTranslator = theTranslator;
            mLeft = theLeft;
            mRight = theRight;
        }

        @Override
        protected void defaultVisit(PlanNode theNode) {
            throw new IllegalArgumentException("Unrecognized operator: " + theNode.getType());
        }

        public void visit(MinusPlanNode theNode) {
            mResult = mTranslator.translate(theNode, mLeft, mRight);
        }

        public void visitJoin(JoinPlanNode theNode) {
            // Any outer type other than LeftOuter fails this precondition with
            // IllegalArgumentException.
            Preconditions.checkArgument(theNode.getOuterType() == OuterType.LeftOuter);
            mResult = mTranslator.translate(theNode, mLeft, mRight);
        }

        @Override
        public void visit(UnionPlanNode theNode) {
            // Unions go to VirtualTranslator.union rather than to an overload of translate.
            mResult = mTranslator.union(mLeft, mRight);
        }

        public static TranslationResult translate(VirtualTranslator theTranslator, RelQuery theLeft, RelQuery theRight, BinaryPlanNode theNode) {
            BinaryPlanNodeDispatcher dispatcher = new BinaryPlanNodeDispatcher(theTranslator, theLeft, theRight);
            theNode.accept(dispatcher);
            return dispatcher.mResult;
        }
    }

    public LocalFallbackTranslator(VirtualTranslator theTranslator) {
        mTranslator = theTranslator;
    }

    protected void defaultVisit(PlanNode theNode) {
        throw new IllegalArgumentException("Cannot translate plan node of type " + theNode.getClass());
    }

    protected void binaryVisit(BinaryPlanNode theNode) {
        // The left result is copied before the right child is visited, because that visit
        // overwrites mResult.
        theNode.getLeft().accept(this);
        final TranslationResult leftResult = mResult;
        theNode.getRight().accept(this);
        final TranslationResult rightResult = mResult;

        // For a left outer join, an empty left side makes the whole result empty. An empty right
        // side only removes optional matches, so the left result is kept either way.
        if (theNode instanceof JoinPlanNode &&
            ((JoinPlanNode)theNode).getOuterType() == OuterType.LeftOuter) {
            if (leftResult.isEmpty()) {
                mResult = leftResult;
                return;
            } else if (rightResult.isEmpty()) {
                mResult = leftResult;
                return;
            }
        }

        // Only when both sides are relational is the operator itself translated; otherwise it is
        // rebuilt around the plan-node forms of both sides.
        if (leftResult.getType() == TranslationResult.Type.RelQuery &&
            rightResult.getType() == TranslationResult.Type.RelQuery) {
            mResult = BinaryPlanNodeDispatcher.translate(mTranslator,
                    leftResult.getRelQuery().get(),
                    rightResult.getRelQuery().get(),
                    theNode);
        } else {
            BinaryPlanNodeBuilder<?> builder = theNode.toBuilder();
            builder.left(leftResult.toPlanNode());
            builder.right(rightResult.toPlanNode());
            mResult = TranslationResult.of(builder.build());
        }
    }

    /**
     * The argument is translated first, and the operator is attempted only if the argument became
     * a RelQuery.
     */
    protected void unaryVisit(UnaryPlanNode theNode) {
        theNode.getArg().accept(this);
        if (mResult.getType() == TranslationResult.Type.RelQuery) {
            try {
                mResult = UnaryPlanNodeDispatcher.translate(mTranslator, mResult.getRelQuery().get(), theNode);
            } catch (UnsupportedTranslation ex) {
                // On UnsupportedTranslation, the operator stays a plan node over the argument's
                // already translated RelQuery, so the work done below is not lost.
                mResult = new UnaryPlanNodeDispatcher(mTranslator, mResult.getRelQuery().get()).dontTranslate(theNode);
            }
        } else {
            UnaryPlanNodeBuilder<?> builder = theNode.toBuilder();
            builder.arg(mResult.toPlanNode());
            mResult = TranslationResult.of(builder.build());
        }
    }

    /**
     * Leaves are kept as they are, wrapped in a plan-node result.
     */
    protected void leafVisit(LeafNode theNode) {
        mResult = TranslationResult.of(theNode);
    }

    public void visit(ScopeNode theNode) {
        // A scope with no scans starts from SINGLETON, the identity for joins, which streamUnion
        // drops again.
        if (Iterables.isEmpty(theNode.getScans())) {
            mResult = TranslationResult.SINGLETON;
        } else {
            mResult = mTranslator.translate(theNode.getScans());
        }
        // Stream.of(mResult) captures the scans' result before the lazily visited joined children
        // overwrite mResult. Results are then grouped by type. For example, scans giving RelQuery
        // A and children giving RelQuery B and plan node P lead to join([A, B]) followed by
        // scopeOf(joined, P).
        Map<TranslationResult.Type, List<TranslationResult>> toJoin = streamUnion(Stream.of(mResult),
                Streams.stream(theNode.getJoined())
                    .map(n -> { n.accept(this); return mResult; })
                    )
                .collect(Collectors.groupingBy(TranslationResult::getType));
        // With no relational results, SINGLETON stays as the head of the scope chain.
        TranslationResult joinedRelQueries = TranslationResult.SINGLETON;
        if (toJoin.get(TranslationResult.Type.RelQuery) != null) {
            joinedRelQueries = mTranslator.join(
                    toJoin.get(TranslationResult.Type.RelQuery)
                    .stream()
                    .map(TranslationResult::getRelQuery)
                    .map(Optional::get)
                    .collect(Collectors.toList())
                );
        }
        if (toJoin.get(TranslationResult.Type.PlanNode) != null) {
            // The plan-node results are folded left-to-right into nested scopes headed by the
            // joined relational part, and the outer scope is unwrapped when that is possible.
            mResult = TranslationResult.of(Stream.concat(Stream.of(joinedRelQueries.toPlanNode()),
                                       toJoin.get(TranslationResult.Type.PlanNode).stream().map(TranslationResult::toPlanNode))
                                       .reduce((acc, node) -> PlanNodes.scopeOf(acc, node))
                                       .map(PlanNodes::nodeOrScopeUnwrapped)
                                       .get())
                        ;
        } else {
            mResult = joinedRelQueries;
        }
    }

    /**
     * Drops SINGLETON results by identity, since joining with them changes nothing. If nothing is
     * left, it returns a single SINGLETON so that the scope still has one result.
     */
    private Stream<TranslationResult> streamUnion(Stream<TranslationResult> theLeft, Stream<TranslationResult> theRight) {
        List<TranslationResult> l = Streams.concat(theLeft, theRight)
                .filter(tr -> tr != TranslationResult.SINGLETON)
                .collect(Collectors.toList())
                ;
        return l.isEmpty() ? Stream.of(TranslationResult.SINGLETON) : l.stream();
    }

    @Override
    public void visit(PathPlanNode theNode) {
        // Only the path's sub-plan is translated; the path node itself is always kept as a plan
        // node.
        theNode.getPath().accept(this);
        mResult = TranslationResult.of(theNode.toBuilder()
                .path(mResult.toPlanNode())
                .build());
    }

    @Override
    public void visit(PropertyPathPlanNode theNode) {
        // VirtualTranslator gets a callback that translates any sub-plan with this same visitor
        // and returns that sub-plan's result.
        mResult = mTranslator.translate(theNode, n -> { n.accept(this); return mResult; });
    }

    @Override
    public void visit(ScanNode theNode) {
        // A lone scan uses the same set-of-scans entry point as the scans of a scope.
        mResult = mTranslator.translate(Collections.singleton(theNode));
    }

    @Override
    public void visit(ValuesPlanNode theNode) {
        mResult = mTranslator.translate(theNode);
    }

    @Override
    public void visit(SingletonNode theNode) {
        leafVisit(theNode);
    }

    public void visit(EmptyNode theNode) {
        leafVisit(theNode);
    }

    @Override
    public void visit(ServicePlanNode theNode) {
        mResult = mTranslator.translate(theNode);
    }

    @Override
    public void visit(HintNode theNode) {
        // beginHint and endHint bracket the argument's visit, so the hints are active while it is
        // translated. The hint node is kept only when the argument stays a plan node.
        mTranslator.beginHint(theNode.hints());
        theNode.getArg().accept(this);
        if (mResult.getType() != TranslationResult.Type.RelQuery) {
            mResult = TranslationResult.of(theNode.toBuilder().arg(mResult.toPlanNode()).build());
        }
        mTranslator.endHint(theNode.hints());
    }

    public void visit(UnionPlanNode theNode) {
        theNode.getLeft().accept(this);
        final TranslationResult leftResult = mResult;
        theNode.getRight().accept(this);
        final TranslationResult rightResult = mResult;

        // Empty sides are removed from the union first: one empty side leaves the other, and two
        // empty sides give EMPTY.
        if (leftResult.isEmpty() && rightResult.isEmpty()) {
            mResult = TranslationResult.EMPTY;
        } else if (leftResult.isEmpty()) {
            mResult = rightResult;
        } else if (rightResult.isEmpty()) {
            mResult = leftResult;
        } else if (leftResult.getRelQuery().isPresent() && rightResult.getRelQuery().isPresent()) {
            mResult = BinaryPlanNodeDispatcher.translate(mTranslator,
                    leftResult.getRelQuery().get(),
                    rightResult.getRelQuery().get(),
                    theNode);
        } else {
            // Otherwise the union is rebuilt with both sides in plan-node form.
            BinaryPlanNodeBuilder<? extends BinaryPlanNode> builder =
                (BinaryPlanNodeBuilder<? extends BinaryPlanNode>) theNode.toBuilder();
            builder.left(leftResult.toPlanNode());
            builder.right(rightResult.toPlanNode());
            mResult = TranslationResult.of(builder.build());
        }
    }

    @Override
    public void visit(UpdateSequencePlanNode theNode) {
        // Update sequences are kept untranslated as a whole.
        mResult = TranslationResult.of(theNode);
    }

    public TranslationResult getResult() {
        return mResult;
    }

    /**
     * Entry point that uses a new visitor per call, because the visitor keeps state in mResult;
     * the final result is always returned as a plan node.
     */
    public static PlanNode translate(VirtualTranslator theTranslator, PlanNode theNode) {
        LocalFallbackTranslator t = new LocalFallbackTranslator(theTranslator);
        theNode.accept(t);
        return t.mResult.toPlanNode();
    }
}
