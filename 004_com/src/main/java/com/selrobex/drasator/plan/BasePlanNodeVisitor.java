/*
 * Walks a plan tree depth first and calls the defaultVisit hook once for each node it reaches. A
 * subclass can override defaultVisit alone to see every node, or override a specific visit method
 * to change how one node type is handled. For almost every node the hook runs before the node's
 * children are visited. A binary node then descends left and then right, a unary node into its
 * argument when present, and an n-ary join into each child. A scope node descends into all its
 * nodes, an update sequence into each update, and a modify node into its where part. The exception
 * is the service join, whose service node is visited before the hook runs for the join itself.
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

/**
 * A base implementation of the {@link com.selrobex.drasator.plan.PlanNodeVisitor} interface. Apart from traversing
 * the child nodes, this implementation does nothing. Implementations that provide some type of functionality, processing,
 * analysis, etc as a plan is being traversed can extend from this class.
 *
 */
public class BasePlanNodeVisitor implements PlanNodeVisitor {

    /**
     * Handle visits for all node types, this method is called by the more specific visit methods.
     * @param theNode the node
     */
    protected void defaultVisit(PlanNode theNode) {
    }

    /**
     * The node gets defaultVisit first, then its left and right children in that order. Neither
     * child is null-checked.
     */
    protected void binaryVisit(BinaryPlanNode theNode) {
        defaultVisit(theNode);
        theNode.getLeft().accept(this);
        theNode.getRight().accept(this);
    }

    /**
     * A null argument is skipped after defaultVisit, so a unary node without an argument is still
     * reported but contributes no subtree.
     */
    protected void unaryVisit(UnaryPlanNode theNode) {
        defaultVisit(theNode);
        if (theNode.getArg() != null) {
            theNode.getArg().accept(this);
        }
    }

    /**
     * The node itself is reported first, then every child in the iteration order of getChildNodes.
     */
    protected void naryVisit(NaryPlanNode theNode) {
        defaultVisit(theNode);
        for (PlanNode aChild : theNode.getChildNodes()) {
            aChild.accept(this);
        }
    }

    /**
     * Paths, property paths, scans, singleton, empty, values, index, reuse, service and most
     * update nodes receive only defaultVisit, and the descent ends at them.
     */
    @Override
    public void visit(PathPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(PropertyPathPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(ScanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(MinusPlanNode theNode) {
        binaryVisit(theNode);
    }

    /**
     * This method is public here. Every join type passes through it, so overriding it changes the
     * handling of all joins at once, while union and minus nodes still go straight to binaryVisit.
     */
    public void visitJoin(JoinPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(NestedLoopJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(BindJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(MergeJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(MaterializedHashJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(GraceHashJoinPlanNode theNode) {
        visitJoin(theNode);

    }

    @Override
    public void visit(DirectHashJoinPlanNode theNode) {
        visitJoin(theNode);
    }

    @Override
    public void visit(UnionPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(FilterPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(SingletonNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(EmptyNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(OrderPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(SortPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(PropertyFunctionPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ReasoningPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ScopeNode theNode) {
        // The scope node is reported first, then each node from getAllNodes in iteration order.
        defaultVisit(theNode);
        for (PlanNode aNode : theNode.getAllNodes()) {
            aNode.accept(this);
        }
    }

    @Override
    public void visit(DistinctPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ReducedPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(SlicePlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ProjectionPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(BindPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(UnnestPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(GroupPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ValuesPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(MaterialisationPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(BGPIndexPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(ReusePlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(NaryJoinPlanNode theNode) {
        naryVisit(theNode);
    }

    @Override
    public void visit(AddPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(MovePlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(ClearPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(CopyPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(CreatePlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(UpdateSequencePlanNode theNode) {
        defaultVisit(theNode);
        // Updates are visited in the order getUpdates yields them, each after the sequence node
        // itself.
        for (UpdatePlanNode aNode : theNode.getUpdates()) {
            aNode.accept(this);
        }
    }

    @Override
    public void visit(DeleteDataPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(InsertDataPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(ModifyPlanNode theNode) {
        defaultVisit(theNode);
        // Only the where part of a modify node is descended into, and getWhere must not return
        // null.
        theNode.getWhere().accept(this);
    }

    @Override
    public void visit(LoadPlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(DescribePlanNode theNode) {
        // A describe node is walked here as a unary node, so its argument is visited when present.
        unaryVisit(theNode);
    }

    @Override
    public void visit(ServicePlanNode theNode) {
        defaultVisit(theNode);
    }

    @Override
    public void visit(HintNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(ServiceJoinPlanNode theNode) {
        // The service node is visited before the join itself. defaultVisit therefore sees the
        // service subtree first, then the service join, then its argument. getServiceNode must not
        // return null.
        theNode.getServiceNode().accept(this);
        unaryVisit(theNode);
    }
}
