/*
 * Implements a two-argument function that subtracts one xsd:time literal from another. It is
 * created with no arguments or with two expressions. At evaluation it checks that both values are
 * xsd:time and passes them in order to CalendarUtils.subtractCalendars, the helper shared with
 * date subtraction. A type mismatch returns ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * Subtracts one xsd:time from another
 *
 */
public final class SubtractTimes extends AbstractFunction implements DateTimeFunction {

    public SubtractTimes() {
        // The arity is fixed at exactly two.
        super(Range.singleton(2), "subtractTimes");
    }

    public SubtractTimes(final Expression theLeft, final Expression theRight) {
        this();

        // The first time is the minuend and the second is subtracted from it.
        mArgs = Lists.newArrayList(theLeft, theRight);
    }

    private SubtractTimes(final SubtractTimes theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Both values must be xsd:time, and a dateTime in either position fails this check.
        if (assertTypedLiteral(theArgs[0], Datatype.TIME) && assertTypedLiteral(theArgs[1], Datatype.TIME)) {
            // Order is kept, so the result is the first time minus the second.
            return CalendarUtils.subtractCalendars((Literal) theArgs[0], (Literal) theArgs[1]);
        }
        return ValueOrError.Error;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public SubtractTimes copy() {
        return new SubtractTimes(this);
    }
}
