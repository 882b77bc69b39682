package com.selrobex.drasator.plan;

/**
 * An interface to indicate that the a plan node performs a Slice on its input -- that is, for the
 * Slice [offset, limit] -- it will retrieve and return the ith item to the jth item in its input
 * stream.
 * 
 */
public interface Slice {

    /**
     * Constant to indicate that offset-only operation should be performed.
     */
    long NO_LIMIT = -1L;

    /**
     * Indicate whether or not this slice has an explicit limit, that is, whether this operation
     * should perform an offset-only operation, or a complete 'slice' of the input.
     *
     * @return  True if this operation has an explicit offset & limit, otherwise false
     *
     * @see #NO_LIMIT
     */
    boolean hasLimit();

    /**
     * Return the position at which this operation will return the input. This value will always be non-negative
     * and will be the number of inputs to skip before outputting the input. Taken with {@link #getLimit() limit},
     * it will allow  you to efficiently exclude/include any results from its input.
     *
     * @return the non-negative index at which this operation will include its input
     *
     * @see #hasLimit()
     */
    long getOffset();

    /**
     * Return the limit for this operation. If this operation has a defined limit, the output of this operator
     * will <em>not</em> include any elements from its input which occur after {@code getOffset() + getLimit()}. This
     * value is <em>only</em> valid in the event that {@code hasLimit()} is true, and that this operator is not
     * performing an offset-only operation.
     *
     * @return the value for the limit of the operation.
     */
    long getLimit();
}
