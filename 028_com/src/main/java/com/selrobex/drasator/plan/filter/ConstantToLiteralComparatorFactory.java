/*
 * Picks a ConstantToLiteralComparator for a constant literal according to the literal's datatype.
 */
package com.selrobex.drasator.plan.filter;

import com.drasator.stark.Literal;
import com.drasator.stark.XMLDatatypes;

/**
 * Factory for {@link com.selrobex.drasator.plan.filter.ConstantToLiteralComparator}s
 */
public final class ConstantToLiteralComparatorFactory {

    private ConstantToLiteralComparatorFactory() {
        throw new AssertionError();
    }

    public static ConstantToLiteralComparator create(final Literal theConstant) {

        // Only integer datatypes get a comparator. Any other datatype yields null, not the Error
        // instance, so callers must check for null.
        if (XMLDatatypes.isIntegerDatatype(theConstant.datatype())) {
            return new NumericConstantToLiteralComparator(theConstant);
        }

        return null;
    }

}
