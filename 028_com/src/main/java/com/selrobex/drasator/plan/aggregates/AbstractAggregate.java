/*
 * Provides the common base for aggregates: it holds the aggregate's names, its DISTINCT flag and a
 * sticky failure flag. evaluate checks the failure flag, then calls compute, which evaluates every
 * argument against the solution and hands the row's multiplicity, the first value and the
 * remaining values to the subclass's aggregate method. A non-null error from aggregate sets the
 * failure flag, so evaluate and get both return ValueOrError.Error until reset or initialize
 * clears it. Otherwise get returns whatever the subclass's _getValue produces.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Value;

import java.util.List;

/**
 * An implementation base class for {@link Aggregate}. This class is rather streamlined but authors are allowed to implement Aggregate directly if desired.
 */
abstract class AbstractAggregate extends AbstractExpression implements Aggregate {

    /**
     * Used only by toString, isDistinct, equals and hashCode here; subclasses decide what DISTINCT
     * means.
     */
    private final boolean mDistinct;

    /**
     * The constructors guarantee at least one name, so getName can always read index 0.
     */
    private final ImmutableList<String> mURIs;

    /**
     * Once true, evaluate and get both return ValueOrError.Error until reset clears it.
     */
    private boolean mFailed = false;

    AbstractAggregate(final String... theURIs) {
        super();

        // An empty varargs call fails here with IllegalArgumentException.
        Preconditions.checkArgument(theURIs.length > 0, "Must have at least one name");

        mDistinct = false;
        mURIs = ImmutableList.copyOf(theURIs);
    }

    AbstractAggregate(final boolean theDistinct,
                      final List<Expression> theArgs,
                      final String... theURIs) {
        super(theArgs);

        Preconditions.checkArgument(theURIs.length > 0, "Must have at least one name");
        // compute sizes its array as mArgs.size() - 1, so an empty argument list would give a
        // negative array size.
        Preconditions.checkArgument(theArgs.size() > 0, "Must have at least one arg");

        mDistinct = theDistinct;
        mURIs = ImmutableList.copyOf(theURIs);
    }

    /**
     * Shares the immutable name list; mFailed is not copied and starts as false.
     */
    AbstractAggregate(final AbstractAggregate theAggregate) {
        super(theAggregate);

        mDistinct = theAggregate.mDistinct;
        mURIs = theAggregate.mURIs;
    }

    @Override
    public void reset() {
        // Subclasses that hold accumulators override reset and must call super to clear the
        // failure flag as well.
        mFailed = false;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        // A class named Sum with DISTINCT and arguments a and b renders as SUM(DISTINCT a, b),
        // using each argument's own toString.
        return getClass().getSimpleName().toUpperCase()
                + "("
                + (mDistinct ? ("DISTINCT ") : (""))
                + Joiner.on(", ").join(mArgs)
                + ")";
    }

    @Override
    public final ValueOrError evaluate(final ValueSolution theValueSolution) {
        if (mFailed) {
            return ValueOrError.Error;
        }

        return compute(theValueSolution);
    }

    /**
     * Count overrides this to route evaluation through its own counter.
     */
    protected ValueOrError compute(final ValueSolution theValueSolution) {
        ValueOrError aIntermediate;
        final ValueOrError aFirstArgument = getArg().evaluate(theValueSolution);
        if ( aFirstArgument.isError() ) {
            // An argument error is returned for this row only and does not set mFailed, so later
            // rows still aggregate.
            return aFirstArgument;
        }
        // With three arguments the array has two slots, holding arguments 1 and 2.
        final Value[] aOtherArguments = new Value[mArgs.size() - 1];
        for ( int i = 0; i < aOtherArguments.length; i++ ) {
            final ValueOrError aArg = mArgs.get(i+1).evaluate(theValueSolution);
            if ( aArg.isError() ) {
                return aArg;
            }
            aOtherArguments[i] = aArg.value();
        }


        aIntermediate = aggregate(theValueSolution.getMultiplicity(), aFirstArgument.value(), aOtherArguments);

        // A null result means the row was accepted; only a non-null error marks the aggregate as
        // failed.
        if (aIntermediate != null && aIntermediate.isError()) {
            mFailed = true;
        }

        return aIntermediate;
    }

    protected abstract ValueOrError aggregate(long theMultiplicity, Value theValue, Value... theOtherValues);

    @Override
    public final ValueOrError get() {
        if (mFailed) {
            return ValueOrError.Error;
        }

        return _getValue();
    }

    @Override
    public final boolean isDistinct() {
        return mDistinct;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getClass(),
                                mDistinct,
                                mArgs);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        else if (obj == this) {
            return true;
        }
        else if (obj instanceof AbstractAggregate && getClass() == obj.getClass()) {
            final AbstractAggregate aFunc = (AbstractAggregate) obj;
            return mDistinct == aFunc.mDistinct
                    && super.equals(aFunc);
        }
        else {
            return false;
        }
    }

    @Override
    public void initialize() {
        reset();
    }

    @Override
    public final String getName() {
        return mURIs.get(0);
    }

    @Override
    public final List<String> getNames() {
        return mURIs;
    }

    @Override
    public final void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * Called only while the aggregate has not failed.
     */
    protected abstract ValueOrError _getValue();
}
