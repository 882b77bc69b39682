/*
 * A concrete variable binding provider identified by an int name, adding only visitor dispatch,
 * copying and a stricter equality type check on top of VarBindingProvider.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

/**
 * <p>A {@link VarBindingProvider} for a variable identified by its int name.</p>
 */
public final class DefaultVarBindingProvider extends VarBindingProvider {


    public DefaultVarBindingProvider(int theName) {
        super(theName);
    }

    DefaultVarBindingProvider(DefaultVarBindingProvider theProvider) {
        super(theProvider);
    }

    @Override
    public void accept(final ValueProviderVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public DefaultVarBindingProvider copy() {
        return new DefaultVarBindingProvider(this);
    }

    @Override
    public boolean canEquals(Object theObj) {
        // The other object must pass both this type test and the superclass test.
        return theObj instanceof DefaultVarBindingProvider && super.canEquals(theObj);
    }

    @Override
    public void replaceChildNode(ValueProvider theOldChild, ValueProvider thenewChild) {
        // no children
    }
}
