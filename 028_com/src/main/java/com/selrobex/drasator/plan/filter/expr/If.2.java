/*
 * Chooses between two expressions. evaluate computes the effective boolean value of the first
 * argument, then evaluates only the second or the third, so the branch not taken is never run.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.collect.Lists;

import java.util.List;

import org.openrdf.model.Value;

/**
 * Conditional Execution
 */
public final class If extends AbstractExpression {

	/**
	 * Arguments are stored in the order condition, then, else. toString and evaluate read them at
	 * positions 0, 1 and 2.
	 */
	public If(Expression theCondition, Expression theThen, Expression theElse) {
		super(Lists.newArrayList(theCondition, theThen, theElse));
	}
	
	/**
	 * Used only by copy; the parent constructor handles the arguments.
	 */
	private If(If theProvider) {
		super(theProvider);
	}
	
	@Override
	public String toString() {
		List<Expression> aArgs = getArgs();
		
		return "If(" + aArgs.get(0) + " ? " + aArgs.get(1) + ": " + aArgs.get(2) + ")";
	}
	
	@Override
	public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

	@Override
	public Value evaluate(final ValueSolution theSoln) throws ExpressionEvaluationException {
		List<Expression> aArgs = getArgs();
		// An exception from the condition or from the chosen branch propagates. The skipped branch
		// is never evaluated, so its errors never surface.
		return EvalUtil.ebv(aArgs.get(0).evaluate(theSoln)) ? aArgs.get(1).evaluate(theSoln) : aArgs.get(2).evaluate(theSoln);
	}

    @Override
    public If copy() {
        return new If(this);
    }

    /**
     * These accessors only delegate to the parent, giving the condition, then-branch and
     * else-branch in that order.
     */
    @Override
    public Expression getFirstArg() {
        return super.getFirstArg();
    }

    @Override
    public Expression getSecondArg() {
        return super.getSecondArg();
    }

    @Override
    public Expression getThirdArg() {
        return super.getThirdArg();
    }
}
