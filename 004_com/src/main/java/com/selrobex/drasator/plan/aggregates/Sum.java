/*
 * Adds numeric or duration literals, each weighted by its multiplicity, for a SUM aggregate. The
 * first value picks an accumulator by its datatype. Each later value is folded in by the
 * two-argument accumulate, which reuses the accumulator, widens it to the common numeric type, or
 * swaps in an error accumulator that then stays for the group. After each value, aggregate reports
 * an error if the accumulator has failed, and a group with no values sums to integer 0.
 */
package com.selrobex.drasator.plan.aggregates;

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

import java.math.BigDecimal;

public final class Sum extends AbstractAggregate {

    private static final ValueOrError NO_VALUE = ValueOrError.Int.of(0);

    /**
     * Null until the first accepted value; it may be replaced by a wider or error accumulator,
     * which is why aggregate reassigns it on every call.
     */
    private SumAccumulator mAccumulator;

    public Sum() {
        super("SUM");
    }

    protected Sum(final boolean theDistinct, final Expression theValueProvider) {
        super(theDistinct, Lists.newArrayList(theValueProvider), "SUM");
    }

    protected Sum(Sum theExpr) {
        super(theExpr);
    }

    @Override
    protected ValueOrError _getValue() {
        return mAccumulator == null ? NO_VALUE : mAccumulator.finish();
    }

    @Override
    public void reset() {
        super.reset();

        mAccumulator = null;
    }

    @Override
    protected ValueOrError aggregate(final long theMultiplicity, final Value theValue, final Value... theOtherValues) {
        // Non-literals and literals that are neither numeric nor durations fail at once, without
        // touching the accumulator.
        if (!assertDatatype(theValue)) {
            return ValueOrError.Error;
        }

        Literal aNext = (Literal) theValue;

        mAccumulator = mAccumulator == null ? accumulate(aNext, theMultiplicity) : accumulate(mAccumulator, aNext, theMultiplicity);

        // The accumulator is kept even when failed, so the check runs after each value and reports
        // the error on the value that caused it.
        if (mAccumulator.hasFailed()) {
            return ValueOrError.Error;
        }

        return null;
    }

    @Override
    public Sum copy() {
        return new Sum(this);
    }

    private static boolean assertDatatype(Value theValue) {
        if (theValue instanceof Literal) {
            Datatype aDatatype = ((Literal) theValue).datatype();
            return EvalUtil.isNumericDatatype(aDatatype) || EvalUtil.isDurationDatatype(aDatatype);
        }

        return false;
    }

    /**
     * Builds the first accumulator scaled by the multiplicity, e.g. integer 4 with multiplicity 3
     * starts at 12; any datatype XMLDatatypes treats as integer lands in IntegerAccumulator, and
     * an unlisted datatype gets an error accumulator.
     */
    private SumAccumulator accumulate(Literal theLiteral, long theMultiplicity) {
        if (XMLDatatypes.isIntegerDatatype(theLiteral.datatype())) {
            return new IntegerAccumulator(Literal.longValue(theLiteral) * theMultiplicity);
        }

        switch(theLiteral.datatype()) {
            case DOUBLE:
                return new DoubleAccumulator(Literal.doubleValue(theLiteral) * theMultiplicity);
            case DECIMAL:
                return new DecimalAccumulator(Literal.decimalValue(theLiteral), theMultiplicity);
            case FLOAT:
                return new FloatAccumulator(Literal.floatValue(theLiteral) * theMultiplicity);
            case DURATION: case DURATION_DAYTIME: case DURATION_YEARMONTH:
                return new DurationAccumulator(theLiteral, theMultiplicity);
            default:
                return new ErrorAccumulator();
        }
    }

