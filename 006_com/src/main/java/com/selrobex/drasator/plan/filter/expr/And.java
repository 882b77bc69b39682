/*
 * Computes a short-circuit logical AND of two value providers: isTrue evaluates the first argument
 * and consults the second only when the first is true, and get turns that result into the TRUE or
 * FALSE value constant.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractBinaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Value;

public final class And extends AbstractBinaryValueProvider {
    public And(final ValueProvider theLeftArg, final ValueProvider theRightArg) {
        super(theLeftArg, theRightArg);
    }

    public And(And theAnd) {
        super(theAnd);
    }

    @Override
    public String toString() {
        return "And(" + getFirstArg() + ", " + getSecondArg() + ")";
    }

    @Override
    public void accept(final ValueProviderVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Value get() throws ValueProviderException {
        return isTrue() ? Values.TRUE : Values.FALSE;
    }

    @Override
    public boolean isTrue() throws ValueProviderException {
        try {
            // An error in the first argument counts as false, so the second is never evaluated; an
            // error in the second argument still propagates, e.g. (error, true) yields false but
            // (true, error) throws.
            if (!getFirstArg().isTrue()) {
                return false;
            }
        }
        catch (ValueProviderException e) {
            // And is an 'error tolerant' operation
            return false;
        }

        return getSecondArg().isTrue();
    }

    @Override
    public And copy() {
        return new And(this);
    }

    @Override
    public boolean canEquals(Object theObj) {
        return theObj instanceof And;
    }
}
