package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.google.errorprone.annotations.MustBeClosed;

/**
 * A source of quadruples.
 */
public interface QuadSource {

    /**
     * Return an iterator over the quadruples, in any order.
     *
     * This iterator must be closed when it is no longer used.
     *
     * @return an iterator over the quadruples.
     */
    @MustBeClosed
    CloseableIterator<Quad> iterator();

    /**
     * Indicate whether the source can be iterated multiple times, and produce
     * the same behavior.
     *
     * Note that the source can be theoretically reusable, but the underlying iterator might
     * not be reusable.
     *
     * @return <code>true</code> if calling iterator() again on this source would produce equivalent results.
     */
    default boolean isReusable () {
        // Defaults to not reusable, so callers iterate once unless an implementation overrides
        // this.
        return false;
    }
}
