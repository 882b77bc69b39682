/*
 * Computes SUM over numeric and duration literals, weighting each value by its multiplicity.
 * aggregate checks the datatype. It then either builds the first accumulator from the literal's
 * datatype, or converts the existing one to a common numeric datatype before adding. A type
 * mismatch yields a sticky ErrorAccumulator. The accumulator stays in mAccumulator until _getValue
 * turns it into the result, and reset discards it. Inlined long values take a separate path
 * through MathUtils.safeSum.
 */
package com.selrobex.drasator.plan.aggregates;

import java.math.BigDecimal;

import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.dictionary.ValueInlinerFactory;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.selrobex.drasator.plan.filter.functions.numeric.NumericFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;

public final class Sum extends FixedSizeValueAggregate {

    /**
     * 0 result from aggregation over empty information
     */
    private static final ValueOrError NO_VALUE = ValueOrError.Int.of(0);

    private SumAccumulator mAccumulator;

    private final ValueInliner mValueInliner;

    public Sum() {
        super("SUM");
        mValueInliner = ValueInlinerFactory.create();
    }

    protected Sum(final boolean theDistinct, final Expression theValueProvider) {
        super(theDistinct, Lists.newArrayList(theValueProvider), "SUM");
        mValueInliner = ValueInlinerFactory.create();
    }

    protected Sum(final Sum theExpr) {
        super(theExpr);
        mValueInliner = ValueInlinerFactory.create();
    }

    @Override
    protected ValueOrError _getValue() {
        // With no accumulator, nothing was accepted, so the integer zero is returned; otherwise
        // finish yields the sum or an error.
        return mAccumulator == null ? NO_VALUE : mAccumulator.finish();
    }

    @Override
    public void reset() {
        super.reset();
        mAccumulator = null;
    }

    @Override
    public PartialResult aggregateInlined(final long theCurrentValue, final int theCurrentDataType,
                                                          final long theNextValue, final int theNextDataType) {
        // The sum of the two inlined values is written into the inherited mResult, and that same
        // object is returned.
        MathUtils.safeSum(theCurrentValue, theCurrentDataType, theNextValue, theNextDataType, mValueInliner, mResult);
        return mResult;
    }

    @Override
    protected ValueOrError finalizeAggregation(final long theValue, final long theMultiplicity,
                                               final Datatype theDataType) {
        // None of the finalizeAggregation overloads uses the multiplicity; each only wraps the
        // given value as a literal.
        return ValueOrError.General.of(Values.literal(theValue, theDataType));
    }

    @Override
    protected ValueOrError finalizeAggregation(final double theValue, final long theMultiplicity) {
        return ValueOrError.General.of(Values.literal(theValue));
    }

    @Override
    protected ValueOrError finalizeAggregation(final float theValue, final long theMultiplicity) {
        return ValueOrError.General.of(Values.literal(theValue));
    }

    @Override
    protected ValueOrError aggregate(
            final long theMultiplicity,
            final Value theValue,
            final Value... theOtherValues) {

        // Anything that is not a numeric or duration literal makes the aggregate evaluate to an
        // error.
        if (!assertDatatype(theValue)) {
            return ValueOrError.Error;
        }

        final Literal aNext = (Literal) theValue;

        // The first value picks the accumulator type. Later values go through the converting
        // overload, which may return a different accumulator object.
        mAccumulator = mAccumulator == null
                ? accumulate(aNext, theMultiplicity)
                : accumulate(mAccumulator, aNext, theMultiplicity);

        // A failed accumulator is reported at once, including an ErrorAccumulator from a type
        // mismatch; returning null means the value was absorbed.
        if (mAccumulator.hasFailed()) {
            return ValueOrError.Error;
        }

        return null;
    }

    @Override
    public Sum copy() {
        return new Sum(this);
    }

    private static boolean assertDatatype(final Value theValue) {
        if (theValue instanceof Literal) {
            final Datatype aDatatype = ((Literal) theValue).datatype();
            return EvalUtil.isNumericDatatype(aDatatype)
                    || EvalUtil.isDurationDatatype(aDatatype);
        }

        return false;
    }

    private SumAccumulator accumulate(final Literal theLiteral, final long theMultiplicity) {

        // Every integer datatype is summed as a long labelled INTEGER; for example, 7 with
        // multiplicity 3 starts the sum at 21.
        if (XMLDatatypes.isIntegerDatatype(theLiteral.datatype())) {
            return new IntegerAccumulator(Literal.longValue(theLiteral) * theMultiplicity);
        }

        switch (theLiteral.datatype()) {
            case DOUBLE:
                return new DoubleAccumulator(Literal.doubleValue(theLiteral) * theMultiplicity);
            case DECIMAL:
                // The decimal accumulator does its own scaling, so multiplicity 1 skips the
                // BigDecimal multiply.
                return new DecimalAccumulator(Literal.decimalValue(theLiteral), theMultiplicity);
            case FLOAT:
                return new FloatAccumulator(Literal.floatValue(theLiteral) * theMultiplicity);
            case DURATION:
            case DURATION_DAYTIME:
            case DURATION_YEARMONTH:
                return new DurationAccumulator(theLiteral, theMultiplicity);
            default:
                return new ErrorAccumulator();
        }
    }

