package com.selrobex.drasator.plan.filter;

/**
 * <p>Common interface for a special expression that can be evaluated to a primitive long.</p>
 */
public interface ProvidesLong extends Expression {

    /**
     * Return a primitive long value for a valueSolution.
     *
     * @param theSolution an environment
     * @return a long value
     */
    long longValue(ValueSolution theSolution);

}
