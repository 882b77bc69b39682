/*
 * Implements COALESCE: the arguments are evaluated left to right against one solution, and the
 * first non-error result is returned, so later arguments are not evaluated once one succeeds. If
 * every argument errors, or the list is empty, the result is ValueOrError.Error. The list
 * constructor requires at least one argument; the no-argument constructor does not check this.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * <p>Return the first expression that gets evaluated to a non-error value. Evaluate each of the arguments
 * sequentially and return the first that does not produce an error.</p>
 */
public final class Coalesce extends AbstractExpression implements Function {
    public Coalesce() {
        super(Collections.emptyList());
    }

    public Coalesce(final List<Expression> theArgs) {
        super(theArgs);
        Preconditions.checkArgument(theArgs.size() > 0, "Must have at least one argument to Coalesce");
    }

    protected Coalesce(final Coalesce theProvider) {
        super(theProvider);
    }

    @Override
    public String toString() {
        return "Coalesce(" + Joiner.on(", ").join(getArgs()) + ")";
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(final ValueSolution theSoln) {
        for (Expression aArg : getArgs()) {
            ValueOrError aValue = aArg.evaluate(theSoln);
            // A non-error result counts as a success even if the value it holds is null, and it
            // ends the scan.
            if (!aValue.isError()) {
                return aValue;
            }
        }
        return ValueOrError.Error;
    }

    @Override
    public String getName() {
        return "COALESCE";
    }

    @Override
    public List<String> getNames() {
        return Collections.singletonList(getName());
    }

    @Override
    public Coalesce copy() {
        return new Coalesce(this);
    }
}
