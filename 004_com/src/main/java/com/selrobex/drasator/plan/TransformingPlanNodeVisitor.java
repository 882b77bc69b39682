/*
 * Rebuilds a query plan tree bottom-up by double dispatch: each node's accept calls a visit method
 * here, which stores the result of the matching transform overload in the shared field mNode.
 * Unary, binary and n-ary nodes are copied into their builders, their children are visited
 * recursively and each child's mNode result is written back before the node is rebuilt. Leaf and
 * update nodes pass through defaultTransform, which returns them unchanged unless a subclass
 * overrides it. Because every visit overwrites mNode, a child's result must be read right after
 * its accept, and each descent is bracketed by currentParent and resetParent. Subplans nested in
 * Exists expressions of filter, join and bind nodes are rewritten with this same visitor instance.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A {@link PlanNodeVisitor} which takes an input tree of nodes and generates a transformed plan from them.</p>
 */
public class TransformingPlanNodeVisitor extends ParentAwarePlanNodeVisitor implements PlanNodeVisitor {

    protected static final Logger LOGGER = LoggerFactory.getLogger(TransformingPlanNodeVisitor.class);

    /**
     * The out plan node
     */
    protected PlanNode mNode;

    /**
     * Rewrites each Exists inside an expression by transforming its subplan with the enclosing
     * visitor, so subclass rules also apply inside Exists, then swaps the rebuilt Exists into the
     * containing expression found through getParent.
     */
    private final ExpressionVisitor mExistsTransformer = new ParentAwareExpressionVisitor() {
        @Override
        public void visit(Exists theExpr) {
            // This recursive transform overwrites mNode; callers only read mNode after their later
            // unaryTransform or binaryTransform call, so the overwrite does not leak into their
            // result.
            PlanNode aOptimized = TransformingPlanNodeVisitor.transform(theExpr.getNode(), TransformingPlanNodeVisitor.this);
            Exists aNewExists = Expressions.exists(aOptimized);
            getParent().replaceArg(theExpr, aNewExists);
        }
    };

    /**
     * Returns whatever the visit left in mNode, so the result is only valid until the same visitor
     * visits another node.
     */
    public static PlanNode transform(PlanNode theNode, TransformingPlanNodeVisitor theVisitor) {
        theNode.accept(theVisitor);

        return theVisitor.getNode();
    }

    public final PlanNode getNode() {
        return mNode;
    }

    /**
     * toBuilder carries over the node's own settings; only the arg is replaced by its transformed
     * version before a new node is built.
     */
    protected PlanNode unaryTransform(UnaryPlanNode theNode) {
        UnaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();
        unaryVisit(theNode, aBuilder);
        return aBuilder.build();
    }

    protected PlanNode binaryTransform(BinaryPlanNode theNode) {
        BinaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();
        binaryVisit(theNode, aBuilder);
        return aBuilder.build();
    }

    protected PlanNode naryTransform(NaryPlanNode theNode) {
        NaryPlanNode.NaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();
        naryVisit(theNode, aBuilder);
        return aBuilder.build();
    }

    /**
     * Handles ones that do not require anything self-referential, such as scan nodes
     */
    protected PlanNode defaultTransform(PlanNode theNode) {
        // Returning the same instance means such nodes are shared between the input plan and the
        // transformed plan.
        return theNode;
    }


    protected PlanNode transform(FilterPlanNode theNode) {
        // transformExists returns null only for a null constraint; in that case only the arg is
        // transformed and the node keeps no constraint.
        Expression aExpr = transformExists(theNode.getConstraint());
        if (aExpr != null) {
            return (unaryTransform(theNode.toBuilder().constraint(aExpr).build()));
        }
        else {
            return (unaryTransform(theNode));
        }
    }

    protected PlanNode transform(UnionPlanNode theNode) {
        return binaryTransform(theNode);
    }

