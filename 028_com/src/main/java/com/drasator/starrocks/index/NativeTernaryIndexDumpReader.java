package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.Quad;

import java.util.NoSuchElementException;

/**
 * Reads the quads of a native ternary index dump, in the index's order, from the start quad (none: the first) up to
 * and including the end quad (none: the last). The dump is a native reader made for the whole database, with no
 * transaction.
 */
public final class NativeTernaryIndexDumpReader extends DirectTernaryReader {

    private final Quad mEnd;

    private final TernaryOrder mOrder;

    /**
     * The next quad within the bounds, read ahead to check the end bound
     */
    private Quad mNext;

    /**
     * Whether the base reader is reading the next quad (its next() asks hasNext(), which must then be its own)
     */
    private boolean mReading;

    NativeTernaryIndexDumpReader(final Quad theStart, final Quad theEnd, final long theNativeAddress,
                                 final NativeReaderOptions theReaderOptions, final TernaryOrder theOrder) {
        super(theStart, theNativeAddress, theReaderOptions, theOrder, CancelCheck.DUMMY);
        mEnd = theEnd;
        mOrder = theOrder;
    }

    @Override
    public boolean hasNext() {
        if (mReading) {
            return super.hasNext();
        }
        if (mNext == null && super.hasNext()) {
            final Quad aNext;
            mReading = true;
            try {
                aNext = super.next();
            }
            finally {
                mReading = false;
            }
            if (mEnd == null || mOrder.comparator().compare(aNext, mEnd) <= 0) {
                mNext = aNext;
            }
        }
        return mNext != null;
    }

    @Override
    public Quad next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final Quad aNext = mNext;
        mNext = null;
        return aNext;
    }

    @Override
    public void seek(final Quad theElement) {
        mNext = null;
        super.seek(theElement);
    }

    @Override
    public Quad skipTo(final Quad theElement) {
        mNext = null;
        final Quad aQuad = super.skipTo(theElement);
        return aQuad == null || (mEnd != null && mOrder.comparator().compare(aQuad, mEnd) > 0) ? null : aQuad;
    }

    @Override
    public void seekTo(final Quad theElement) {
        mNext = null;
        super.seekTo(theElement);
    }

    @Override
    protected void resetInternal() {
        mNext = null;
        super.resetInternal();
    }
}
