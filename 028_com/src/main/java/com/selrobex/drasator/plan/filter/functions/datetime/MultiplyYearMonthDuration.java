/*
 * Implements a two-argument filter function that multiplies an xsd:yearMonthDuration literal by an
 * xsd:double literal. It is built either with no arguments or with its left and right expressions.
 * At evaluation it receives the already-evaluated argument values, checks both datatypes and
 * passes the pair to CalendarUtils.multiplyDuration. A datatype mismatch yields ValueOrError.Error
 * rather than an exception.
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
 * Multiplies an xsd:yearMonthDuration by an xsd:double
 *
 */
public final class MultiplyYearMonthDuration extends AbstractFunction implements DateTimeFunction {

    public MultiplyYearMonthDuration() {
        // Range.singleton(2) fixes the arity at exactly two arguments.
        super(Range.singleton(2), "multiplyYearMonthDuration");
    }

    public MultiplyYearMonthDuration(final Expression theLeft, final Expression theRight) {
        this();

        // Order matters: the duration must come first and the double second, matching the checks
        // in internalEvaluate.
        mArgs = Lists.newArrayList(theLeft, theRight);
    }

    /**
     * Used only by copy(); the argument state is handled by the superclass copy constructor.
     */
    private MultiplyYearMonthDuration(final MultiplyYearMonthDuration theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // The casts below rely on both checks passing; && short-circuits, so the second argument
        // is not checked once the first fails.
        if (assertTypedLiteral(theArgs[0], Datatype.DURATION_YEARMONTH) && assertTypedLiteral(theArgs[1], Datatype.DOUBLE)) {
            return CalendarUtils.multiplyDuration((Literal) theArgs[0], (Literal) theArgs[1]);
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
    public MultiplyYearMonthDuration copy() {
        return new MultiplyYearMonthDuration(this);
    }
}
