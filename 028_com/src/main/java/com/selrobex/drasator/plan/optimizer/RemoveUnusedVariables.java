package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.AllowsUnboundVariables;

import java.util.Set;

/**
 * Rewrites every variable missing from the bound set: a BOUND over it becomes false, and any other
 * use becomes a type error. Arguments of expressions that allow unbound variables are never
 * visited, so they stay unchanged.
 */
final class RemoveUnusedVariables extends ParentAwareExpressionVisitor{
	private final Set<Integer> mVars;
	
	RemoveUnusedVariables(Set<Integer> theBoundVars) {
		mVars = theBoundVars;
	}

	@Override
	protected void visitWithArgs(Expression theExpression) { 
		// special case: 
		// we are not allowed to transform any variables within any expression 
		// that needs access to potentially unbound variables, such as BOUND or COALESCE.
		if (!(theExpression instanceof AllowsUnboundVariables)) {
			super.visitWithArgs(theExpression);
		}
	}
	
	@Override
	public void visit(Bound theExpr) {
		// all args of BOUND must be variables, so we cannot rewrite the operand 
		// to false, therefore we do an explicit arg visit
		super.visitWithArgs(theExpr);
	}
	
	@Override
	public void visit(Variable theVar) {
		if (mVars.contains(theVar.getName())) {
			// we're fine
			return;
		}
		
		// we've found a variable that is not in our set of bound variables of the child plan node
		Expression aParent = getParent();
		
		// The replacement happens in the grandparent so the whole BOUND call is dropped, because
		// its operand must stay a variable.
		if (aParent instanceof Bound) {
			// we are an argument of a BOUND -> simply replace the complete BOUND with false
			getGrandParent().replaceArg(aParent, Expressions.False());
		}
		else {
			// we're not an argument of a BOUND -> replace the variable with a type error
			aParent.replaceArg(theVar, Expressions.typeError());
		}
	}
}
