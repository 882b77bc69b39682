/*
 * Rebuilds a plan tree bottom-up. Each final visit method sends the node to an overridable
 * transform overload and stores that overload's result in mNode, and the static transform entry
 * point reads mNode back after accept. Composite nodes are copied into a builder with toBuilder.
 * Each child is then visited with the old node set as current parent, its result is read from
 * mNode into the builder, the parent is reset, and the builder is built. Leaf and update nodes go
 * to defaultTransform, which returns them unchanged. Because every accept overwrites mNode, each
 * caller must read mNode right after a child's accept and before visiting anything else.
 */
package com.selrobex.drasator.plan;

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
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * A {@link PlanNodeVisitor} which knows about the parent of the current
 * node and provides a general hook for transforming plan nodes to be overridden.
 * </p>
 * 
 */
@SuppressWarnings("unchecked")
public class TransformingPlanNodeVisitor extends ParentAwarePlanNodeVisitor implements PlanNodeVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransformingPlanNodeVisitor.class);

    /**
     * Result of the most recent visit. Every visit overwrites it, including visits of nested
     * children, so it only holds the current node's result once that node's own visit has
     * returned.
     */
    private PlanNode mNode;

    /**
     * Entry point for a whole tree or a subtree. It relies on accept dispatching to one of the
     * final visit methods, which leaves the transformed root in mNode. ModifyPlanNode handling
     * re-enters it with this same visitor to transform its parts.
     */
    public static PlanNode transform(PlanNode theNode, TransformingPlanNodeVisitor theVisitor) {
        theNode.accept(theVisitor);
        return theVisitor.getNode();
    }

    public final PlanNode getNode() {
        return mNode;
    }

    /**
     * The builder starts as a copy of the old node, so its arg is the old child. unaryVisit swaps
     * in the transformed child, and everything else the builder carries is kept as it was.
     */
    protected PlanNode unaryTransform(final UnaryPlanNode theNode) {
        UnaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();
        unaryVisit(theNode, aBuilder);
        return aBuilder.build();
    }

    protected PlanNode binaryTransform(final BinaryPlanNode theNode) {
        BinaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();
        binaryVisit(theNode, aBuilder);
        return aBuilder.build();
    }

    /**
     * Works like unaryTransform, but every child of the n-ary node is replaced, in order.
     */
    protected PlanNode naryTransform(final NaryPlanNode theNode) {
        NaryPlanNode.NaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();
        naryVisit(theNode, aBuilder);
        return aBuilder.build();
    }

    /**
     * <p>Provides a default implementation for any plan nodes which do not have
     * specific handling functions.</p>
     * 
     * <p>This implementation will return the provided
     * node, unchanged.</p>
     */
    protected PlanNode defaultTransform(final PlanNode theNode) {
        // Overriding this changes every overload that delegates here, but not the
        // MaterialisationPlanNode and ReusePlanNode overloads, which return their node directly.
        return theNode;
    }

    protected PlanNode transform(FilterPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(UnionPlanNode theNode) {
        return binaryTransform(theNode);
    }

    protected PlanNode transform(BindPlanNode theNode) {
        return unaryTransform(theNode);
    }

    protected PlanNode transform(JoinPlanNode theNode) {
        return binaryTransform(theNode);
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

    /**
     * Returns the node as is without visiting anything beneath it, and does not go through
     * defaultTransform.
     */
    protected PlanNode transform(MaterialisationPlanNode theNode) {
        return theNode;
    }

    protected PlanNode transform(ReusePlanNode theNode){
        return theNode;
    }

    protected PlanNode transform(ScopeNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(EmptyNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(SingletonNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(PropertyFunctionPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(ScanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(DistinctPlanNode theNode) {
        return unaryTransform(theNode);
    }

    /**
     * Property paths hold a single path node instead of an arg, so they use their own builder and
     * pathVisit instead of unaryTransform.
     */
    protected PlanNode transform(PropertyPathPlanNode theNode) {
        PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();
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

    protected PlanNode transform(BGPIndexPlanNode theNode){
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

    /**
     * The delete and insert parts are transformed as standalone trees through the static entry
     * point, and no current parent is set for them.
     */
    protected PlanNode transform(ModifyPlanNode theNode) {
        ModifyPlanNode.ModifyPlanNodeBuilder aBuilder = theNode.toBuilder();

        try {
            if (theNode.getDelete() != null) {
                // The result is cast back to ProjectionPlanNode because the builder only accepts
                // that type. If a subclass turns the projection into another node type, the cast
                // throws.
                aBuilder.delete((ProjectionPlanNode) ((PlanNode) transform(theNode.getDelete(), this)));
            }

            if (theNode.getInsert() != null) {
                aBuilder.insert((ProjectionPlanNode) ((PlanNode) transform(theNode.getInsert(), this)));
            }
            
            // The where part is transformed with no null check, so a ModifyPlanNode without one
            // fails in accept with a NullPointerException, which this catch does not handle.
            aBuilder.where(transform(theNode.getWhere(), this));

            return aBuilder.build();

        }
        // Transformations might change the types of plan nodes in these places.
        catch (ClassCastException e) {
            LOGGER.debug(String.format("There was a cast exception due to a misbehaving transformation: %s", getClass()), e);
            // Any cast failure discards every part of the transformation and keeps the original
            // ModifyPlanNode.
            return theNode;
        }
    }

    protected PlanNode transform(LoadPlanNode theNode) {
        return defaultTransform(theNode);
    }

    protected PlanNode transform(UpdateSequencePlanNode theNode) {
        // The sequence stays the current parent while all of its updates are visited, and is reset
        // only after the loop.
        currentParent(theNode);

        List<UpdatePlanNode> aList = Lists.newArrayList();
        for (UpdatePlanNode aUpdatePlanNode : theNode.getUpdates()) {
            aUpdatePlanNode.accept(this);
            // Each transformed update is cast to UpdatePlanNode. A transform that returns any
            // other node type throws ClassCastException here, and nothing catches it.
            aList.add((UpdatePlanNode)mNode);
        }

        PlanNode aNode = theNode.toBuilder().updates(aList).build();

        resetParent();

        return aNode;
    }

    protected void unaryVisit(UnaryPlanNode theOldNode, UnaryPlanNodeBuilder<?> theBuilder) {
        // A null arg is left null and the parent is not touched. For example, a node built without
        // a child comes back rebuilt but with no child.
        if (theBuilder.getArg() != null) {
            currentParent(theOldNode);
            theBuilder.getArg().accept(this);
            theBuilder.arg(mNode);
            resetParent();
        }
    }

    protected void binaryVisit(BinaryPlanNode theOldNode, BinaryPlanNodeBuilder<?> theBuilder) {
        currentParent(theOldNode);
        theBuilder.getLeft().accept(this);
        // The left result must be saved before the right child is visited, because that visit
        // overwrites mNode. Without this, both sides would receive the right result.
        PlanNode aNode = mNode;
        theBuilder.getRight().accept(this);
        // Both sides are set only after both visits, so the builder's getRight still returns the
        // old right child while it is being visited.
        theBuilder.left(aNode).right(mNode);
        resetParent();
    }

    protected void naryVisit(NaryPlanNode theOldNode, NaryPlanNode.NaryPlanNodeBuilder<?> theBuilder) {
        currentParent(theOldNode);
        int i = 0;
        // The array is sized from the old node's children, and slots are filled in the same order,
        // so children keep their positions.
        PlanNode[] aMutatedChildren = new PlanNode[theOldNode.getChildNodes().length];
        for (PlanNode aChild : theOldNode.getChildNodes()) {
            aChild.accept(this);
            aMutatedChildren[i++] = mNode;
        }
        theBuilder.children(aMutatedChildren);
        resetParent();
    }
    
    protected void pathVisit(PropertyPathPlanNode theOldNode, PropertyPathPlanNode.PropertyPathPlanNodeBuilder theBuilder) {
        currentParent(theOldNode);
        theBuilder.getPath().accept(this);
        theBuilder.path(mNode);
        resetParent();
    }

    /**
     * Every visit method is final, so subclasses customise behaviour only through the transform
     * overloads and defaultTransform.
     */
    @Override
    public final void visit(EmptyNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(FilterPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(JoinPlanNode theNode) {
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
    public final void visit(PropertyPathPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(MaterialisationPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(BGPIndexPlanNode theNode){
        mNode = transform(theNode);
    }

    @Override
    public final void visit(ReusePlanNode theNode){
        mNode = transform(theNode);
    }

    @Override
    public final void visit(DescribePlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(AddPlanNode theNode) {
        mNode = transform(theNode);
    }

    @Override
    public final void visit(UpdateSequencePlanNode theNode) {
        // Update sequences manage the parent themselves in their transform overload, instead of
        // through one of the *Visit helpers.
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

}
