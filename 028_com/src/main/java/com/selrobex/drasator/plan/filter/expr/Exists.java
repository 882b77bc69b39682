/*
 * Wraps a plan node as a filter expression for an existence test, holding the node instead of
 * child expressions. Copies deep-copy the node. Equality requires equal nodes plus the superclass
 * check, while the hash uses the node alone. Evaluation returns False for every solution without
 * consulting the node.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * A SPARQL Exists or NOT EXISTS predicate
 */
public class Exists extends AbstractExpression {

	private PlanNode mNode;

	public Exists(final PlanNode theNode) {
		super();
		mNode = theNode;
	}

	protected Exists(Exists theExists) {
		super(theExists);

		mNode = theExists.mNode.copy();
	}

	@Override
	public String toString() {
		String aValue = PlanUtil.toString(mNode).trim();
		// Multi-line plan text puts the closing brace on its own line, and single-line text keeps
		// it on the same line.
		return "Exists { " + aValue + (aValue.contains("\n") ? "\n" : " ") + "}";
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof Exists) {
			Exists aExists = (Exists) theObj;
			return mNode.equals(aExists.mNode) && super.equals(theObj);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return mNode.hashCode();
	}

	public PlanNode getNode() {
		return mNode;
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ValueOrError evaluate(ValueSolution theSolution) {
		return ValueOrError.Boolean.False;
	}

	@Override
	public Exists copy() {
		return new Exists(this);
	}

	/**
	 * Stores the given node itself, not a copy, so the caller and this expression share it.
	 */
	public void setNode(PlanNode theNode) {
		mNode = theNode;
	}
}
