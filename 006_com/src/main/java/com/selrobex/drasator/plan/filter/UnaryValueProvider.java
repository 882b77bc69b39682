/*
 * Expression contract for a node whose single child is read through getArg.
 */
package com.selrobex.drasator.plan.filter;

public interface UnaryValueProvider extends ValueProvider {

    public ValueProvider getArg();

}
