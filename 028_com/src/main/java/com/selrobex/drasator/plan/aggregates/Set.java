/*
 * Collects the distinct non-zero ids of its single argument variable and returns them as an
 * ArrayLiteral of longs. It overrides compute to read the raw id straight from the solution, so
 * the Value-based aggregate hook does nothing.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.SortedSet;

/**
 * Not a "real" aggregate but can be used to get the list of distinct elements in a collection.
 *
 * Note: nulls (id 0) are ignored
 */
public class Set extends AbstractAggregate {

    /**
     * Registered together with OLD_NAME, both passed to the superclass constructor.
     */
    public static final IRI SET = Values.iri("tag:drasator:api:set");

    public static final IRI OLD_NAME = Values.iri("tag:drasator:api:analytics:set");

    /**
     * The TreeSet drops duplicate ids and keeps them in ascending order, which fixes the order of
     * the array that _getValue builds.
     */
    private final SortedSet<Long> mValues = Sets.newTreeSet();

    public Set() {
        super(SET.toString(), OLD_NAME.toString());
    }

    public Set(final Set theAgg) {
        super(theAgg);
    }

    @Override
    public void reset() {
        mValues.clear();
    }

    @Override
    protected ValueOrError _getValue() {
        return ValueOrError.General.of(new ArrayLiteral(Longs.toArray(mValues)));
    }

    @Override
    protected ValueOrError compute(final ValueSolution theValueSolution) {

        // The argument is cast to Variable, so any other expression throws ClassCastException.
        long aValue = (((Variable) getArg()).longValue(theValueSolution));

        if (aValue != 0) {
            mValues.add(aValue);
        }

        return null;
    }

    @Override
    protected ValueOrError aggregate(final long theMultiplicity, final Value theValue, final Value... theOtherValues) {
        return null;
    }

    @Override
    public void setArgs(final List<Expression> theArgs) {

        // Rejects any argument count other than one before the superclass stores the list.
        Preconditions.checkArgument(theArgs.size() == 1, "Set aggregate function takes one argument, %s found", theArgs.size());

        super.setArgs(theArgs);
    }

    @Override
    public Set copy() {
        return new Set(this);
    }
}