    private SumAccumulator accumulate(SumAccumulator theAccum, Literal theLiteral, long theMultiplicity) {
        SumAccumulator aAccum;
        // An error accumulator is returned as is, so one bad value makes the rest of the group
        // fail.
        if (theAccum instanceof ErrorAccumulator) {
            return theAccum;
        }
        if (theAccum.datatype() == theLiteral.datatype()) {
            aAccum = theAccum;
        }
        else if (XMLDatatypes.isNumericDatatype(theAccum.datatype()) && XMLDatatypes.isNumericDatatype(theLiteral.datatype())) {
            // The common datatype decides the target: if a running integer 7 meets a double 0.5
            // and the common type is DOUBLE, the sum is rebuilt as double 7.0 from its finished
            // literal before 0.5 is added.
            Datatype aDatatype = NumericFunctions.getCommonDatatype(theAccum.datatype(), theLiteral.datatype());

            switch (aDatatype) {
                case DOUBLE:
                    aAccum = theAccum instanceof DoubleAccumulator ? theAccum : new DoubleAccumulator(theAccum);
                    break;
                case DECIMAL:
                    aAccum = theAccum instanceof DecimalAccumulator ? theAccum : new DecimalAccumulator(theAccum);
                    break;
                case FLOAT:
                    aAccum = theAccum instanceof FloatAccumulator ? theAccum : new FloatAccumulator(theAccum);
                    break;
                case INTEGER:
                    // accum and literal are both integers, should be same datatype
                    assert theAccum instanceof IntegerAccumulator;
                    aAccum = theAccum;
                    break;
                default:
                    return new ErrorAccumulator();
            }
        }
        else {
            // Reached when the datatypes differ and are not both numeric: a duration accumulator
            // accepts any duration kind, and every other mix becomes an error.
            switch (theAccum.datatype()) {
                case DURATION: case DURATION_DAYTIME: case DURATION_YEARMONTH:
                    switch (theLiteral.datatype()) {
                        case DURATION: case DURATION_DAYTIME: case DURATION_YEARMONTH:
                            aAccum = theAccum instanceof DurationAccumulator ? theAccum : new ErrorAccumulator();
                            break;
                        default:
                            return new ErrorAccumulator();
                    }
                    break;
                default:
                    return new ErrorAccumulator();
            }
        }

        aAccum.add(theLiteral, theMultiplicity);

        return aAccum;
    }

    /**
     * Running sum for one datatype: add folds in a weighted literal, aggregate polls hasFailed
     * after each value, and finish yields the result literal or an error.
     */
    private interface SumAccumulator {

        Datatype datatype();

        void add(Literal theNext, long theMultiplicity);

        boolean hasFailed();

        ValueOrError finish();
    }

    /**
     * Turns any exception from the typed addition into a failed flag that never clears, making
     * finish return an error.
     */
    private abstract static class BaseAccumulator implements SumAccumulator {

        private boolean mFailed = false;

        @Override
        public void add(Literal theNext, long theMultiplicity) {
            try {
                addInternal(theNext, theMultiplicity);
            }
            catch (Exception e) {
                mFailed = true;
            }
        }

        abstract void addInternal(Literal theNext, long theMultiplicity);

        abstract Literal literal();

        @Override
        public boolean hasFailed() {
            return mFailed;
        }

        @Override
        public ValueOrError finish() {
            return hasFailed() ?  ValueOrError.Error : ValueOrError.General.of(literal());
        }
    }

    /**
     * Terminal state for unsupported or mixed datatypes: reports no datatype, ignores additions
     * and always fails.
     */
    private static class ErrorAccumulator implements SumAccumulator {

        @Override
        public Datatype datatype() {
            return null;
        }

        @Override
        public void add(Literal theNext, long theMultiplicity) {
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

        IntegerAccumulator(long theValue) {
            mValue = theValue;
        }

        @Override
        public Datatype datatype() {
            return Datatype.INTEGER;
        }

        @Override
        public void addInternal(Literal theNext, long theMultiplicity) {
            mValue += Literal.longValue(theNext) * theMultiplicity;
        }

        @Override
        public Literal literal() {
            // The result is always typed INTEGER, whatever integer datatype the inputs had.
            return Values.literal(mValue, Datatype.INTEGER);
        }
    }

    private static class DoubleAccumulator extends BaseAccumulator {

        private double mValue;

        DoubleAccumulator(double theValue) {
            mValue = theValue;
        }

