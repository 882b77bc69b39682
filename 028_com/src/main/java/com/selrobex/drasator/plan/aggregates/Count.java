/*
 * Counts solutions or values into mCount, weighting each row by its multiplicity, and reports the
 * total as an INTEGER literal. A Counter strategy chosen at construction does the per-row work.
 * The wildcard and no-argument forms use CountSolutions, a ProvidesLong argument uses CountLongs,
 * and any other expression uses DefaultCount, which goes through the superclass evaluation path
 * into aggregate. The Counter classes are inner classes that update the enclosing instance's
 * mCount, so a copy must create them again bound to the new instance.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.dictionary.ValueInlinerFactory;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compute the number of solutions encountered
 */
public final class Count extends FixedSizeValueAggregate {

    private static final Logger LOGGER = LoggerFactory.getLogger(Count.class);

    /**
     * Bound to this instance as an inner object, so it updates this instance's mCount.
     */
    private final Counter mCounter;
    /**
     * Running total, already weighted by multiplicity.
     */
    private long mCount = 0;
    private final ValueInliner mValueInliner = ValueInlinerFactory.create();

    public Count() {
        super("COUNT");

        // The no-argument form counts every solution through CountSolutions.
        mCounter = new CountSolutions();
    }

    /**
     * Constructor
     * <p>
     * Unless {@code theExpr} is the wildcard, this instance will count the number of observed values of this expression instead of the number of observed solutions.
     */
    protected Count(final boolean theDistinct,
                    final Expression theExpr) {
        super(theDistinct, Lists.<Expression>newArrayList(theExpr), "COUNT");
        mCounter = createCounter(theExpr);
    }

    protected Count(final Count theCount) {
        super(theCount);

        // The counter is re-created for the copy; mCount is not copied and starts at 0.
        mCounter = theCount.mCounter.copy(this);
    }

    /**
     * Avg uses this to detect an empty group without building a literal.
     */
    long getRawValue() {
        return mCount;
    }

    @Override
    public boolean requireCount() {
        return false;
    }

    @Override
    public Expression getArg() {
        return getArgs().get(0);
    }

    @Override
    public ValueOrError getLiteralToInline(ValueSolution theValueSolution) {
        // Gives one solution's contribution, not the running total: a row with multiplicity 3
        // yields 3, and CountLongs yields 0 when the long is 0.
        long aCount = mCounter.get(theValueSolution);
        return ValueOrError.General.of(Values.literal(aCount, Datatype.INTEGER));
    }

    private Counter createCounter(final Expression theValueProvider) {
        // The wildcard is checked first, so it counts solutions even if it could provide longs.
        if (Expressions.isWildcard(theValueProvider)) {
            return new CountSolutions();
        }
        else if (! (theValueProvider instanceof ProvidesLong)){
            return new DefaultCount();
        }
        else {
            final ProvidesLong aLongProvider = ((ProvidesLong) theValueProvider);
            // Reads a long for each solution and treats 0 as no value.
            return new CountLongs(aLongProvider);
        }

    }

    @Override
    protected ValueOrError compute(final ValueSolution theSolution) {
        // Failure checks still happen in evaluate before this is called.
        return mCounter.update(theSolution);
    }

    @Override
    protected ValueOrError aggregate(long theMultiplicity, Value theValue, Value... theOtherValues) {
        // Reached only through DefaultCount; argument values are ignored, and multiplicity 4 adds
        // 4.
        mCount += theMultiplicity;
        return null;
    }

    protected ValueOrError _getValue() {
        return ValueOrError.General.of(Values.literal(mCount, Datatype.INTEGER));
    }

    @Override
    public Count copy() {
        return new Count(this);
    }

    public void reset() {
        super.reset();

        // super.reset clears the failure flag; this clears the total.
        mCount = 0L;
    }

    @Override
    public boolean isAppropriateDataType(final Datatype theDataType) {
        // Any datatype is accepted, since only presence is counted.
        return true;
    }

    @Override
    public FixedSizeValueAggregate.PartialResult aggregateInlined(long theCurrentValue, int theCurrentDataType, long theNextValue, int theNextDataType) {
        MathUtils.safeSum(theCurrentValue, theCurrentDataType, theNextValue, theNextDataType, mValueInliner, mResult);
        return mResult;
    }

    @Override
    public ValueOrError finalizeAggregation(long theValue, long theMultiplicity, Datatype theDataType) {
        // The multiplicity is ignored because the inlined value is already a total count.
        return ValueOrError.General.of(Values.literal(theValue,theDataType));
    }


    @Override
    protected ValueOrError finalizeAggregation(double theValue, long theMultiplicity) {
        // A count total must be integral, so double and float totals become an error.
        LOGGER.trace("Warning: count aggregate can't accept double result");
        return ValueOrError.Error;
    }

    @Override
    protected ValueOrError finalizeAggregation(float theValue, long theMultiplicity) {
        LOGGER.trace("Warning: count aggregate can't accept float result");
        return ValueOrError.Error;
    }

    interface Counter {
        Counter copy(Count theCount);

        ValueOrError update(ValueSolution theSoln);

        long get(ValueSolution theSoln);
    }


    private class CountSolutions implements Counter {

        @Override
        public ValueOrError update(final ValueSolution theSoln) {
            // Rows with multiplicities 1, 1 and 2 give a count of 4.
            mCount += get(theSoln);
            return null;
        }

        @Override
        public long get(final ValueSolution theSoln) {
            return theSoln.getMultiplicity();
        }

        @Override
        public Counter copy(final Count theCount) {
            // Uses theCount.new so that the copy updates the new instance's mCount.
            return theCount.new CountSolutions();
        }
    }

    private class DefaultCount implements Counter {

        @Override
        public ValueOrError update(final ValueSolution theSolution) {
            // Calls the superclass compute directly; calling Count's own compute would come back
            // here without end.
            return Count.super.compute(theSolution);
        }

        @Override
        public long get(final ValueSolution theValueSolution) {
            ValueOrError aResult = Count.super.getLiteralToInline(theValueSolution);
            // A row counts as its multiplicity unless the superclass reports an error, which
            // counts as 0.
            return aResult.isError() ? 0 : theValueSolution.getMultiplicity();
        }

        @Override
        public Counter copy(final Count theCount) {
            return theCount.new DefaultCount();
        }
    }

    private class CountLongs implements Counter {
        private final ProvidesLong mLongProvider;

        private CountLongs(final ProvidesLong theLongProvider) {
            mLongProvider = theLongProvider;
        }

        @Override
        public ValueOrError update(final ValueSolution theSoln) {
            final long aLongValue = mLongProvider.longValue(theSoln);
            // A zero long is skipped, so that row does not add to the count.
            if (aLongValue != 0) {
                mCount += theSoln.getMultiplicity();
            }
            return null;
        }

        @Override
        public long get(final ValueSolution theSoln) {
            final long aLongValue = mLongProvider.longValue(theSoln);
            return aLongValue != 0 ? theSoln.getMultiplicity() : 0L;
        }

        @Override
        public Counter copy(final Count theCount) {
            // The new counter shares the same long provider.
            return theCount.new CountLongs(mLongProvider);
        }
    }

}
