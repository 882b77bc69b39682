package com.selrobex.common.collect;

import com.selrobex.common.iterations.PeekingIteration;

/**
 * A {@link SkippingIteration} that can show its next element without moving.
 */
public interface PeekingSkippingIteration<T, E extends Exception> extends SkippingIteration<T, E>, PeekingIteration<T, E> {
}
