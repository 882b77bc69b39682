package com.selrobex.common.memory;

import io.netty.util.internal.PlatformDependent;

/**
 * Also considered a pointer
 */
public class Reference implements MemoryFlyweight, Addressable {

    /**
     * An address is the index of an off-heap byte array, so it can be a signed long
     */
    static final long SIZE = 8L;

    /**
     * The stored pointer sits at the start of the 8-byte slot.
     */
    static final long ADDRESS_OFFSET = 0L;

    /**
     * This is the location where a pointer is stored, not the address of the object it points to.
     */
    protected long mAddress;

    public Reference() {
    }

    public Reference(long theAddress) {
        mAddress = theAddress;
    }

    @Override
    public final long address() {
        return mAddress;
    }

    public final long objectAddress() {
        // Dereferences one level by reading the 8-byte value stored at this reference's address.
        return PlatformDependent.getLong(address());
    }

    public final void objectAddress(long theAddress) {
        PlatformDependent.putLong(address(), theAddress);
    }

    /**
     * The static form writes a pointer into a slot without needing a Reference instance.
     */
    public static void objectAddress(long theAddress, long theObjectAddress) {
        PlatformDependent.putLong(theAddress + ADDRESS_OFFSET, theObjectAddress);
    }

    @Override
    public void setAddress(long theAddress) {
        mAddress = theAddress;
    }
}
