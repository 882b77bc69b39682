/*
 * Reads one variable, identified by an integer binding name, from the current solution. get
 * returns the value and longValue the index, which SameTerm uses for its fast ID comparison.
 * Equality and the hash come from the binding name.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;
import com.selrobex.drasator.plan.filter.ValueProviders;

import org.openrdf.model.Value;

public class VarBindingProvider extends AbstractValueProvider implements ProvidesLong {
    protected final int mBindingName;

    public VarBindingProvider(final int theName) {
        mBindingName = theName;
    }

    VarBindingProvider(final VarBindingProvider theProvider) {
        super(theProvider);
        mBindingName = theProvider.mBindingName;
    }

    public int getBindingName() {
        return mBindingName;
    }

    @Override
    public String toString() {
        return String.valueOf(mBindingName);
    }

    @Override
    public Value get() throws ValueProviderException {
        // Without a solution, this returns the VALUE_NOT_BOUND marker instead of failing.
        if (getSolution() == null) {
            return ValueProviders.VALUE_NOT_BOUND;
        }
        return getSolution().get(mBindingName);
    }

    @Override
    public int hashCode() {
        // Uses the binding name as the hash, which is consistent with equals because equal
        // providers share a binding name.
        return mBindingName;
    }

    public boolean canEquals(final Object theObj) {
        // Lets subclasses narrow equality while also applying the superclass check.
        return theObj instanceof VarBindingProvider && super.canEquals(theObj);
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj == null) {
            return false;
        }
        else if (canEquals(theObj)) {
            final VarBindingProvider aProvider = (VarBindingProvider)theObj;
            return mBindingName == aProvider.mBindingName && super.equals(theObj);
        }
        return false;
    }

    @Override
    public long longValue() {
        // Returns the index the solution holds for this binding, not a value.
        return getSolution().getIndex(mBindingName);
    }

    @Override
    public void accept(final ValueProviderVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public void replaceChildNode(final ValueProvider theOldChild, final ValueProvider theNewChild) {
        //n/a
    }

    @Override
    public ValueProvider copy() {
        return new VarBindingProvider(this);
    }
}
