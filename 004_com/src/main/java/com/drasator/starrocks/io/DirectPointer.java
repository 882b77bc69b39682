package com.drasator.starrocks.io;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.nio.ByteBuffers;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Cursor over one direct, native-ordered buffer that can grow up to maxBufferCapacity.
 * bufferManagedInJNI records whether this object or the native layer frees the current buffer.
 */
public class DirectPointer implements MemoryPointer {

    /**
     * Maximum buffer size allocated for this buffer
     */
    private final int maxBufferCapacity;

    /**
     * Backing {@link java.nio.ByteBuffer} containing raw data.
     */
    private ByteBuffer mByteBuffer;

    /**
     * Flag to indicate if the buffer is managed within JNI, in which case it needs to be
     * released there as well.
     */
    private boolean bufferManagedInJNI;

    /**
     * Number of bytes written through {@link #putLong(long)} since the last {@link #empty()}
     */
    private long written;

    /**
     * Marked position
     */
    private int markPos = 0;

    /**
     * Creates a pointer without a buffer; one is allocated on demand
     *
     * @param theMaxBufferCapacity    max bufferCapacity allowed for the buffer
     */
    public DirectPointer(long theMaxBufferCapacity) {
        // ByteBuffer capacities are ints, so larger limits are clamped. For example, 3_000_000_000
        // becomes 2_147_483_647.
        this.maxBufferCapacity = (int) Math.min(Integer.MAX_VALUE, theMaxBufferCapacity);
    }

    /**
     * Creates a pointer on an existing buffer
     *
     * @param theByteBuffer the direct, native-ordered buffer to use
     * @param theBufferManagedInJNI whether the buffer is released by the native layer
     */
    public DirectPointer(final ByteBuffer theByteBuffer, final boolean theBufferManagedInJNI) {
        // Native code reads this memory directly, so the buffer must be off-heap and use the
        // platform's byte order.
        Preconditions.checkArgument(theByteBuffer.isDirect());
        Preconditions.checkArgument(theByteBuffer.order() == ByteOrder.nativeOrder());

        // Growth is capped at the given buffer's capacity, so a larger request gets a replacement
        // of the same size.
        maxBufferCapacity = theByteBuffer.capacity();
        mByteBuffer = theByteBuffer;
        bufferManagedInJNI = theBufferManagedInJNI;
    }

    /**
     * Creates a pointer on the given buffer with a separate maximum capacity
     *
     * @param theMaxBufferCapacity    max bufferCapacity allowed for the buffer
     * @param theBuffer the buffer to use
     */
    public DirectPointer(long theMaxBufferCapacity, ByteBuffer theBuffer) {
        // bufferManagedInJNI stays false here, so this pointer frees the given buffer itself.
        this(theMaxBufferCapacity);

        Preconditions.checkArgument(theBuffer.isDirect());
        Preconditions.checkArgument(theBuffer.order() == ByteOrder.nativeOrder());

        this.mByteBuffer = theBuffer;
    }

    @Override
    public int allocateCapacity(int size) {
        // The buffer never shrinks. A return of -1 means no reallocation happened.
        if (mByteBuffer == null || mByteBuffer.capacity() < size) {
            return increaseBuffer(size);
        }
        return -1;
    }

    @Override
    public void dispose() {
        // A second dispose does nothing, because the first call clears the buffer.
        if (mByteBuffer != null) {
            Disposables.markReleased(this);

            if (!bufferManagedInJNI) {
                ByteBuffers.freeDirectByteBuffer(mByteBuffer);
            }

            this.mByteBuffer = null;
        }
    }

    @Override
    public void putLong(long toSink) {
        // Writes at the current position. If fewer than 8 bytes remain, ByteBuffer throws before
        // written is counted.
        mByteBuffer.putLong(toSink);

        written += 8;
    }

    @Override
    public void mark() {
        // Only one mark is kept. Resetting without a prior mark returns to position 0.
        markPos = mByteBuffer.position();
    }

    @Override
    public void resetToMark() {
        mByteBuffer.position(markPos);
    }

    @Override
    public long readLong() {
        return mByteBuffer.getLong();
    }

    @Override
    public void advance(int distance) {
        int newPos = mByteBuffer.position() + distance;
        // The int sum can overflow to a negative value, which the first check catches. A position
        // between the limit and the capacity still fails inside ByteBuffer.position.
        if (newPos < 0 || newPos > mByteBuffer.capacity()) {
            throw new IndexOutOfBoundsException();
        }
        mByteBuffer.position(newPos);
    }

    @Override
    public boolean available() {
        return mByteBuffer != null && mByteBuffer.hasRemaining();
    }

    @Override
    public boolean available(int size) {
        return remaining() >= size;
    }

    @Override
    public void empty() {
        if (mByteBuffer != null) {
            // Nothing is erased. The position moves to the limit so remaining() is 0, and written
            // is cleared so a later growth copies nothing.
            this.mByteBuffer.position(mByteBuffer.limit());

            written = 0;
        }
    }

    @Override
    public int remaining() {
        // With no buffer there is no room, so available(0) is true and any positive size is false.
        return (mByteBuffer != null) ? mByteBuffer.remaining() : 0;
    }

    /**
     * Returns the underlying byte buffer, for use while directly reading data.  It should NOT be used
     * for direct writes, as that will be internally tracked.
     *
     * @return the internal buffer
     */
    public ByteBuffer underlyingBuffer() {
        // Returns null before the first allocation and after dispose().
        return mByteBuffer;
    }

    /*
     * Replaces the buffer with a larger one, copying written data, and returns the new capacity.
     */
    private int increaseBuffer(int desiredCapacity) {
        // A first allocation uses the requested size without the maxBufferCapacity cap.
        if (this.mByteBuffer == null) {
            mByteBuffer = newByteBuffer(desiredCapacity);
        } else {
            int newSize = Math.min(maxBufferCapacity, desiredCapacity);

            ByteBuffer newBuf = newByteBuffer(newSize);
            // Flipping copies bytes 0..position into the new buffer and leaves its position after
            // them, so writing continues there. The copy must happen before the old buffer is
            // freed.
            if (written != 0) {
                newBuf.put(this.mByteBuffer.flip());
            }

            if (!bufferManagedInJNI) {
                // only free buffers we allocated ourselves, otherwise the native layer releases it
                ByteBuffers.freeDirectByteBuffer(mByteBuffer);
            }
            // we always clean the buffer now
            bufferManagedInJNI = false;

            mByteBuffer = newBuf;
        }

        return this.mByteBuffer.capacity();
    }

    private ByteBuffer newByteBuffer(final int size) {
        return ByteBuffers.allocateDirect(size, ByteOrder.nativeOrder());
    }
}
