/*
 * Holds one shared serializer that stores a Long as a fixed 8-byte value in a LongByteBuffer,
 * reading and writing at the buffer's current indices.
 */
package com.selrobex.common.memory;

import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.google.common.base.Preconditions;

public final class PrimitiveSerializers {

    private PrimitiveSerializers() {
        throw new AssertionError();
    }

    public static final LongSerializer LONG = new LongSerializer();

    public static final class LongSerializer extends AbstractObjectSerializer<Long> {

        /**
         * Fixed width of 8 bytes, so an array of these can place element i at header length plus i
         * times 8.
         */
        @Override
        public long size() {
            return 8;
        }

        @Override
        protected Long _read(LongByteBuffer theBuf) {
            return readLong(theBuf);
        }

        @Override
        protected void _write(Long theObj, LongByteBuffer theBuf) {
            writeLong(theObj, theBuf);
        }

        public long readLong(LongByteBuffer theBuf) {
            return theBuf.readLong();
        }

        /**
         * This primitive overload lets callers write without boxing; the boxed _write unboxes its
         * argument into it.
         */
        public void writeLong(long theObj, LongByteBuffer theBuf) {
            Preconditions.checkNotNull(theBuf);
            theBuf.writeLong(theObj);
        }
    }
}
