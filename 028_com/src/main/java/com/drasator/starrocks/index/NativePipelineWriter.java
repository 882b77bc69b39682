/*
 * Streams quads into a native pipeline by copying them, in batches, into buffers opened by native
 * code. A write call opens a buffer, fills it with each quad as four longs, hands the filled count
 * back to native code, and repeats with a fresh buffer until the collection is exhausted. An
 * optional listener sees each quad before it is written, and the cancel check runs before every
 * hand-off. After the writes, terminate asks native code to finish and stores the unique-write
 * count it returns; close then disposes the native object.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.drasator.index.Quad;
import com.drasator.starrocks.ThreadUnsafeNativeObject;
import com.drasator.starrocks.io.MemoryPointer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;

public abstract class NativePipelineWriter extends ThreadUnsafeNativeObject implements Closeable {

    /**
     * Set only by terminate; it reads 0 until then.
     */
    private long uniqueWrites;

    private final Consumer<Quad> listener;
    private final CancelCheck mCheck;

    /**
     * Private, so instances come only from nested subclasses such as Direct, through the direct
     * factories.
     */
    private NativePipelineWriter(final long theNativeAddress, final Consumer<Quad> theListener, final CancelCheck theCheck) {
        super(theNativeAddress);
        this.listener = theListener;
        this.mCheck = theCheck;
    }

    public static NativePipelineWriter direct(long pipelinePtr, Consumer<Quad> theListener, CancelCheck theCancellationPoint) {
        return new Direct(pipelinePtr, theListener, theCancellationPoint);
    }

    /**
     * This overload passes no listener, so the null check in writeInternal skips notification.
     */
    public static NativePipelineWriter direct(long pipelinePtr, CancellationPoint theCancellationPoint) {
        return new Direct(pipelinePtr, null, theCancellationPoint);
    }


    public final void write(Quad... q) throws IOException {
        write(Arrays.asList(q));
    }

    /**
     * Must follow the last write for getTotalUniqueWritten to report the native count.
     */
    public final void terminate() throws IOException {
        this.uniqueWrites = terminate(this.nativeAddress);
    }

    public final void write(Collection<Quad> quads) throws IOException {
        if (quads.isEmpty()) {
            return;
        }
        writeInternal(quads);
    }

    public long getTotalUniqueWritten() {
        return uniqueWrites;
    }


    @Override
    public void close() throws IOException {
        dispose();
    }

    protected abstract NativePipelineBuffer newNativePipelineBuilder(final long pipeBufferPtr);

    static class Direct extends NativePipelineWriter {

        Direct(final long theNativeAddress, final Consumer<Quad> theListener, CancelCheck theCancellationPoint) {
            super(theNativeAddress, theListener, theCancellationPoint);
        }

        @Override
        protected NativePipelineBuffer newNativePipelineBuilder(final long pipeBufferPtr) {
            // The view uses the platform's native byte order for the longs written through it.
            return NativePipelineBuffer.direct(
                pipeBufferPtr,
                getQuadBuffer(pipeBufferPtr).order(ByteOrder.nativeOrder())
            );
        }
    }

    /**
     * Each call opens a new native pipe buffer; the caller must dispose the returned wrapper.
     */
    private NativePipelineBuffer acquirePointer() {
        return newNativePipelineBuilder(openPipeBuffer(nativeAddress));
    }

    private void writeInternal(Collection<Quad> buffer) throws IOException {
        if (buffer.isEmpty())
            return;

        NativePipelineBuffer ptr = acquirePointer();
        try {
            // Each quad takes 32 bytes (four longs), so a buffer with 4096 bytes remaining holds
            // 128 quads per submit.
            int numEntries = ptr.remaining() / 32;
            int numWritten = 0;
            for (Quad quad : buffer) {
                if (listener != null) {
                    listener.accept(quad);
                }

                writeQuad(ptr, quad);

                // A full buffer is submitted, disposed and replaced: with 128 slots per buffer,
                // 300 quads go out as 128, 128 and 44.
                if (++numWritten == numEntries) {
                    submit(ptr, numWritten);
                    ptr.dispose();
                    ptr = acquirePointer();
                    numWritten = 0;
                }
            }

            // The partly filled last buffer is submitted here; a count of 0 means the last full
            // buffer was already sent.
            if (numWritten > 0) {
                submit(ptr, numWritten);
            }
        } finally {
            // Disposes whichever buffer is current, including the fresh one opened after the last
            // full submit, also when the listener, the cancel check or a submit throws.
            if (ptr != null) {
                ptr.dispose();
            }
        }
    }

    private void submit(NativePipelineBuffer ptr, int size) throws IOException {
        // The check runs before each hand-off, so cancellation stops the write between batches.
        mCheck.check();
        ptr.submit(size);
    }

    /**
     * The field order x, y, z, context fixes the 32-byte layout of each quad.
     */
    private void writeQuad(MemoryPointer ptr, Quad q) {
        ptr.putLong(q.getX());
        ptr.putLong(q.getY());
        ptr.putLong(q.getZ());
        ptr.putLong(q.getContext());
    }

    @Override
    protected native void disposeInternal(long nativeAddress);

    private native long terminate(long nativeAddress) throws IOException;

    private native long openPipeBuffer(long nativeAddress);

    private native static ByteBuffer getQuadBuffer(long pipeBufferPtr);
}
