package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.drasator.stark.Datatype;

public interface Aggregate extends Function, AutoCloseable {

    /**
     * {@inheritDoc}
     */
    @Override
    ValueOrError evaluate(ValueSolution theValueSolution);

    /**
     * Get the aggregation over the values observed
     *
     * @return the aggregation
     */
    ValueOrError get();

    /**
     * Indicate if this aggregate uses {@code DISTINCT} along with the input expression
     *
     * @return {@code true} if this aggregate uses distinct with its input, otherwise {@code false}
     */
    boolean isDistinct();

    /**
     * False unless an implementation overrides it.
     */
    default boolean isFixedSizeAggregate() {
        return false;
    }

    /**
     * Whether values of the given datatype can be handled. False by default; Count accepts every
     * datatype.
     */
    default boolean isAppropriateDataType(final Datatype theDatatype) {
        return false;
    }

    /**
     * Make a (not deep) copy of this aggregate
     *
     * @return a copy of this
     */
    Aggregate copy();

    /**
     * The aggregated expression. AbstractAggregate evaluates it as the first argument.
     */
    Expression getArg();

    /**
     * Reset the state of this aggregate back to its default value
     */
    void reset();

    /**
     * Close the aggregate
     */
    @Override
    void close();
}
