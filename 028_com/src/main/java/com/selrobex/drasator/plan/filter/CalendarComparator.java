/*
 * Orders calendar literals, given either directly or as inlined long encodings. compareInlined
 * rebuilds each literal with the ValueInliner made at construction and then runs the same compare.
 * Both paths therefore share the rule that an undecidable ordering yields ValueOrError.Int.Error.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.dictionary.ValueInlinerFactory;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

import javax.xml.datatype.DatatypeConstants;

class CalendarComparator implements FixedTypeComparator {

    private final ValueInliner mValueInliner;

    CalendarComparator() {
        mValueInliner = ValueInlinerFactory.create();
    }

    @Override
    public ValueOrError.Int compare(final Literal theLeft,
                                    final Literal theRight) {
        // INDETERMINATE is checked before normalize because it marks a pair the calendar compare
        // cannot order, not a sign.
        int aResult = Literal.calendarValue(theLeft).compare(Literal.calendarValue(theRight));
        if (aResult == DatatypeConstants.INDETERMINATE) {
            return ValueOrError.Int.Error;
        }
        return ValueOrError.Int.normalize(aResult);
    }

    @Override
    public ValueOrError.Int compareInlined(final long theLeftValue,
                                final long theRightValue) {
        Literal aLeftLiteral = mValueInliner.extract(theLeftValue);
        Literal aRightLiteral = mValueInliner.extract(theRightValue);
        return compare(aLeftLiteral, aRightLiteral);
    }
}
