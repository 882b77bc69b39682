/*
 * Implements COUNT by adding solution multiplicities to one running total, mCount. A Counter
 * strategy, chosen once from the argument, decides which solutions are counted. A wildcard counts
 * every solution, and a ProvidesLong argument counts solutions whose long value is nonzero. Any
 * other argument goes through the base class evaluation, so a solution whose argument errors is
 * not counted. The counters are inner classes that update the enclosing count, so a copied Count
 * needs a counter bound to the copy.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * Implementation for the aggregate "COUNT" function which counts the total number of solutions it sees.
 *
 */
public final class Count extends AbstractAggregate {

    /**
     * The strategy picked by createCounter; it writes into this instance's mCount.
     */
    private Counter mCounter;

    /**
     * Running total of counted multiplicities; Avg reads it through getRawValue to detect an empty
     * input.
     */
    private long mCount = 0L;

    public Count() {
        super("COUNT");
        mCounter = new DefaultCount();
    }

    protected Count(final boolean theDistinct, Expression theExpr) {
        super(theDistinct, Lists.newArrayList(theExpr), "COUNT");
        mCounter = createCounter(theExpr);
    }

    protected Count(Count theCount) {
        super(theCount);
        mCounter = theCount.mCounter.copy(this);
    }

    long getRawValue() {
        return mCount;
    }

    @Override
    public Expression getArg() {
        return getArgs().get(0);
    }

    /**
     * A wildcard is checked before ProvidesLong, so a wildcard argument always counts every
     * solution.
     */
    private Counter createCounter(Expression theValueProvider) {
        if (Expressions.isWildcard(theValueProvider)) {
            return new CountSolutions();
        }
        else if (!(theValueProvider instanceof ProvidesLong)) {
            return new DefaultCount();
        }

        ProvidesLong aLongProvider = (ProvidesLong) theValueProvider;

        return new CountLongs(aLongProvider);
    }

    /**
     * Replaces the base evaluation so the chosen counter decides how each solution is counted.
     */
    @Override
    protected ValueOrError compute(ValueSolution theSolution) {
        return mCounter.update(theSolution);
    }

    @Override
    protected ValueOrError aggregate(long theMultiplicity, Value theValue, Value... theOtherValues) {
        // Reached only through the base compute path (DefaultCount) or from Avg, after the
        // arguments have evaluated without error; for example, a solution with multiplicity 3 adds
        // 3.
        mCount += theMultiplicity;

        // FIXME this is kinda funny...
        return null;
    }

    @Override
    protected ValueOrError _getValue() {
        // The total is returned as an integer-typed literal.
        return ValueOrError.General.of(Values.literal(mCount, Datatype.INTEGER));
    }

    @Override
    public Count copy() {
        return new Count(this);
    }

    @Override
    public void reset() {
        // The superclass reset clears the failed flag; the running total is cleared here.
        super.reset();
        mCount = 0L;
    }

    /**
     * Strategy for counting one solution; copy binds a new strategy to another Count, because
     * inner instances update the mCount of the Count they were created with.
     */
    interface Counter {

        Counter copy(Count theCount);

        ValueOrError update(ValueSolution theSolution);
    }

    private class CountSolutions implements Counter {

        @Override
        public ValueOrError update(final ValueSolution theSoln) {
            mCount += theSoln.getMultiplicity();

            return null;
        }

        @Override
        public Counter copy(Count theCount) {
            // Created on the given Count so that the copy updates that instance's total, not this
            // one's.
            return theCount.new CountSolutions();
        }
    }


    private class DefaultCount implements Counter {

        @Override
        public ValueOrError update(final ValueSolution theSolution) {
            // Runs the base evaluation: the argument is evaluated, an error is returned without
            // counting, and otherwise aggregate adds the multiplicity.
            return Count.super.compute(theSolution);
        }

        @Override
        public Counter copy(Count theOuterInstance) {
            return theOuterInstance.new DefaultCount();
        }
    }

    private class CountLongs implements Counter {

        private final ProvidesLong mLongProvider;

        private CountLongs(ProvidesLong theLongProvider) {
            mLongProvider = theLongProvider;
        }

        @Override
        public ValueOrError update(final ValueSolution theSoln) {
            // A long value of zero is not counted; any other value adds the solution's
            // multiplicity.
            long aLongValue = mLongProvider.longValue(theSoln);

            if (aLongValue != 0) {
                mCount += theSoln.getMultiplicity();
            }

            return null;
        }

        @Override
        public Counter copy(Count theOuterInstance) {
            return theOuterInstance.new CountLongs(mLongProvider);
        }
    }
}
