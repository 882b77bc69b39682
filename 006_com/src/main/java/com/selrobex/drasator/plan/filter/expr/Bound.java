/*
 * Tests whether its single argument is bound: get evaluates the argument and returns FALSE when it
 * yields the VALUE_NOT_BOUND marker, otherwise TRUE.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractUnaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueProviders;

import org.openrdf.model.Value;

public final class Bound extends AbstractUnaryValueProvider {
    public Bound(final ValueProvider theArg) {
        super(theArg);
    }

    public Bound(Bound theBound) {
        super(theBound);
    }

    @Override
    public String toString() {
        return "Bound(" + getArg() + ")";
    }

    @Override
    public void accept(final ValueProviderVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Value get() throws ValueProviderException {
        // The marker is matched by reference with ==, so only that exact instance counts as
        // unbound; an exception from the argument propagates instead of producing FALSE.
        return getArg().get() == ValueProviders.VALUE_NOT_BOUND ? Values.FALSE : Values.TRUE;
    }

    @Override
    public Bound copy() {
        return new Bound(this);
    }

    @Override
    public boolean canEquals(Object theObj) {
        return theObj instanceof Bound;
    }
}
