package com.drasator.starrocks.sstbuffers;

import com.selrobex.memory.accessor.ByteAccessor;

import java.nio.ByteBuffer;

/**
 * Accessor over a byte buffer read and written as a stream: the offset is ignored and each byte goes to (or comes
 * from) the buffer's current position, which then advances. Calls must come in stream order.
 */
final class StreamingByteBufferMemoryAccessor implements ByteAccessor<ByteBuffer> {

    static final StreamingByteBufferMemoryAccessor INSTANCE = new StreamingByteBufferMemoryAccessor();

    private StreamingByteBufferMemoryAccessor() {}

    @Override
    public void putByte(final ByteBuffer theBuffer, final long theOffset, final byte theValue) {
        theBuffer.put(theValue);
    }

    @Override
    public byte getByte(final ByteBuffer theBuffer, final long theOffset) {
        return theBuffer.get();
    }
}
