/*
 * Provides a pre-order walk over a query plan tree in which each node reached, except a ScopeNode,
 * goes to the defaultVisit hook before any of its children. Binary nodes visit left then right,
 * unary nodes visit their argument when non-null, and n-ary and update-sequence nodes visit each
 * child in list order. A modify node descends only into its where clause, while leaves and the
 * other update nodes reach only the hook. Subclasses customise the walk by overriding defaultVisit
 * for all nodes, visitJoin for the four join kinds, or individual visit methods.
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
 * A default base implementation of PlanNodeVisitor which can be extended.
 */
public class BasePlanNodeVisitor implements PlanNodeVisitor {

	/**
	 * By default, the default visit does nothing.
	 * If your visitor requires some action to be applied on every node (visited or not) in the plan,
	 * then overwrite this method
	 */
	protected void defaultVisit(final PlanNode theNode) {
	}

	/**
	 * Because the hook runs before the children, a join over scans A and B reaches defaultVisit as
	 * join, then A, then B. Neither child is null-checked, so a missing child throws
	 * NullPointerException after the hook has run.
	 */
	protected void binaryVisit(final BinaryPlanNode theNode) {
		defaultVisit(theNode);
		theNode.getLeft().accept(this);
		theNode.getRight().accept(this);
	}

	/**
	 * A null argument is skipped, but the node itself still reaches defaultVisit.
	 */
	protected void unaryVisit(final UnaryPlanNode theNode) {
		defaultVisit(theNode);
		if (theNode.getArg() != null) {
			theNode.getArg().accept(this);
		}
	}

	/**
	 * Children are visited in getChildNodes order; an empty list means only the hook runs.
	 */
	protected void naryVisit(final NaryPlanNode theNode) {
		defaultVisit(theNode);
		for (final PlanNode aChild : theNode.getChildNodes()) {
			aChild.accept(this);
		}
	}

	/**
	 * Leaf types like this reach only defaultVisit, since they have no children to walk.
	 */
	public void visit(final PropertyPathPlanNode theNode) {
		defaultVisit(theNode);
	}

	public void visit(final ScanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(MinusPlanNode theNode) {
		binaryVisit(theNode);
	}

	/**
	 * LoopJoin, MergeJoin, MaterializedHashJoin and DirectHashJoin visits all route here, so
	 * overriding this one method changes all four. Minus, Union and NaryJoin nodes bypass it.
	 */
	public void visitJoin(final JoinPlanNode theNode) {
		binaryVisit(theNode);
	}

	@Override
	public void visit(final LoopJoinPlanNode theNode) {
		visitJoin(theNode);
	}

	@Override
	public void visit(final MergeJoinPlanNode theNode) {
		visitJoin(theNode);
	}

	@Override
	public void visit(MaterializedHashJoinPlanNode theNode) {
		visitJoin(theNode);
	}

	@Override
	public void visit(DirectHashJoinPlanNode theNode) {
		visitJoin(theNode);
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
	public void visit(SingletonNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(EmptyNode theNode) {
		defaultVisit(theNode);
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
		defaultVisit(theNode);
	}

	@Override
	public void visit(ReasoningPlanNode theNode) {
		unaryVisit(theNode);
	}

	/**
	 * The scope node never reaches defaultVisit itself. Its nodes from getAllNodes are visited
	 * first, then its orders, and each of these goes through accept, so it does reach the hook.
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
	public void visit(final AddPlanNode thePlanNode) {
		defaultVisit(thePlanNode);
	}

	@Override
	public void visit(final MovePlanNode thePlanNode) {
		defaultVisit(thePlanNode);
	}

	@Override
	public void visit(final ClearPlanNode thePlanNode) {
		defaultVisit(thePlanNode);
	}

	@Override
	public void visit(final CopyPlanNode thePlanNode) {
		defaultVisit(thePlanNode);
	}

	@Override
	public void visit(final CreatePlanNode thePlanNode) {
		defaultVisit(thePlanNode);
	}

	/**
	 * The hook sees the sequence before each update in list order; an empty sequence only reaches
	 * the hook.
	 */
	@Override
	public void visit(final UpdateSequencePlanNode thePlanNode) {
		defaultVisit(thePlanNode);
		for (UpdatePlanNode aNode : thePlanNode.getUpdates()) {
			aNode.accept(this);
		}
	}

	@Override
	public void visit(final DeleteDataPlanNode thePlanNode) {
		defaultVisit(thePlanNode);
	}

	@Override
	public void visit(final InsertDataPlanNode thePlanNode) {
		defaultVisit(thePlanNode);
	}

	/**
	 * Only the where subtree is descended into after the hook; getWhere is not null-checked.
	 */
	@Override
	public void visit(final ModifyPlanNode thePlanNode) {
		defaultVisit(thePlanNode);
		thePlanNode.getWhere().accept(this);
	}

	@Override
	public void visit(final LoadPlanNode thePlanNode) {
		defaultVisit(thePlanNode);
	}

	@Override
	public void visit(DescribePlanNode theNode) {
		defaultVisit(theNode);
	}

	/**
	 * A service node is walked like any unary node: the hook first, then its argument if present.
	 */
	@Override
	public void visit(final ServicePlanNode thePlanNode) {
		unaryVisit(thePlanNode);
	}
}