        /**
         * Converts another accumulator by finishing it and reading its literal as a double, e.g.
         * integer sum 7 becomes 7.0; the other accumulator must not have failed, since it would
         * finish as an error rather than a literal.
         */
        DoubleAccumulator(SumAccumulator theAccum) {
            mValue = Literal.doubleValue((Literal) theAccum.finish().value());
        }

        @Override
        public Datatype datatype() {
            return Datatype.DOUBLE;
        }

        @Override
        public void addInternal(Literal theNext, long theMultiplicity) {
            mValue += Literal.doubleValue(theNext) * theMultiplicity;
        }

        @Override
        public Literal literal() {
            return Values.literal(mValue);
        }
    }

    private static class FloatAccumulator extends BaseAccumulator {

        /**
         * The sum is kept in a double and narrowed to float only when the result literal is built,
         * though each weighted addend is computed in float.
         */
        private double mValue;

        FloatAccumulator(float theValue) {
            mValue = theValue;
        }

        FloatAccumulator(SumAccumulator theAccum) {
            mValue = Literal.floatValue((Literal) theAccum.finish().value());
        }

        @Override
        public Datatype datatype() {
            return Datatype.FLOAT;
        }

        @Override
        public void addInternal(Literal theNext, long theMultiplicity) {
            mValue += Literal.floatValue(theNext) * theMultiplicity;
        }

        @Override
        public Literal literal() {
            return Values.literal((float) mValue);
        }
    }

    private static class DecimalAccumulator extends BaseAccumulator {

        private BigDecimal mValue;

        DecimalAccumulator(BigDecimal theValue, long theMultiplicity) {
            // A multiplicity of 1 skips the multiplication; otherwise scaling is exact, e.g. 1.25
            // times 4 gives 5.00.
            mValue = theMultiplicity == 1 ? theValue : theValue.multiply(new BigDecimal(theMultiplicity));
        }

        DecimalAccumulator(SumAccumulator theAccum) {
            mValue = Literal.decimalValue((Literal) theAccum.finish().value());
        }


        @Override
        public Datatype datatype() {
            return Datatype.DECIMAL;
        }

        @Override
        public void addInternal(Literal theNext, long theMultiplicity) {
            BigDecimal aNext = Literal.decimalValue(theNext);
            aNext = theMultiplicity == 1 ? aNext : aNext.multiply(new BigDecimal(theMultiplicity));
            // A null running value counts as no sum yet, so the addend becomes the sum.
            mValue = mValue == null ? aNext : mValue.add(aNext);
        }

        @Override
        public Literal literal() {
            return Values.literal(mValue);
        }
    }

    /**
     * Errors from the calendar helpers are carried in the held ValueOrError rather than thrown,
     * and hasFailed and finish read them from there.
     */
    private static class DurationAccumulator implements SumAccumulator {

        private ValueOrError mValue;

        DurationAccumulator(Literal theDuration, long theMultiplicity) {
            mValue = multiply(theDuration, theMultiplicity);
        }

        private ValueOrError multiply(Literal theDuration, long theMultiply) {
            // Multiplicity 1 keeps the literal as is; otherwise the duration is scaled by a
            // literal of the multiplicity.
            return theMultiply == 1 ? ValueOrError.General.of(theDuration) : CalendarUtils.multiplyDuration(theDuration, Values.literal(theMultiply));
        }

        @Override
        public Datatype datatype() {
            // Reports DURATION for all three duration kinds, so a day-time or year-month literal
            // is not a same-datatype match in accumulate.
            return Datatype.DURATION;
        }

        @Override
        public void add(Literal theNext, long theMultiplicity) {
            ValueOrError aNext = multiply(theNext, theMultiplicity);

            // A held error stays an error, replaced only by a new erroring addend; two good values
            // are added with the calendar helper.
            mValue = mValue == null || aNext.isError() ? aNext : mValue.isError() ? mValue : CalendarUtils.addDurations((Literal) mValue.value(), (Literal) aNext.value());
        }

        @Override
        public boolean hasFailed() {
            return mValue.isError();
        }

        @Override
        public ValueOrError finish() {
            return mValue;
        }
    }

}
