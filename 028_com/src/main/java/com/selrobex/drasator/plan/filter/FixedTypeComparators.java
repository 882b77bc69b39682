/*
 * Holds one shared comparator instance for each literal type that has a fixed-type comparison, so
 * callers pick an instance by type instead of creating new ones.
 */
package com.selrobex.drasator.plan.filter;

/**
 * A holder for the values provided calculated ahead of time
 *
 */
final class FixedTypeComparators {

    static FixedTypeComparator BIGINT_COMPARATOR = new BigIntComparator();

    static FixedTypeComparator INTEGER_COMPARATOR = new IntegerComparator();

    static FixedTypeComparator LONG_COMPARATOR = new LongComparator();

    /**
     * This instance's inlined form reads only the low 32 bits of each long, as float bits.
     */
    static FixedTypeComparator FLOAT_COMPARATOR = new FloatComparator();

    static FixedTypeComparator DOUBLE_COMPARATOR = new DoubleComparator();

    static FixedTypeComparator DECIMAL_COMPARATOR = new DecimalComparator();

    static FixedTypeComparator STRING_COMPARATOR = new StringComparator();

    /**
     * This instance supports only compare, because its compareInlined always throws
     * UnsupportedOperationException.
     */
    static FixedTypeComparator LANG_STRING_COMPARATOR = new LangStringComparator();

    static FixedTypeComparator BOOLEAN_COMPARATOR = new BooleanComparator();

    static FixedTypeComparator CALENDAR_COMPARATOR = new CalendarComparator();

    static FixedTypeComparator DURATION_COMPARATOR = new DurationComparator();

}
