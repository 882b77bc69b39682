/*
 * Decodes 32-byte records from a native quad index reader into Quad values and positions that
 * reader by (x, y, z, context). Unlike the count readers, each element carries no count: the four
 * longs are x, y, z and context. Ordering follows the TernaryOrder given at construction. The two
 * constructors differ only in whether an onClose callback is passed to the base class.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.google.common.base.Preconditions;
import com.drasator.starrocks.io.MemoryPointer;

import java.nio.ByteBuffer;
import java.util.Comparator;

/**
 * Reader for reading elements from a Quad index into memory.
 */

public class DirectTernaryReader extends NativeReader<Quad> {

    /**
     * Start bound used by resetInternal; null means restart from the first element.
     */
    private final Quad mStart;

    private final TernaryOrder order;

    DirectTernaryReader(Quad start,
                        long theNativeAddress,
                        NativeReaderOptions readerOptions,
                        TernaryOrder theOrder,
                        CancelCheck check) {
        super(theNativeAddress, readerOptions, check);
        mStart = start;
        order = theOrder;
    }

    /**
     * Same as the constructor above, but also passes onClose to NativeReader.
     */
    DirectTernaryReader(Quad start,
                        long theNativeAddress,
                        NativeReaderOptions readerOptions,
                        TernaryOrder theOrder,
                        CancelCheck check, Runnable onClose) {
        super(theNativeAddress, readerOptions, check, onClose);
        mStart = start;
        order = theOrder;
    }

    @Override
    protected int elementSize() {
        return 32;
    }

    @Override
    protected int compare(Quad theElement, Quad theN) {
        return order.comparator().compare(theElement, theN);
    }

    @Override
    protected void resetInternal() {
        // Fails with IllegalStateException on an invalid reader before any native call is made.
        Preconditions.checkState(isValid(), "Is not a valid reader");
        if (mStart != null) {
            resetTo(nativeAddress, mStart.getX(), mStart.getY(), mStart.getZ(), mStart.getContext());
        } else {
            resetToFirst(nativeAddress);
        }
    }

    @Override
    public void seekTo(Quad theElement) {
        final long ctx = theElement.getContext();
        // The native seek runs before emptyPointer, using the same four key fields as resetTo.
        seekTo(nativeAddress, theElement.getX(), theElement.getY(), theElement.getZ(), ctx);
        emptyPointer();
    }

    @Override
    public Comparator<Quad> comparator() {
        return order.comparator();
    }

    @Override
    protected Quad decodeNext(MemoryPointer thePtr) {
        assertRemaining(thePtr);
        final long x = thePtr.readLong();
        final long y = thePtr.readLong();
        final long z = thePtr.readLong();
        final long ctx = thePtr.readLong();

        // The read order already matches Quads.create, so no fields are reordered.
        return Quads.create(x, y, z, ctx);
    }

    @Override
    protected native int readBlock(long theReaderAddress, int theMaxElements, ByteBuffer theBuffer);

    private native void resetTo(long theReaderAddress, long theX, long theY, long theZ, long theContext);

    private native void resetToFirst(long theReaderAddress);

    private native void seekTo(long theReaderAddress, long theX, long theY, long theZ, long theContext);
}
