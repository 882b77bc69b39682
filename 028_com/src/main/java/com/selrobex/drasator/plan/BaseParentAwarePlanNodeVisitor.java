/*
 * Walks a query plan tree depth-first, left before right and children in list order, descending
 * through binary, unary, n-ary, service and update-sequence nodes and through only the where
 * clause of a modify node. Leaf nodes and most update nodes are no-ops. Before descending into a
 * node it passes that node to currentParent, and after its last child it calls resetParent, so
 * each pair brackets exactly the visits of that node's children. Scope nodes are walked without
 * this bracketing.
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

public class BaseParentAwarePlanNodeVisitor extends ParentAwarePlanNodeVisitor {

	/**
	 * Visits the whole left subtree before the right one. Neither side is null-checked, so a
	 * binary node with a missing child throws NullPointerException inside the
	 * currentParent/resetParent bracket.
	 */
	protected void binaryVisit(final BinaryPlanNode theNode) {
		currentParent(theNode);
		theNode.getLeft().accept(this);
		theNode.getRight().accept(this);
		resetParent();
	}

	/**
	 * A null argument is skipped, but the currentParent/resetParent pair still runs, so a unary
	 * node without a child is still bracketed.
	 */
	protected void unaryVisit(final UnaryPlanNode theNode) {
		currentParent(theNode);
		if (theNode.getArg() != null) {
			theNode.getArg().accept(this);
		}
		resetParent();
	}

	/**
	 * Children are visited in the order getChildNodes returns them; with an empty list only the
	 * bracketing calls run.
	 */
	protected void naryVisit(final NaryPlanNode theNode) {
		currentParent(theNode);
		for (final PlanNode aChild : theNode.getChildNodes()) {
			aChild.accept(this);
		}
		resetParent();
	}

	/**
	 * Leaf types here do nothing at all. BasePlanNodeVisitor instead routes them to defaultVisit,
	 * so a subclass of this class must override the specific visit methods to act on leaves.
	 */
	public void visit(final PropertyPathPlanNode theNode) {

	}

	public void visit(final ScanNode theNode) {

	}

	@Override
	public void visit(final LoopJoinPlanNode theNode) {
		binaryVisit(theNode);
	}

	@Override
	public void visit(final MergeJoinPlanNode theNode) {
		binaryVisit(theNode);
	}

	@Override
	public void visit(final DirectHashJoinPlanNode theNode) {
		binaryVisit(theNode);
	}

	@Override
	public void visit(MaterializedHashJoinPlanNode theNode) {
		binaryVisit(theNode);
	}

	@Override
	public void visit(final UnionPlanNode theNode) {
		binaryVisit(theNode);
	}

	@Override
	public void visit(final FilterPlanNode theNode) {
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
	public void visit(final OrderPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(SortPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(PropertyFunctionPlanNode theNode) {

	}

	@Override
	public void visit(ReasoningPlanNode theNode) {
		unaryVisit(theNode);
	}

	/**
	 * The scope node itself is never passed to currentParent, so its nodes and orders are visited
	 * under whatever parent is already current. Every node from getAllNodes is visited before any
	 * order node.
	 */
	@Override
	public void visit(final ScopeNode theNode) {
		for (PlanNode aNode : theNode.getAllNodes()) {
			aNode.accept(this);
		}
		for (OrderPlanNode aNode : theNode.getOrders()) {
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

	@Override
	public void visit(DescribePlanNode theNode) {

	}

	@Override
	public void visit(final AddPlanNode thePlanNode) {

	}

	@Override
	public void visit(final ClearPlanNode thePlanNode) {

	}

	@Override
	public void visit(final MovePlanNode thePlanNode) {

	}

	@Override
	public void visit(final CopyPlanNode thePlanNode) {

	}

	@Override
	public void visit(final CreatePlanNode thePlanNode) {

	}

	@Override
	public void visit(final LoadPlanNode thePlanNode) {

	}

	@Override
	public void visit(final InsertDataPlanNode thePlanNode) {

	}

	@Override
	public void visit(final DeleteDataPlanNode thePlanNode) {

	}

	/**
	 * Only the where subtree is walked, bracketed by the modify node; getWhere is not
	 * null-checked.
	 */
	@Override
	public void visit(final ModifyPlanNode thePlanNode) {
		currentParent(thePlanNode);
		thePlanNode.getWhere().accept(this);
		resetParent();
	}

	@Override
	public void visit(final UpdateSequencePlanNode thePlanNode) {
		// Each update is visited in list order under the sequence node; an empty sequence only
		// runs the bracketing calls.
		currentParent(thePlanNode);
		for (final UpdatePlanNode aNode : thePlanNode.getUpdates()) {
			aNode.accept(this);
		}
		resetParent();
	}

	/**
	 * currentParent is called here and again inside unaryVisit, with two matching resetParent
	 * calls, so the pairs nest two deep while the argument is visited once.
	 */
	public void visit(final ServicePlanNode thePlanNode) {
		currentParent(thePlanNode);
		unaryVisit(thePlanNode);
		resetParent();
	}
}
