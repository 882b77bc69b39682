/*
 * Wraps the top of an expression tree in a one-child node, so visitors that rewrite through a
 * parent can also replace the topmost expression, read back with getArg.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.AbstractUnaryValueProvider;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueProviderVisitor;

import org.openrdf.model.Value;

/**
 * Represents the root of an expression tree.
 */
public final class Root extends AbstractUnaryValueProvider{

    public Root(final ValueProvider theArg) {
        super(theArg);
    }

    public void accept(final ValueProviderVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * Evaluating the wrapper itself always yields false.
     */
    public Value get() throws ValueProviderException {
        return Values.FALSE;
    }

    public ValueProvider copy() {
        return new Root(getArg());
    }
}
