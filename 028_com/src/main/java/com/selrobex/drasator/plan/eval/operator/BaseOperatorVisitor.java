/*
 * Walks an operator tree in pre-order, calling defaultVisit on every visited node and then
 * recursing through accept. A unary operator's argument is visited if it is non-null. A binary
 * operator's left argument is visited before its right, an n-ary operator's operands in order, and
 * an update sequence's updates in order. Operators handled by defaultVisit alone are not descended
 * into. A subclass that overrides a visit method without calling the matching helper stops the
 * walk below that node.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.eval.operator.service.ServiceOperator;
import com.selrobex.drasator.plan.eval.operator.update.AddOperator;
import com.selrobex.drasator.plan.eval.operator.update.ClearOperator;
import com.selrobex.drasator.plan.eval.operator.update.CopyOperator;
import com.selrobex.drasator.plan.eval.operator.update.CreateOperator;
import com.selrobex.drasator.plan.eval.operator.update.DeleteDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.InsertDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.LoadOperator;
import com.selrobex.drasator.plan.eval.operator.update.ModifyOperator;
import com.selrobex.drasator.plan.eval.operator.update.MoveOperator;
import com.selrobex.drasator.plan.eval.operator.update.UpdateSequenceOperator;

/**
 * A base operator visitor performing no action during visits.
 *
 * @see OperatorVisitor
 */
public class BaseOperatorVisitor implements OperatorVisitor {

	/**
	 * A default action to perform when no specific visit is overridden.
	 *
	 * @param theOp the visited operator
	 */
	protected void defaultVisit(final Operator theOp) {

	}

	/**
	 * DescribeOperator is a UnaryOperator, yet only defaultVisit runs here, so its argument is not
	 * visited.
	 */
	@Override
	public void visit(final DescribeOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final ScanOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final PathOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final PropertyPathOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final JoinOperator theOp) {
		binaryVisit(theOp);
	}

	@Override
	public void visit(final UnionOperator theOp) {
		binaryVisit(theOp);
	}

	@Override
	public void visit(final MinusOperator theOp) {
		binaryVisit(theOp);
	}

	@Override
	public void visit(final ProjectionOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(final FilterOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(final OrderByOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(final SliceOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(final EmptyOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final SingletonOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final GroupByOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(final DistinctOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(final SortOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(final ReasoningOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(final BindOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(final PropertyFunctionOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final ValuesOperator theOp) {
		defaultVisit(theOp);
	}

	/**
	 * Responsible of the actual visit of a unary operator.
	 *
	 * @param theOp the visited operator
	 */
	protected void unaryVisit(final UnaryOperator theOp) {
		// The node is handled before its argument, which gives the pre-order.
		defaultVisit(theOp);

		// A null argument ends the descent instead of failing.
		if (theOp.getArg() != null) {
			theOp.getArg().accept(this);
		}
	}

	/**
	 * Responsible of the actual visit of a binary operator.
	 *
	 * @param theOp the visited operator
	 */
	protected void binaryVisit(final BinaryOperator theOp) {
		defaultVisit(theOp);

		// Unlike unaryVisit, there is no null check, so both arguments are dereferenced.
		theOp.getLeftArg().accept(this);
		theOp.getRightArg().accept(this);
	}

	/**
	 * Responsible of the actual visit of a nary operator.
	 *
	 * @param theOp the visited operator
	 */
	protected void naryVisit(final NaryOperator theOp) {
		defaultVisit(theOp);

		// Operands are visited in the order getOperands yields them.
		for (Operator aChild : theOp.getOperands()) {
			aChild.accept(this);
		}
	}

	@Override
	public void visit(final IteratorOperator theOperator) {
		defaultVisit(theOperator);
	}

	@Override
	public void visit(final MaterialisationOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(final BGPIndexOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final AddOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final UpdateSequenceOperator theOp) {
		defaultVisit(theOp);
		// The sequence node comes first, then each contained update in order.
		theOp.getUpdates().forEach(update -> update.accept(this));
	}

	@Override
	public void visit(final MoveOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final ClearOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final CopyOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final CreateOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final DeleteDataOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final InsertDataOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final ModifyOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final LoadOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final NaryJoinOperator theOp) {
		naryVisit(theOp);
	}

	@Override
	public void visit(final ServiceOperator theOp) {
		// ServiceOperator goes through unaryVisit, so its argument is walked too.
		unaryVisit(theOp);
	}

	@Override
	public void visit(final UnnestOperator theOp) {
		unaryVisit(theOp);
	}
}
