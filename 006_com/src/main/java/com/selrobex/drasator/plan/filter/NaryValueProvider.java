package com.selrobex.drasator.plan.filter;

import java.util.List;

/**
 * <p>An expression with any number of arguments.</p>
 */
public interface NaryValueProvider extends ValueProvider {

    /**
     * Set all the arguments
     */
    void setArgs(List<ValueProvider> theArgs);

    /**
     * Set the indicated argument, 0 is the first argument
     */
    void setArg(ValueProvider theArg, int theIndex);

    /**
     * The current arguments, where index 0 is the first, as in setArg.
     */
    List<ValueProvider> getArgs();
}
