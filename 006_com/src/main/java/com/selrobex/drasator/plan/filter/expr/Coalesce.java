/*
 * Returns the first usable value from an ordered list of argument providers, skipping any argument
 * that throws or yields the VALUE_NOT_BOUND marker. setArgs refuses an empty list, and copy goes
 * through the protected copy constructor.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractNaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueProviders;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.List;

import org.openrdf.model.Value;

public final class Coalesce extends AbstractNaryValueProvider {
    public Coalesce(final List<ValueProvider> theArgs) {
        super(theArgs);
    }

    protected Coalesce(Coalesce theProvider) {
        super(theProvider);
    }

    @Override
    public void setArgs(final List<ValueProvider> theArgs) {
        // An empty list fails here with IllegalArgumentException before the superclass stores it.
        Preconditions.checkArgument(theArgs.size() > 0, "Must have at least one argument to Coalesce");
        super.setArgs(theArgs);
    }

    @Override
    public String toString() {
        return "Coalesce(" + Joiner.on(", ").join(getArgs()) + ")";
    }

    @Override
    public void accept(final ValueProviderVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Value get() throws ValueProviderException {
        Value aValue;
        // Arguments are tried in list order, and later ones are not evaluated once one succeeds,
        // e.g. (error, unbound, "a") returns "a"; if every argument is skipped, the loop falls
        // through to the exception below.
        for (ValueProvider aArg : getArgs()) {
            try {
                aValue = aArg.get();
                if (aValue == ValueProviders.VALUE_NOT_BOUND) {
                    continue;
                }
                return aValue;
            }
            catch (ValueProviderException ex) {
                //keep going
            }
        }
        throw new ValueProviderException("Coalesce failed, no arguments returned a value without an error");
    }

    @Override
    public boolean canEquals(final Object theObj) {
        return theObj instanceof Coalesce;
    }

    @Override
    public ValueProvider copy() {
        return new Coalesce(this);
    }
}
