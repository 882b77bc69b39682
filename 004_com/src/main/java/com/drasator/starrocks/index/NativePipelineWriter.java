/*
 * Streams quads into a native pipeline. Each write batch opens a native buffer, fills it with four
 * longs per quad, and submits it once it is full. It then opens another buffer and, at the end,
 * submits any partial batch. An optional listener sees every quad before it is written. terminate
 * ends the pipeline and stores the unique-write count that native code returns.
 */
package com.drasator.starrocks.index;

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

    private final Consumer<Quad> listener;
    /**
     * Stays zero until terminate sets it from the native return value.
     */
    private long uniqueWrites;

    private NativePipelineWriter(long theNativeAddress, Consumer<Quad> theListener) {
        super(theNativeAddress);
        this.listener = theListener;
    }

    public static NativePipelineWriter direct(long pipelinePtr, Consumer<Quad> theListener) {
        return new Direct(pipelinePtr, theListener);
    }

    /**
     * Creates a writer with no listener, so writeInternal skips the notification step.
     */
    public static NativePipelineWriter direct(long pipelinePtr) {
        return new Direct(pipelinePtr, null);
    }

    public final void write(Quad... q) throws IOException {
        write(Arrays.asList(q));
    }

    public final void terminate() throws IOException {
        uniqueWrites = terminate(this.nativeAddress);
    }

    public final void write(Collection<Quad> quads) throws IOException {
        // An empty collection returns before a native buffer is opened.
        if(quads.isEmpty()) {
            return;
        }

        this.writeInternal(quads);
    }

    public long getTotalUniqueWritten() {
        return uniqueWrites;
    }

    @Override
    public void close() throws IOException {
        dispose();
    }

    protected abstract NativePipelineBuffer newNativePipelineBuilder(long pipeBuilderPtr);


    /**
     * Views each native pipeline buffer through a direct ByteBuffer that native code supplies.
     */
    static class Direct extends NativePipelineWriter {

        Direct(long theNativeAddress, Consumer<Quad> theListener) {

            super(theNativeAddress, theListener);
        }

        @Override
        protected NativePipelineBuffer newNativePipelineBuilder(long pipeBuilderPtr) {
            // Native byte order makes the longs put here match the layout that native code reads.
            return NativePipelineBuffer.direct(pipeBuilderPtr, getQuadBuffer(pipeBuilderPtr).order(ByteOrder.nativeOrder()));
        }
    }

    private NativePipelineBuffer acquirePointer() {
        return newNativePipelineBuilder(openPipeBuffer(nativeAddress));
    }

    private void writeInternal(Collection<Quad> buffer) throws IOException {
        if(buffer.isEmpty()) {
            return;
        }
        NativePipelineBuffer ptr = acquirePointer();
        try {
        // Each quad takes 4 * 8 = 32 bytes; for example, 4096 remaining bytes hold 128 quads per
        // submission.
        int numEntries = ptr.remaining()/ (4* Long.BYTES);
        int numWritten = 0;
        for(Quad quad : buffer) {
            // The listener is called before the quad is written into the buffer.
            if(listener != null) {
                listener.accept(quad);
            }
            writeQuad(ptr, quad);
            ++numWritten;
            if(numWritten == numEntries) {
                ptr.submit(numWritten);
                ptr.dispose();
                // Clearing ptr before opening the next buffer stops finally from disposing the
                // submitted buffer again if acquirePointer throws.
                ptr = null;
                ptr = acquirePointer();
                numWritten = 0;
            }
        }

        // A last partial batch is submitted here; a batch that ended exactly full was already
        // submitted in the loop.
        if (numWritten > 0) {
            ptr.submit(numWritten);
        }
        } finally {
            if (ptr != null) {
                ptr.dispose();
            }
        }
    }

    /**
     * Field order x, y, z, context is the order native code expects for each entry.
     */
    private void writeQuad(MemoryPointer ptr, Quad q) {
        ptr.putLong(q.getX());
        ptr.putLong(q.getY());
        ptr.putLong(q.getZ());
        ptr.putLong(q.getContext());
    }

    @Override
    protected native void disposeInternal(long address);

    private native long terminate(long address) throws IOException;
    private native long openPipeBuffer(long address);
    private static native ByteBuffer getQuadBuffer(long pipeBuilderPtr);
}