    private SumAccumulator accumulate(final SumAccumulator theAccum, final Literal theLiteral, final long theMultiplicity) {
        SumAccumulator aAccum;
        // An error is sticky: later literals are ignored and the same error accumulator is
        // returned.
        if (theAccum instanceof ErrorAccumulator) {
            return theAccum;
        }
        if (theAccum.datatype() == theLiteral.datatype()) {
            aAccum = theAccum;
        } else if (XMLDatatypes.isNumericDatatype(theAccum.datatype()) && XMLDatatypes.isNumericDatatype(theLiteral.datatype())) {
            // Mixed numerics move the running total into an accumulator of the common type,
            // reading the old value back through finish. Suppose an INTEGER sum of 5 meets DOUBLE
            // 2.5 with multiplicity 2 and the common type is DOUBLE: the new DoubleAccumulator
            // starts at 5.0 and ends at 10.0.
            final Datatype aDatatype = NumericFunctions.getCommonDatatype(theAccum.datatype(), theLiteral.datatype());
            switch (aDatatype) {
                case DOUBLE:
                    aAccum = theAccum instanceof DoubleAccumulator
                           ? theAccum
                           : new DoubleAccumulator(theAccum);
                    break;
                case DECIMAL:
                    aAccum = theAccum instanceof DecimalAccumulator
                           ? theAccum
                           : new DecimalAccumulator(theAccum);
                    break;
                case FLOAT:
                    aAccum = theAccum instanceof FloatAccumulator
                           ? theAccum
                           : new FloatAccumulator(theAccum);
                    break;
                // An INTEGER common type needs no conversion, since the running total is expected
                // to be an IntegerAccumulator already.
                case INTEGER:
                    aAccum = theAccum;
                    assert theAccum instanceof IntegerAccumulator;
                    break;
                default:
                    return new ErrorAccumulator();
            }
        } else
            switch (theAccum.datatype()) {
                case DURATION:
                case DURATION_DAYTIME:
                case DURATION_YEARMONTH:
                    switch (theLiteral.datatype()) {
                        case DURATION:
                        case DURATION_DAYTIME:
                        case DURATION_YEARMONTH:
                            // Any mix of the three duration datatypes is summed by the existing
                            // DurationAccumulator, whose datatype is always DURATION.
                            aAccum = theAccum instanceof DurationAccumulator
                                   ? theAccum
                                   : new ErrorAccumulator();
                            break;
                        default:
                            return new ErrorAccumulator();
                    }
                    break;
                default:
                    return new ErrorAccumulator();
            }

        // Exceptions raised while adding are caught by the accumulator and surface only through
        // hasFailed, which aggregate checks next.
        aAccum.add(theLiteral, theMultiplicity);
        return aAccum;
    }

    /**
     * Holds a running sum of one datatype: add folds in the value times its multiplicity, and
     * finish gives the sum or an error.
     */
    private static interface SumAccumulator {
        public Datatype datatype();

        public void add(final Literal theNext, final long theMultiplicity);

        public boolean hasFailed();

        public ValueOrError finish();
    }

    /**
     * Shared failure handling for the numeric accumulators: any exception thrown from addInternal
     * sets a failed flag that is never cleared.
     */
    private static abstract class BaseAccumulator implements SumAccumulator {
        private boolean mFailed;

        {
            mFailed = false;
        }

        abstract void addInternal(final Literal theNext, final long theMultiplicity);

        abstract Literal literal();

        @Override
        public void add(final Literal theNext, final long theMultiplicity) {
            try {
                addInternal(theNext, theMultiplicity);
            } catch (final Exception e) {
                mFailed = true;
            }
        }

        @Override
        public boolean hasFailed() {
            return mFailed;
        }

        /**
         * Once failed, finish returns an error even though later adds still run.
         */
        public ValueOrError finish() {
            return hasFailed() ? ValueOrError.Error : ValueOrError.General.of(literal());
        }
    }

    /**
     * Represents a sum that cannot be computed: its datatype is null and it always reports
     * failure.
     */
    private static class ErrorAccumulator implements SumAccumulator {

        @Override
        public Datatype datatype() {
            return null;
        }

        @Override
        public void add(final Literal theNext, final long theMultiplicity) {
            //no-op
        }

        @Override
        public boolean hasFailed() {
            return true;
        }

        @Override
        public ValueOrError finish() {
            return ValueOrError.Error;
        }
    }

    private static class IntegerAccumulator extends BaseAccumulator {
        private long mValue;

        IntegerAccumulator(final long theValue) {
            mValue = theValue;
        }

