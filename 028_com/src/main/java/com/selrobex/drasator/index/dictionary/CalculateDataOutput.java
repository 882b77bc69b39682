/*
 * Counts the bytes a sequence of DataOutput writes would produce, without storing them. Every put
 * and copy hook of BaseDataOutput is a no-op here, so only the skip, limit, mPosition and
 * mWrittenBytes bookkeeping runs.
 */
package com.selrobex.drasator.index.dictionary;

import com.selrobex.common.io.ByteReader;

/**
 * <p>An output that only counts the bytes supplied to it without storing them.</p>
 *
 */
public class CalculateDataOutput extends BaseDataOutput<BufferMemoryAccessor> {

	public CalculateDataOutput() {
        // A null accessor is fine because every base method that reads mBufferMemoryAccessor is
        // overridden below.
        super(null);
    }

    @Override
	protected void read0(final ByteReader theSource, final int aBytesToWrite) {
        //NOOP
	}

    @Override
    protected void putInt(final int b) {
        //NOOP
    }

    @Override
    protected void putByte(final byte theV) {
        //NOOP
    }

    @Override
    protected void putChar(final char theV) {
        //NOOP
    }

    @Override
    protected void putLong(final long theV) {
        //NOOP
    }

    @Override
    protected void putShort(final short theV) {
        //NOOP
    }

    @Override
    protected void putFloat(final float theV) {
        //NOOP
    }

    @Override
    protected void putBoolean(final boolean theV) {
        //NOOP
    }

    @Override
    protected void putDouble(final double theV) {
        //NOOP
    }

    @Override
    protected void copyFromByteArray0(final byte[] theSourceArray, final int theSourceOffset, final int theLength) {
        //NOOP
    }

    @Override
    protected void copyFromLongArray0(final long[] theSourceArray, final int theSourceOffset, final int theLength) {
        //NOOP
    }
}
