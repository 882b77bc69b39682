/*
 * Pairs the address of a native pipeline buffer with a MemoryPointer over that buffer's memory.
 * Reads, writes, marks and advances are delegated to the pointer. submit tells native code how
 * many entries were written, and dispose frees both the native buffer and the pointer.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposables;
import com.drasator.starrocks.ThreadUnsafeNativeObject;
import com.drasator.starrocks.io.DirectPointer;
import com.drasator.starrocks.io.MemoryPointer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NativePipelineBuffer extends ThreadUnsafeNativeObject implements MemoryPointer {

    private MemoryPointer quadBuffer;
    private boolean isDisposed;

    private NativePipelineBuffer(long theNativeAddress, MemoryPointer thePointer) {
        super(theNativeAddress);
        this.quadBuffer = thePointer;
        isDisposed = false;
    }

    /**
     * The ByteBuffer is wrapped in a DirectPointer; the native address and the buffer must
     * describe the same memory.
     */
    static NativePipelineBuffer direct(long bufferPtr, ByteBuffer quadBuffer) {
        return new NativePipelineBuffer(bufferPtr, new DirectPointer(quadBuffer, true));
    }


    @Override
    public int allocateCapacity(int desiredCapacity) {
        // Returns the smaller of the remaining bytes and the request without changing the buffer;
        // for example, 64 remaining and 100 desired gives 64.
        return quadBuffer.remaining() <= desiredCapacity ? quadBuffer.remaining(): desiredCapacity;
    }

    @Override
    public void putLong(long toSink) throws IllegalStateException {
        this.quadBuffer.putLong(toSink);
    }

    @Override
    public long readLong() {
        return this.quadBuffer.readLong();
    }

    @Override
    public void advance(int distance) {
        this.quadBuffer.advance(distance);
    }

    @Override
    public boolean available() {
        return this.quadBuffer.available();
    }

    @Override
    public boolean available(int size) {
        return this.quadBuffer.available(size);
    }

    @Override
    public void empty() {
        this.quadBuffer.empty();
    }

    @Override
    public int remaining() {
        return this.quadBuffer.remaining();
    }

    @Override
    public void dispose() {
        // The flag stops a second dispose from freeing the native buffer twice.
        if(isDisposed) {
            return;
        }
        Disposables.markReleased(this);
        this.isDisposed = true;
        this.disposeInternal(this.nativeAddress);
        this.quadBuffer.dispose();
    }

    @Override
    public void mark() {
        this.quadBuffer.mark();
    }

    @Override
    public void resetToMark() {
        this.quadBuffer.resetToMark();
    }

    /**
     * numEntries counts entries, not bytes; callers pass the number of quads written since the
     * buffer was opened.
     */
    void submit(int numEntries) throws IOException {
        this.submitInternal(nativeAddress, numEntries);
    }

    @Override
    protected native void disposeInternal(long address);

    private native void submitInternal(long address, int numEntries) throws IOException;

}
