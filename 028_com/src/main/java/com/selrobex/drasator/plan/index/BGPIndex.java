package com.selrobex.drasator.plan.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.errorprone.annotations.MustBeClosed;

/**
 * <p>An index for solutions to a Basic Graph Pattern.</p>
 *
 */
public interface BGPIndex extends Iterable<Solution> {
    /**
     * <p>Closes the index.</p>
     * 
     */
    void close();

    /**
     * Return the sort of the index
     *
     * @return the sort
     */
    int getSort();

    /**
     * Return the length the solutions will be.
     *
     * @return the length of the solutions
     */
    int getLength();

    /**
     * <p>The number of elements in the index.</p>
     * 
     * @return          the number of elements in the index
     */
    long size();

    /**
     * <p>The signature.</p>
     *
     * @return          the signature.
     */
    Signature getSignature();

    /**
     * {@inheritDoc}
     */
    @Override @MustBeClosed
    CloseableIterator<Solution> iterator();
}
