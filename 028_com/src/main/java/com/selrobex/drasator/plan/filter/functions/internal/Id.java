/*
 * Evaluates its single argument to a long and returns it as a literal. An argument that implements
 * ProvidesLong supplies the long straight from the solution; any other argument is evaluated, and
 * its value is added to the solution's dictionary, whose returned long becomes the result.
 */
package com.selrobex.drasator.plan.filter.functions.internal;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Values;

public class Id extends AbstractExpression {
    public Id(Expression arg) {
        super(arg);
    }

    public void accept(ExpressionVisitor visitor) {
        visitor.visit(this);
    }

    public ValueOrError evaluate(ValueSolution soln) {
        Expression arg = getFirstArg();
        long id;

        if (arg instanceof ProvidesLong) {
            id = ((ProvidesLong) arg).longValue(soln);
        }

        else {
            // An error from the argument is returned unchanged, so the dictionary is touched only
            // for real values.
            ValueOrError argVal = arg.evaluate(soln);
            if (argVal.isError())
                return argVal;

            id = soln.getDictionary().add(argVal.value());
        }

        return ValueOrError.General.of(Values.literal(id));
    }

    @Override
    public Expression copy() {
        return new Id(getFirstArg());
    }
}
