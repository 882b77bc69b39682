package com.selrobex.common.memory;

import io.netty.util.internal.PlatformDependent;

/**
 * <p>Provides a flyweight interface over an off-heap array reference</p>
 * <p/>
 * <code>
 * 0: object address
 * 8: array size
 * 16: size
 * </code>
 *
 */
class ArrayReference extends Reference {

    /**
     * The size of the object in bytes
     */
    static final long SIZE = 16L;
    /**
     * The offset to the size
     */
    static final long ARRAY_SIZE_OFFSET = 8L;

    ArrayReference() {
    }

    ArrayReference(long theAddress) {
        super(theAddress);
    }

    /**
     * Writes both fields without a flyweight. For example, at address 1000 the list address goes
     * to 1000 and the size to 1008, per the layout above.
     */
    public static void update(long theAddress, long theListAddress, long theArraySize) {
        objectAddress(theAddress, theListAddress);
        PlatformDependent.putLong(theAddress + ARRAY_SIZE_OFFSET, theArraySize);
    }

    public final long arraySize() {
        return PlatformDependent.getLong(mAddress + ARRAY_SIZE_OFFSET);
    }

    public final void arraySize(long theSize) {
        PlatformDependent.putLong(mAddress + ARRAY_SIZE_OFFSET, theSize);

    }

    /**
     * theAddress here is the stored object address. The size is written at this reference's own
     * address plus 8.
     */
    public void updateArrayInfo(long theAddress, long theArraySize) {
        objectAddress(theAddress);
        PlatformDependent.putLong(mAddress + ARRAY_SIZE_OFFSET, theArraySize);

    }

    /**
     * Only repoints this flyweight; memory at either address is untouched.
     */
    @Override
    public void setAddress(long theAddress) {
        mAddress = theAddress;
    }

    @Override
    public String toString() {
        return String.format("ArrayReference(%s @ %s)", arraySize(), objectAddress());
    }
}
