/*
 * Orders literals by their BigDecimal values with compareTo, which ignores scale, so 1.0 and 1.00
 * compare equal.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

class DecimalComparator implements FixedTypeComparator {

    @Override
    public ValueOrError.Int compare(final Literal theLeft, final Literal theRight) {
        return ValueOrError.Int.normalize(Literal.decimalValue(theLeft).compareTo(Literal.decimalValue(theRight)));

    }
}