    protected PlanNode transform(BindPlanNode theNode) {
        // if there aren't any exists expression contained in any of the binding expressions, we can fall back
        // to generic processing for the arg
        if (theNode.getBindings().values()
                .stream()
                .noneMatch(v -> Expressions.find(v, Expressions.is(Exists.class)).isFound())) {
            return unaryTransform(theNode);
        }

        BindPlanNode.BindPlanNodeBuilder aBuilder = theNode.toBuilder();
        for (Iterator<Map.Entry<Integer, Expression>> iterator = aBuilder.getBindings().entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, Expression> e = iterator.next();
            // Each binding is rebound under its existing key, so the set of bound variables stays
            // the same and only the expressions change.
            aBuilder.bindTo(e.getKey(), transformExists(e.getValue()));
        }

        return unaryTransform(aBuilder.build());
    }

    protected PlanNode transform(UnnestPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(JoinPlanNode theNode) {
        Expression aExpr = transformExists(theNode.getConstraint());
        if (aExpr != null) {
            return (binaryTransform(theNode.toBuilder().constraint(aExpr).build()));
        }
        else {
            return (binaryTransform(theNode));
        }
    }

    private Expression transformExists(Expression theExpression) {
        Expression aExpr = null;
        if (theExpression != null) {
            // Applies the Exists rewriter to the whole expression tree; expressions without Exists
            // are still passed through it.
            aExpr = Expressions.apply(theExpression, mExistsTransformer);
        }
        return aExpr;
    }

    protected PlanNode transform(NaryJoinPlanNode theNode) {
        return naryTransform(theNode);
    }


    protected PlanNode transform(MinusPlanNode theNode) {
        return binaryTransform(theNode);
    }

    protected PlanNode transform(OrderPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(ReasoningPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(SortPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(MaterialisationPlanNode theNode) {
        // Materialisation and reuse nodes are returned without visiting their contents and do not
        // go through defaultTransform, so overriding defaultTransform does not affect them.
        return theNode;
    }

    protected PlanNode transform(ReusePlanNode theNode) {
        return theNode;
    }

    protected PlanNode transform(ScopeNode theNode) {
        currentParent(theNode);

        // Each contained node is transformed independently and joined into a builder emptied by
        // clearNodes, so the output keeps the order of getAllNodes and the same number of nodes.
        Iterable<PlanNode> nodes = theNode.getAllNodes();

        ScopeNode.ScopeNodeBuilder builder = theNode.toBuilder().clearNodes();

        Streams.stream(nodes)
                .map(n -> transform(n, this))
                .forEach(builder::join);

        resetParent();

        return builder.build();
    }

    protected PlanNode transform(EmptyNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(SingletonNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(PropertyFunctionPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(ScanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(DistinctPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(PathPlanNode theNode) {
        PathPlanNode.PathPlanNodeBuilder aBuilder = theNode.toBuilder();
        // The path itself is transformed first; the return value of pathVisit is not needed
        // because it already set the builder's path.
        pathVisit(theNode, aBuilder);

        currentParent(theNode);

        // see if we need to manually transform the path start/end
        if (theNode.getPathStart() instanceof PatternPathTerminal) {
            ((PatternPathTerminal) theNode.getPathStart()).getPattern().accept(this);
            aBuilder = aBuilder.pathStart(new PatternPathTerminal(theNode.getPathStart().getVariable(), mNode));
        }

        if (theNode.getPathEnd() instanceof PatternPathTerminal) {
            ((PatternPathTerminal) theNode.getPathEnd()).getPattern().accept(this);
            aBuilder = aBuilder.pathEnd(new PatternPathTerminal(theNode.getPathEnd().getVariable(), mNode));
        }


        resetParent();

        return aBuilder.build();
    }

    protected PlanNode transform(PropertyPathPlanNode theNode) {
        PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();

        PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();
        if (aEvalInfo.getPathStartNodes() != null) {
            // Start nodes are transformed before the path, and the new evaluation info keeps the
            // original zero-length-path graph setting.
            aEvalInfo.getPathStartNodes().accept(this);

            aBuilder = aBuilder.evaluationInfo(new PropertyPathEvaluationInfo(mNode, aEvalInfo.useAllGraphsForZeroLengthPaths()));
        }

        pathVisit(theNode, aBuilder);

        return aBuilder.build();
    }

    protected PlanNode transform(ReducedPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(ProjectionPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(SlicePlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(GroupPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(ValuesPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(BGPIndexPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(AddPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(MovePlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(CopyPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(ClearPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(CreatePlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(InsertDataPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(DeleteDataPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(DescribePlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(ServicePlanNode theNode) {
        // Only a logical service query has a plan body to transform; any other query kind leaves
        // the node unchanged.
        if (theNode.getQuery() instanceof LogicalServiceQuery) {
            ServicePlanNode.ServicePlanNodeBuilder aBuilder = theNode.toBuilder();

            LogicalServiceQuery logicalQuery = (LogicalServiceQuery) theNode.getQuery();
            PlanNode aTransformed = transform(logicalQuery.body(), this);

            aBuilder.query(logicalQuery.replaceBody(aTransformed));
            return aBuilder.build();
        }
        else {
            return theNode;
        }
    }

    protected PlanNode transform(ModifyPlanNode theNode) {
        try {
            // Delete and insert templates are cast back to ProjectionPlanNode; if a subclass turns
            // them into another node type the cast throws and the whole modify node is returned
            // untransformed.
            ModifyPlanNode.ModifyPlanNodeBuilder aBuilder = transformDeleteAndInsert(theNode);
            aBuilder.where(transformWhere(theNode));
            return aBuilder.build();
        }
        catch (ClassCastException e) {
            // The failure is logged only at debug level with the visitor's class, so the update
            // keeps working with its original plan.
            LOGGER.debug(String.format("There was a cast exception due to a misbehaving transformation: %s", getClass()), e);
            return theNode;
        }
    }

    protected PlanNode transformWhere(ModifyPlanNode theNode) {
        // The where clause may become any node type, since no cast is applied to it.
        return transform(theNode.getWhere(), this);
    }

    protected ModifyPlanNode.ModifyPlanNodeBuilder transformDeleteAndInsert(ModifyPlanNode theNode) {
        ModifyPlanNode.ModifyPlanNodeBuilder aBuilder = theNode.toBuilder();

        // A modify with only a delete or only an insert leaves the missing part null in the
        // builder.
        if (theNode.getDelete() != null) {
            aBuilder.delete((ProjectionPlanNode) transform(theNode.getDelete(), this));
        }

        if (theNode.getInsert() != null) {
            aBuilder.insert((ProjectionPlanNode) transform(theNode.getInsert(), this));
        }
        return aBuilder;
    }

    protected PlanNode transform(LoadPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(UpdateSequencePlanNode theNode) {
        // Updates are visited in order; a result that is itself an update sequence has its updates
        // spliced into the list, so a transform that expands one update into a sequence does not
        // create nested sequences.
        currentParent(theNode);

        List<UpdatePlanNode> aList = Lists.newArrayList();

        for (UpdatePlanNode aUpdatePlanNode : theNode.getUpdates()) {
            aUpdatePlanNode.accept(this);

            //flatten any new nesting
            if (mNode instanceof UpdateSequencePlanNode) {
                Iterables.addAll(aList, ((UpdateSequencePlanNode) mNode).getUpdates());
            }
            else {
                // Any other result must be an UpdatePlanNode, otherwise this cast throws.
                aList.add((UpdatePlanNode) mNode);
            }
        }

        PlanNode aNode = theNode.toBuilder().updates(aList).build();

        resetParent();

        return aNode;
    }

    protected PlanNode transform(HintNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(ServiceJoinPlanNode theNode) {
        return unaryTransform(theNode);
    }

    /**
     * Call accept on the arg, and set the result of the child call as the new arg of the builder.
     */
    protected void unaryVisit(UnaryPlanNode theOldNode, UnaryPlanNodeBuilder<?> theBuilder) {
        // The arg is read from the builder rather than the old node, so an arg already set on the
        // builder is the one visited; a builder without an arg is left untouched.
        if (theBuilder.getArg() != null) {
            currentParent(theOldNode);
            // cleanup runs before each child so subclass state from an earlier visit cannot affect
            // this child's transform.
            cleanup();

            theBuilder.getArg().accept(this);

            theBuilder.arg(mNode);

            resetParent();
        }
    }

    protected void binaryVisit(BinaryPlanNode theOldNode, BinaryPlanNodeBuilder<?> theBuilder) {
        currentParent(theOldNode);
        cleanup();

        theBuilder.getLeft().accept(this);
        // The left result is saved because visiting the right child overwrites mNode.
        PlanNode aNode = mNode;

        cleanup();
        theBuilder.getRight().accept(this);

        theBuilder.left(aNode).right(mNode);

        resetParent();
    }

    /**
     * Subclasses should use this to clean up intermediate state on each call
     */
    protected void cleanup() {

    }

    protected void naryVisit(NaryPlanNode theOldNode, NaryPlanNode.NaryPlanNodeBuilder<?> theBuilder) {
        currentParent(theOldNode);
        int i = 0;

        // Results are stored by position in iteration order, so a node with three children yields
        // slots 0, 1 and 2 in the original order.
        PlanNode[] aMutatedChildren = new PlanNode[theOldNode.getChildNodes().size()];
        for (PlanNode aChild : theOldNode.getChildNodes()) {

            cleanup();
            aChild.accept(this);
            aMutatedChildren[i++] = mNode;
        }

        theBuilder.children(new ArrayIterable<PlanNode>(aMutatedChildren));

        resetParent();
    }

    protected void pathVisit(PropertyPathPlanNode theOldNode, PropertyPathPlanNode.PropertyPathPlanNodeBuilder theBuilder) {
        currentParent(theOldNode);

        // Visits the path taken from the builder, unlike the PathPlanNode overload below, which
        // visits the old node's path.
        theBuilder.getPath().accept(this);
        theBuilder.path(mNode);

        resetParent();
    }

    protected PlanNode pathVisit(PathPlanNode theOldNode, PathPlanNode.PathPlanNodeBuilder theBuilder) {
        currentParent(theOldNode);

        theOldNode.getPath().accept(this);
        theBuilder.path(mNode);

        resetParent();

        // The returned mNode is the transformed path, the same value already set on the builder.
        return mNode;
    }


    // for those that are completely handled
    @Override
    public final void visit(EmptyNode theNode) {
        // Visit methods only dispatch and store the result in mNode; subclasses change behaviour
        // by overriding the protected transform overloads.
        mNode = transform(theNode);
    }

    @Override
    public final void visit(FilterPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(NestedLoopJoinPlanNode theNode) {
        // With no transform overload for this exact type, Java picks the most specific declared
        // overload this type matches.
        mNode = transform(theNode);
    }

    @Override
    public final void visit(BindJoinPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(GraceHashJoinPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(MergeJoinPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(DirectHashJoinPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(MaterializedHashJoinPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(NaryJoinPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(OrderPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(PropertyFunctionPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ReasoningPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ScanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ScopeNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(SingletonNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(SortPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(UnionPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(DistinctPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ReducedPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(SlicePlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ProjectionPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(BindPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(UnnestPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(GroupPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ValuesPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(MinusPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(PathPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(PropertyPathPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(MaterialisationPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(BGPIndexPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ReusePlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(DescribePlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ServicePlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(AddPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(UpdateSequencePlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(CreatePlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(CopyPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ClearPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(MovePlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(DeleteDataPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(InsertDataPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ModifyPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(LoadPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public void visit(HintNode theNode) {
        // This visit and the ServiceJoinPlanNode one below are not final, so subclasses may
        // override the visit itself as well as the transform.
        mNode = transform(theNode);
    }

    @Override
    public void visit(ServiceJoinPlanNode theNode) {
        mNode = transform(theNode);
    }
}
