/*
 * Compares two longs, and DEFAULT uses Guava's Longs.compare, which gives natural signed order.
 * isInlined defaults to false. The tape-input comparison inherited from Comparator throws
 * UnsupportedOperationException unless overridden, so by default only raw longs are compared.
 */
package com.selrobex.memory.structure.sort;

import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.google.common.primitives.Longs;

public interface LongComparator extends Comparator {
    LongComparator DEFAULT = Longs::compare;

    int compare(final long theLeft, final long theRight);

    default boolean isInlined() {
        return false;
    }

    @Override
    default int compare(final TapeElementInput theLeftTapeElementInput, final TapeElementInput theRightTapeElementInput) {
        throw new UnsupportedOperationException();
    }
}
