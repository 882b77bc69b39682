/*
 * Peeking iterator rebuilding elements from decoded longs, plus debug printing.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.google.common.collect.PeekingIterator;

interface LongToElementIterator<E> extends PeekingIterator<E> {
    void printDebugInfo();
}
