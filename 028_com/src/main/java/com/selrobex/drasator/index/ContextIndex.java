/*
 * Context count index that reports its single context, with helpers to test for one and total the
 * counts.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;

public interface ContextIndex extends NaryCountIndex<ContextCount> {
    public long getSingleContext();

    public default boolean hasSingleContext() { return getSingleContext() != -2; }

    /**
     * Iterates every entry, closing the iterator afterwards.
     */
    public default long sum() {
        try (CloseableIterator<ContextCount> it = iterator()) {
            return Streams.stream(it).mapToLong(ContextCount::getCount).sum();
        }
    }
}
