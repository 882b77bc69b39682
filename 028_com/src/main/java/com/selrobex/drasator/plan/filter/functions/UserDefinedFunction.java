package com.selrobex.drasator.plan.filter.functions;

/**
 * This interface is marker for {@link Function}s defined by user.
 */
public interface UserDefinedFunction extends Function {

}
