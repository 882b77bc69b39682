/*
 * Compares a fixed constant literal against other literals under a comparison operator, returning
 * a ValueOrError.Boolean.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

public interface ConstantToLiteralComparator {

    /**
     * Fallback instance: it has no constant, since getConstant returns null, and it answers
     * ValueOrError.Boolean.Error to every compare.
     */
    public static final ConstantToLiteralComparator Error = new ConstantToLiteralComparator() {

        @Override
        public Literal getConstant() {
            return null;
        }

        @Override
        public ValueOrError.Boolean compare(final Compare.Op theOp, final Literal theOtherLiteral) {
            return ValueOrError.Boolean.Error;
        }
    };

    public Literal getConstant();

    public ValueOrError.Boolean compare(final Compare.Op theOp, final Literal theOtherLiteral);

}
