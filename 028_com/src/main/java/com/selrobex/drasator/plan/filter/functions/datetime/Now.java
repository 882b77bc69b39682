/*
 * Provides a zero-argument NOW function that returns a dateTime literal taken from the system
 * clock at set moments rather than on each evaluation. The instant is captured when the function
 * is constructed and captured again whenever initialize() runs. Every evaluation between two
 * initialize() calls therefore returns the same value, and a copy reports its source's instant
 * until it is itself initialized.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;

import java.util.GregorianCalendar;

import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * Returns the current date and time, fixed when the function is created or initialized
 *
 */
public final class Now extends AbstractFunction implements DateTimeFunction {

    /**
     * Only the constructors and initialize() assign this, so evaluation never reads the clock.
     */
    private Literal now;

    public Now() {
        super(0, "NOW");

        now = Values.literal(new GregorianCalendar());
    }


    private Now(final Now theExpr) {
        super(theExpr);

        // Reuses the source's literal so the copy reports the same time as the original.
        now = theExpr.now;
    }

    @Override
    public void initialize() {
        // Replaces the stored instant, so calling this before a new run moves NOW forward.
        now = Values.literal(new GregorianCalendar());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // The arguments are ignored, since the arity is zero.
        return ValueOrError.General.of(now);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Now copy() {
        return new Now(this);
    }
}
