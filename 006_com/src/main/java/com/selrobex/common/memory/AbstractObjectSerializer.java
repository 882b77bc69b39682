package com.selrobex.common.memory;

import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.google.common.base.Preconditions;

/**
 * <p>A simple base class for {@link ObjectSerializer implementations}
 *
 */
public abstract class AbstractObjectSerializer<T> implements ObjectSerializer<T> {

    @Override
    public boolean supportsNull() {
        // With the default false, write silently ignores null objects unless a subclass overrides
        // this.
        return false;
    }


    @Override
    public final T read(LongByteBuffer theBuf) {
        Preconditions.checkNotNull(theBuf);

        // The size check happens once here, so _read implementations can read size() bytes without
        // bounds checks of their own.
        if (theBuf.readableBytes()<size()) {
            throw new IndexOutOfBoundsException(String.format("Insufficient data, %s required but only %s bytes available", size(), theBuf.readableBytes()));
        }

        return _read(theBuf);
    }

    @Override
    public final void write(T theObj, LongByteBuffer theBuf) {
        Preconditions.checkNotNull(theBuf);
        // be careful here, the size *could* require runtime computation
        if (!supportsNull() && theObj==null) {
            // The object is skipped, not rejected: _write is never called and nothing is written.
            return;
        }
        // This runs after the null test, so size() is not evaluated for skipped nulls.
        if (theBuf.writableBytes()<size()) {
            throw new IndexOutOfBoundsException(String.format("Insufficient space, %s required but only %s available", size(), theBuf.writableBytes()));
        }
        _write(theObj, theBuf);
    }

    /**
     * Returns the new value read from the buffer,
     *  (guaranteed) the buffer contains at least {@link #size()} bytes available to read.
     * @param theBuf the buffer
     * @return the read value
     */
    protected abstract T _read(LongByteBuffer theBuf);

    /**
     *  Write the object to the buffer,
     *  (guaranteed) the buffer has {@link #size()} bytes available to write
     * @param theObj the object to write
     * @param theBuf the buffer to write to
     */
    protected abstract void _write(T theObj, LongByteBuffer theBuf);
}
