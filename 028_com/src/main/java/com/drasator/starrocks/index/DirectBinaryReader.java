/*
 * Decodes 32-byte records from a native binary-count index reader into BinaryCount values and
 * positions that reader by (x, y, context). The native side fills a ByteBuffer through readBlock,
 * and decodeNext reads four longs per element in the order x, y, context, count. Ordering comes
 * entirely from the BinaryOrder given at construction, which both compare and comparator use.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.drasator.starrocks.io.MemoryPointer;

import java.nio.ByteBuffer;
import java.util.Comparator;

/**
 * Reader implementation for reading BinaryCounts from an index
 */
public class DirectBinaryReader extends NativeReader<BinaryCount> {

    /**
     * Lower bound from which resetInternal restarts; null means reset to the first element.
     */
    private final BinaryCount mStart;

    private final BinaryOrder mOrder;


    DirectBinaryReader(long theReaderHandle,
                       BinaryOrder theOrder,
                       BinaryCount theStart,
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
        return 32;
    }

    @Override
    protected BinaryCount decodeNext(MemoryPointer thePtr) {
        assertRemaining(thePtr);
        final long x = thePtr.readLong();
        final long y = thePtr.readLong();
        final long ctx = thePtr.readLong();
        // The native layout has context before count, while BinaryCounts.create takes count before
        // context, so the two are swapped here.
        final long count = thePtr.readLong();
        return BinaryCounts.create(x, y, count, ctx);
    }

    @Override
    protected int compare(BinaryCount theElement, BinaryCount theN) {
        return mOrder.comparator().compare(theElement, theN);
    }

    @Override
    protected void resetInternal() {
        if (mStart != null) {
            resetTo(nativeAddress,
                    mStart.getX(),
                    mStart.getY(),
                    mStart.getContext());
        } else {
            resetToFirst(nativeAddress);
        }
    }

    @Override
    public void seekTo(BinaryCount theElement) {
        long ctxToUse = theElement.getContext();
        // emptyPointer is called only after the native cursor has moved.
        seekTo(nativeAddress, theElement.getX(), theElement.getY(), ctxToUse);
        emptyPointer();
    }

    @Override
    public Comparator<BinaryCount> comparator() {
        return mOrder.comparator();
    }

    private native void resetTo(long theReaderAddress, long theX, long theY, long theContext);

    private native void resetToFirst(long theReaderAddress);

    private native void seekTo(long theReaderAddress, long theX, long theY, long theContext);

}
