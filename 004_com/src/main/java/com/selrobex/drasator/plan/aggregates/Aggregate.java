package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.Function;

/**
 * Represents an aggregate "function" which maintains an internal state, updating it with each solution
 * seen ({@link #evaluate(ValueSolution)}) and then returning a {@link ValueOrError} based on the internal state
 * after all solutions have been seen ({@link #get()}).
 *
 */
public interface Aggregate extends Function, AutoCloseable {

    /**
     * Called once per solution; an error result can leave the aggregate failed.
     */
    @Override
    ValueOrError evaluate(ValueSolution theSolution);

    ValueOrError get();

    boolean isDistinct();

    @Override
    Aggregate copy();

    Expression getArg();

    /**
     * Clears accumulated state so the same instance can start over.
     */
    void reset();

    /**
     * Narrowed from AutoCloseable so that callers need not handle a checked exception.
     */
    @Override
    void close();
}