        @Override
        public Datatype datatype() {
            return Datatype.INTEGER;
        }

        @Override
        public void addInternal(final Literal theNext, final long theMultiplicity) {
            // Each value is scaled by its multiplicity before adding; for example, 4 with
            // multiplicity 5 adds 20.
            mValue += Literal.longValue(theNext) * theMultiplicity;
        }

        @Override
        public Literal literal() {
            return Values.literal(mValue, Datatype.INTEGER);
        }
    }

    private static class DoubleAccumulator extends BaseAccumulator {
        private double mValue;

        DoubleAccumulator(final double theValue) {
            mValue = theValue;
        }

        /**
         * Converts an existing accumulator by reading its finished literal as a double, so the
         * prior total carries over.
         */
        DoubleAccumulator(final SumAccumulator theAccum) {
            mValue = Literal.doubleValue((Literal) theAccum.finish().value());
        }

        @Override
        public Datatype datatype() {
            return Datatype.DOUBLE;
        }

        @Override
        public void addInternal(final Literal theNext, final long theMultiplicity) {
            mValue += Literal.doubleValue(theNext) * theMultiplicity;
        }

        @Override
        public Literal literal() {
            return Values.literal(mValue);
        }
    }

    private static class FloatAccumulator extends BaseAccumulator {
        /**
         * The running total is kept as a double and narrowed to float only when the literal is
         * built.
         */
        private double mValue;

        FloatAccumulator(final float theValue) {
            mValue = theValue;
        }

        FloatAccumulator(final SumAccumulator theAccum) {
            mValue = Literal.floatValue((Literal) theAccum.finish().value());
        }

        @Override
        public Datatype datatype() {
            return Datatype.FLOAT;
        }

        @Override
        public void addInternal(final Literal theNext, final long theMultiplicity) {
            mValue += Literal.floatValue(theNext) * theMultiplicity;
        }

        @Override
        public Literal literal() {
            return Values.literal((float) mValue);
        }
    }

    private static class DecimalAccumulator extends BaseAccumulator {
        private BigDecimal mValue;

        DecimalAccumulator(final BigDecimal theValue, final long theMultiplicity) {
            // Multiplicity 1 keeps the value; otherwise it is scaled, so 1.5 with multiplicity 4
            // gives 6.0.
            mValue = theMultiplicity == 1 ? theValue : theValue.multiply(new BigDecimal(theMultiplicity));
        }

        DecimalAccumulator(final SumAccumulator theAccum) {
            mValue = Literal.decimalValue((Literal) theAccum.finish().value());
        }

        @Override
        public Datatype datatype() {
            return Datatype.DECIMAL;
        }

        @Override
        public void addInternal(final Literal theNext, final long theMultiplicity) {
            final BigDecimal aNext = Literal.decimalValue(theNext);
            // A null total counts as empty, so the first add takes just the scaled value.
            mValue = mValue == null ?
                     (theMultiplicity == 1 ? aNext : aNext.multiply(new BigDecimal(theMultiplicity))) :
                     (theMultiplicity == 1 ? mValue.add(aNext) : mValue.add(aNext.multiply(new BigDecimal(theMultiplicity))));
        }

        @Override
        public Literal literal() {
            return Values.literal(mValue);
        }
    }

    /**
     * Keeps failures as an error value in mValue rather than as a flag, and passes duration
     * arithmetic to CalendarUtils.
     */
    private static class DurationAccumulator implements SumAccumulator {
        private ValueOrError mValue;

        DurationAccumulator(final Literal theDuration, final long theMultiplicity) {
            mValue = multiply(theDuration, theMultiplicity);
        }

        private ValueOrError multiply(final Literal theDuration, final long theMultiplicity) {
            // Multiplicity 1 uses the duration unchanged; any other multiplicity is passed to
            // CalendarUtils as an integer literal.
            return theMultiplicity == 1
                   ? ValueOrError.General.of(theDuration)
                   : CalendarUtils.multiplyDuration(theDuration, Values.literal(theMultiplicity));
        }

        @Override
        public Datatype datatype() {
            return Datatype.DURATION;
        }

        @Override
        public void add(final Literal theNext, final long theMultiplicity) {
            // Once the total is an error, it stays one and further durations are skipped.
            if (mValue != null && mValue.isError()) {
                return;
            }
            final ValueOrError aNext = multiply(theNext, theMultiplicity);

            // If the scaled next value is an error, it replaces the total, so the accumulator
            // stays failed from then on.
            mValue = mValue != null &&
                     !aNext.isError()
                     ? CalendarUtils.addDurations((Literal) mValue.value(),
                                                  (Literal) aNext.value())
                     : aNext;
        }

        @Override
        public boolean hasFailed() {
            // Failure is read from the stored result, so it also reflects an error returned by
            // addDurations.
            return mValue.isError();
        }

        @Override
        public ValueOrError finish() {
            return mValue;
        }
    }
}
