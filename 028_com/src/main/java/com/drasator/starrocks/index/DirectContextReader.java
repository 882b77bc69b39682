/*
 * Decodes 16-byte records from a native context-count index reader into ContextCount values and
 * moves that reader by context alone. Each element is two longs, context then count.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ContextCounts;
import com.google.common.primitives.Longs;
import com.drasator.starrocks.io.MemoryPointer;

import java.nio.ByteBuffer;
import java.util.Comparator;

/**
 * Reader for reading ContextCount elements from an index
 */

public class DirectContextReader extends NativeReader<ContextCount> {

    private final ContextCount mStart;

    DirectContextReader(final long theReaderHandle,
                        final ContextCount theStart,
                        NativeReaderOptions nro, CancelCheck check, Runnable onClose) {
        super(theReaderHandle, nro, check, onClose);
        mStart = theStart;
    }

    @Override
    protected native int readBlock(long theReaderAddress, int theMaxElements, ByteBuffer theBuffer);

    @Override
    protected int elementSize() {
        // Two 8-byte longs: context and count.
        return 16;
    }

    @Override
    protected ContextCount decodeNext(MemoryPointer thePtr) {
        assertRemaining(thePtr);
        final long ctx = thePtr.readLong();
        final long count = thePtr.readLong();

        // ContextCounts.create takes count first, the reverse of the order read from the buffer.
        return ContextCounts.create(count, ctx);
    }

    @Override
    protected int compare(ContextCount theElement, ContextCount theN) {
        // Uses ContextCount's natural ordering, while comparator() below compares only the
        // context.
        return theElement.compareTo(theN);
    }

    @Override
    protected void resetInternal() {
        // With a start bound only its context is passed; without one the reader goes back to the
        // first element.
        if (mStart != null) {
            resetTo(nativeAddress, mStart.getContext());
        } else {
            resetToFirst(nativeAddress);
        }
    }

    @Override
    public void seekTo(ContextCount theElement) {
        // The assertion runs only when assertions are enabled; otherwise a disposed reader reaches
        // the native call.
        assert isValid() : "Cannot seek on a disposed reader!";
        seekTo(nativeAddress, theElement.getContext());
        emptyPointer();
    }

    private native void resetTo(long theReaderAddress, long theContext);

    private native void resetToFirst(long theReaderAddress);

    private native void seekTo(long theReaderAddress, long theContext);

    /**
     * Shared stateless comparator that orders by context with Longs.compare, avoiding the overflow
     * that subtracting two longs could cause.
     */
    private static final Comparator<ContextCount> INSTANCE = (o1, o2) -> Longs.compare(o1.getContext(), o2.getContext());

    @Override
    public Comparator<ContextCount> comparator() {
        return INSTANCE;
    }
}
