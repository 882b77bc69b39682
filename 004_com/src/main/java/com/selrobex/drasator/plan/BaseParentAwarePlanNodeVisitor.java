/*
 * Walks a plan tree depth first and keeps the visitor's current parent in step with the walk. Each
 * node with children calls currentParent with itself, sends this visitor into every child, and
 * then calls resetParent, so a subclass that overrides a visit method can see the enclosing node
 * while its children are visited. Path, scan, singleton, empty, values and service nodes stop the
 * descent, as do most update nodes. Joins pass through visitJoin into binaryVisit, n-ary joins
 * into naryVisit, and the single-argument operators into unaryVisit.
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
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;

/**
 * A base implementation class of the {@link com.selrobex.drasator.plan.ParentAwarePlanNodeVisitor}. This implementation will call the
 * following methods in the specified order:
 * <ul>
 *     <li>{@link #currentParent(PlanNode)}</li>
 *     <li>Apply {@code this} to any child node</li>
 *     <li>{@link #resetParent()}</li>
 * </ul>
 *
 */
public class BaseParentAwarePlanNodeVisitor extends ParentAwarePlanNodeVisitor {

    /**
     * Visit the specified binary node
     *
     * @param theNode the node
     */
    protected void binaryVisit(BinaryPlanNode theNode) {
        // The parent is set before either child is visited and reset only after both, left first
        // and then right. Neither child is checked for null, so a binary node must have both sides
        // set.
        currentParent(theNode);
        theNode.getLeft().accept(this);
        theNode.getRight().accept(this);
        resetParent();
    }

    /**
     * Visit the specified unary node
     * @param theNode the node
     */
    protected void unaryVisit(UnaryPlanNode theNode) {
        currentParent(theNode);
        // A unary node may have no argument. The parent is still set and reset around the skipped
        // descent.
        if (theNode.getArg() != null) {
            theNode.getArg().accept(this);
        }
        resetParent();
    }

    /**
     * Visit the specified n-ary node
     * @param theNode the node
     */
    protected void naryVisit(NaryPlanNode theNode) {
        currentParent(theNode);
        // Every child is visited under the same parent, in the order that getChildNodes returns
        // them.
        for (PlanNode aChild : theNode.getChildNodes()) {
            aChild.accept(this);
        }
        resetParent();
    }

    /**
     * These nodes are treated as leaves: the walk stops here, and the parent is neither set nor
     * reset.
     */
    @Override
    public void visit(PathPlanNode theNode) {
    }

    @Override
    public void visit(PropertyPathPlanNode theNode) {
    }

    @Override
    public void visit(ScanNode theNode) {
    }

    /**
     * Every join kind is routed here, so a subclass can override this one method to handle all
     * joins. By default a join is treated as a plain binary node.
     */
    protected void visitJoin(JoinPlanNode theNode) {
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
    public void visit(DirectHashJoinPlanNode theNode) {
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
    public void visit(UnionPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(FilterPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(MinusPlanNode theNode) {
        binaryVisit(theNode);
    }

    @Override
    public void visit(SingletonNode theNode) {
    }

    @Override
    public void visit(EmptyNode theNode) {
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

    /**
     * A scope node, unlike the other nodes with children, calls neither currentParent nor
     * resetParent. Its nodes are visited under whatever parent was in effect when the scope was
     * reached.
     */
    @Override
    public void visit(ScopeNode theNode) {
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
    }

    @Override
    public void visit(MaterialisationPlanNode theNode) {
        unaryVisit(theNode);
    }

    @Override
    public void visit(BGPIndexPlanNode theNode) {
    }

    @Override
    public void visit(ReusePlanNode theNode) {
    }

    @Override
    public void visit(NaryJoinPlanNode theNode) {
        naryVisit(theNode);
    }

    /**
     * The walk stops at a describe node, so nothing below it is visited by this class.
     */
    @Override
    public void visit(DescribePlanNode theNode) {
    }

    @Override
    public void visit(AddPlanNode theNode) {
    }

    @Override
    public void visit(ClearPlanNode theNode) {
    }

    @Override
    public void visit(MovePlanNode theNode) {
    }

    @Override
    public void visit(CopyPlanNode theNode) {
    }

    @Override
    public void visit(CreatePlanNode theNode) {
    }

    @Override
    public void visit(LoadPlanNode theNode) {
    }

    @Override
    public void visit(InsertDataPlanNode theNode) {
    }

    @Override
    public void visit(DeleteDataPlanNode theNode) {
    }

    /**
     * Only the where part of a modify node is walked, with the modify node as its parent. The
     * where part is not null-checked.
     */
    @Override
    public void visit(ModifyPlanNode theNode) {
        currentParent(theNode);
        theNode.getWhere().accept(this);
        resetParent();
    }

    /**
     * Each update in the sequence is visited in the order getUpdates yields it, with the sequence
     * node as parent.
     */
    @Override
    public void visit(UpdateSequencePlanNode theNode) {
        currentParent(theNode);
        for (PlanNode aNode : theNode.getUpdates()) {
            aNode.accept(this);
        }
        resetParent();
    }

    @Override
    public void visit(ServicePlanNode theNode) {
    }

    @Override
    public void visit(HintNode theNode) {
        unaryVisit(theNode);
    }

    /**
     * Only the argument is walked, through unaryVisit. The node returned by getServiceNode is not
     * visited here.
     */
    @Override
    public void visit(ServiceJoinPlanNode theNode) {
        unaryVisit(theNode);
    }
}
