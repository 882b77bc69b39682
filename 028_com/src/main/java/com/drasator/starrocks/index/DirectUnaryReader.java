/*
 * Decodes 24-byte records from a native unary-count index reader into UnaryCount values and
 * positions that reader by (x, context). Each element is three longs read as x, context and count.
 * Ordering follows the UnaryOrder given at construction.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.drasator.starrocks.io.MemoryPointer;

import java.nio.ByteBuffer;
import java.util.Comparator;

/**
 * Reader implementation for reading specifically UnaryCount results (X, count) from an index
 */
public class DirectUnaryReader extends NativeReader<UnaryCount> {


    /**
     * Start bound used by resetInternal; null means restart from the first element.
     */
    private final UnaryCount mStart;

    private final UnaryOrder mOrder;

    DirectUnaryReader(long theReaderHandle,
                      UnaryOrder theOrder,
                      UnaryCount theStart,
                      NativeReaderOptions nro,
                      CancelCheck check,
                      Runnable onClose) {
        super(theReaderHandle, nro, check, onClose);

        mStart = theStart;

        mOrder = theOrder;
    }

    @Override
    protected native int readBlock(long theReaderAddress, int theMaxElements, ByteBuffer theBuffer);

    @Override
    protected int elementSize() {
        // Three 8-byte longs: x, context and count.
        return 24;
    }

    @Override
    protected UnaryCount decodeNext(MemoryPointer thePtr) {
        assertRemaining(thePtr);
        final long x = thePtr.readLong();
        final long ctx = thePtr.readLong();
        final long count = thePtr.readLong();

        // UnaryCounts.create takes count before context, so the last two values read are passed
        // swapped.
        return UnaryCounts.create(x, count, ctx);
    }

    @Override
    protected int compare(UnaryCount theElement, UnaryCount theN) {
        return mOrder.comparator().compare(theElement, theN);
    }

    @Override
    protected void resetInternal() {
        if (mStart != null) {
            // Only the x and context of the start bound reach the native reset; its count plays no
            // part.
            resetTo(nativeAddress, mStart.getX(), mStart.getContext());
        } else {
            resetToFirst(nativeAddress);
        }
    }

    @Override
    public void seekTo(UnaryCount theElement) {
        final long ctxToUse = theElement.getContext();
        final long x = theElement.getX();
        // The native seek runs before emptyPointer; the element's count is not passed.
        seekTo(nativeAddress, x, ctxToUse);
        emptyPointer();
    }

    @Override
    public Comparator<UnaryCount> comparator() {
        return mOrder.comparator();
    }

    private native void resetTo(long theReaderAddress, long theX, long theContext);

    private native void resetToFirst(long theReaderAddress);

    private native void seekTo(long theReaderAddress, long theX, long theContext);

}
