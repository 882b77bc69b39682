/*
 * A ValueOrError.Int that always reports an error, has a null value and carries a fixed message.
 * The constructor is private, so the shared Error instance is the only one.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

class DateDateTimeComparison extends ValueOrError.Int {

    private DateDateTimeComparison() {
        super(0L);
    }

    @Override
    public boolean isError() {
        return true;
    }

    @Override
    public Literal value() {
        return null;
    }

    @Override
    public String stringValue() {
        return "xsd:date and xsd:dateTime are never equal";
    }

    static final DateDateTimeComparison Error = new DateDateTimeComparison();
}
