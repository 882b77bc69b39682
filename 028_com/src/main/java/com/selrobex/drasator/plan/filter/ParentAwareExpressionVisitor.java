/*
 * Walks expression trees while keeping a stack of ancestors, so subclasses can ask for the parent,
 * grandparent or root of the node being visited. A node with children is pushed before its
 * arguments are visited and popped before its own defaultVisit runs, so children are handled first
 * and no node sees itself as its parent.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.Root;

import java.util.Stack;

public class ParentAwareExpressionVisitor extends BaseExpressionVisitor {

	private final Stack<Expression> mParents = new Stack<>();

	protected Expression getParent() {
		return mParents.isEmpty() ? null : mParents.peek();
	}

	protected Expression getRoot() {
		if (mParents.isEmpty()) {
			return null;
		}
		// The bottom of the stack is the first ancestor pushed in this traversal.
		return mParents.firstElement();
	}

	protected Expression getGrandParent() {
		if (mParents.size() >= 2) {
			return mParents.elementAt(mParents.size() - 2);
		}
		return null;
	}

	@Override
	protected void visitWithArgs(Expression theExpression) {
		mParents.push(theExpression);
		for (final Expression aArg : theExpression.getArgs()) {
			aArg.accept(this);
		}
		mParents.pop();
		defaultVisit(theExpression);
	}

	@Override
	public void visit(Root theRoot) {
		mParents.push(theRoot);
		theRoot.getArg().accept(this);
		mParents.pop();
		defaultVisit(theRoot);
	}
}
