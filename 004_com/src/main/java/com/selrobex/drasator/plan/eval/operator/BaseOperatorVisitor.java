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
 * Default baseline implementation of {@link OperatorVisitor}. This implementation is meant to
 * be extended by subclasses for further implementation. Simply implementing this class will
 * result in a class that does nothing.
 */
public class BaseOperatorVisitor implements OperatorVisitor {

	/**
	 * This method is called for operators that do not override the visitor.
	 * <code>theOp</code>
	 * 
	 * @param theOp
	 *            the operator of a default visit.
	 */
	protected void defaultVisit(final Operator theOp) {
	}

	/**
	 * Leaf operators: only defaultVisit runs, and no children are traversed from here.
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

	/**
	 * Join, union and minus visit themselves and then their left and right sides.
	 */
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

	/**
	 * Unary operators visit themselves and then their argument.
	 */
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

	/**
	 * Empty and singleton operators are leaves here.
	 */
	@Override
	public void visit(EmptyOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(SingletonOperator theOp) {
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

	/**
	 * Reasoning operators walk into their argument like other unary operators.
	 */
	@Override
	public void visit(final ReasoningOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(final BindOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(final UnnestOperator theOp) {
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
	 * This method visits all the unary operators meant to be overriden by subclasses. By default it
	 * calls <code>defaultVisit</code> and then the {@link UnaryOperator#getArg()} of
	 * <code>theOp</code>.
	 * 
	 * @param theOp
	 *            the unary operator to visit.
	 */
	protected void unaryVisit(final UnaryOperator theOp) {
		// The operator is visited before its argument, so the walk is pre-order.
		defaultVisit(theOp);
		// An operator with no argument is visited alone. binaryVisit has no such check, so both
		// sides must be non-null there.
		if (theOp.getArg() != null) {
			theOp.getArg().accept(this);
		}
	}

	/**
	 * This method visits all the binary operators meant to be overriden by subclasses. By default it
	 * calls <code>defaultVisit</code> and then the {@link BinaryOperator#getLeftArg()} and the
	 * {@link BinaryOperator#getRightArg()} of <code>theOp</code>.
	 * 
	 * @param theOp
	 *            the binary operator to visit.
	 */
	protected void binaryVisit(final BinaryOperator theOp) {
		// The operator itself comes first, then always the left side before the right.
		defaultVisit(theOp);
		theOp.getLeftArg().accept(this);
		theOp.getRightArg().accept(this);
	}

	/**
	 * This method visits all the n-ary operators meant to be overriden by subclasses. By default it
	 * calls <code>defaultVisit</code> and then the {@link NaryOperator#getOperands()} of
	 * <code>theOp</code>.
	 * 
	 * @param theOp
	 *            the n-ary operator to visit.
	 */
	protected void naryVisit(final NaryOperator theOp) {
		defaultVisit(theOp);
		// Operands are visited in array order.
		for (final Operator aChild : theOp.getOperands()) {
			aChild.accept(this);
		}
	}

	/**
	 * Iterator and BGP index operators are leaves, and their contents are not walked.
	 */
	@Override
	public void visit(final IteratorOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(final MaterialisationOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(final BGPIndexOperator theOp) {
		defaultVisit(theOp);
	}

	/**
	 * Update operators are leaves here; overriding a visit method is the only way to walk anything
	 * they hold.
	 */
	@Override
	public void visit(final AddOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(UpdateSequenceOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(MoveOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(ClearOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(CopyOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(CreateOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(DeleteDataOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(InsertDataOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(ModifyOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(LoadOperator theOp) {
		defaultVisit(theOp);
	}

	/**
	 * N-ary joins go through naryVisit, so overriding naryVisit covers them.
	 */
	@Override
	public void visit(NaryJoinOperator theOp) {
		naryVisit(theOp);
	}

	/**
	 * Service operators are walked as unary, so their argument is traversed when it is non-null.
	 */
	@Override
	public void visit(ServiceOperator theOp) {
		unaryVisit(theOp);
	}
}
