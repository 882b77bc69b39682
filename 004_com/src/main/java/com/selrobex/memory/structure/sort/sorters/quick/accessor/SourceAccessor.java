/*
 * Base for the objects through which the quick sorters read keys and swap records. It holds the
 * target set by setAccessor, the slot size, and a one-slot buffer that every swap reuses.
 */
package com.selrobex.memory.structure.sort.sorters.quick.accessor;

public abstract class SourceAccessor<S> {

    protected S mSourceAccessor;
    protected final int mSlotSize;
    protected final byte[] mTemporaryBuffer;

    SourceAccessor(final int theSlotSize) {
        mSlotSize = theSlotSize;
        mTemporaryBuffer = new byte[theSlotSize];
    }

    public abstract int readInt(long theAddress);

    public abstract long readLong(long theAddress);

    public abstract void swap(long theAddress1, long theAddress2);

    /**
     * Must be called before any read or swap, since mSourceAccessor starts null.
     */
    public void setAccessor(final S theSourceAccessor) {
        mSourceAccessor = theSourceAccessor;
    }

    public S getAccessor() {
        return mSourceAccessor;
    }

}
