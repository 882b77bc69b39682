/*
 * Hash index kept in a MemoryBlock, where each 16-byte slot holds an 8-byte segment data address
 * at offset 0 and a 4-byte hash code at offset 8. A slot is free when its first 8 bytes read as
 * -1, which createTable() sets up by filling the whole block with -1 bytes. Probing starts at hash
 * & mask and steps linearly, and keys are matched by comparing the cached hash and then asking the
 * HashComparator about the stored segment address. The block header keeps the used-slot count as a
 * long at offset 0 and a payload long at offset 8, which assign() reads as the hash-cell address
 * to fill.
 */
package com.selrobex.memory.structure.impl.hashtable.openaddressing;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.structure.impl.hashtable.comparator.HashComparator;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.structure.openaddressing.OpenAddressingIterator;
import com.selrobex.memory.util.Utilities;

public final class DefaultOpenAddressingTable extends BaseOpenAddressingTable<MemoryBlock> implements
                                                                                          ConventionalOpenAddressingTable<MemoryBlock> {

    /**
     * Eight of these bytes read as the long -1, which is the free-slot marker tested by
     * isSlotUsed().
     */
    static final byte UNASSIGNED_BYTE = -1;

    /* segment_address <8><hash_code><4> */
    private final HashComparator mHashComparator;

    public DefaultOpenAddressingTable(final HashComparator theHashComparator,
                                      final int theActualBlockSize) {
        // Slots are 16 bytes, so capacity is block size / 16; for example, 4096 bytes gives 256
        // slots and mask 255, and a block size that does not give a power of two fails the base
        // precondition.
        super(16, theActualBlockSize / 16);

        mHashComparator = theHashComparator;
    }

    @Override
    public int putIfAbsent(final long theSegmentDataAddress,
                           final int theHashCode) {
        checkTableInitiated();

        // Example: hash 37 with mask 255 starts at slot 37, whose hash cell is at 37 × 16 + 8 =
        // 600 when the table base is 0.
        int aSlot                 = Utilities.maskIntPowerOfTwoAsInt(theHashCode, mask());
        int aHashCodeCellAddress  = getHashCodeCellAddress0(aSlot);

        while (isSlotUsed(aSlot)) {
            if (equal(aSlot,
                      aHashCodeCellAddress,
                      theHashCode,
                      theSegmentDataAddress)) {
                // A match is reported as the negated hash-cell address; with a base of 0 the
                // smallest such address is 8, so the sign alone tells an existing entry from a new
                // one.
                return -aHashCodeCellAddress;
            } else {
                aSlot = nextProbe(aSlot);
                aHashCodeCellAddress = getHashCodeCellAddress0(aSlot);
            }
        }

        // The count is raised before the slot is written; the new slot's hash-cell address is
        // returned as a positive value.
        incrementSlotCount();
        mMemoryAccessor.putLong(getSegmentCellAddress0(aSlot), theSegmentDataAddress);
        mMemoryAccessor.putInt(aHashCodeCellAddress, theHashCode);

        return aHashCodeCellAddress;
    }

    @Override
    public long lookUp(final ByteReader theKeyReader,
                       final int theHashCode) {
        checkTableInitiated();

        int aSlot                 = Utilities.maskIntPowerOfTwoAsInt(theHashCode, mask());
        long wrappedAround        = aSlot;
        int aHashCodeCellAddress  = getHashCodeCellAddress0(aSlot);


        // Probing stops at the first free slot or after wrapping back to the start slot, and -1 is
        // returned if no match was found.
        while (isSlotUsed(aSlot)) {
            final long aSlotHashCode = mMemoryAccessor.getInt(aHashCodeCellAddress);
            if (aSlotHashCode == theHashCode) {
                final long aSegmentDataAddress = getSegmentDataAddress0(mTableAddress, aSlot);

                // Negative segment addresses are never passed to the comparator; restoreTable() is
                // what turns such entries back into non-negative addresses.
                if (aSegmentDataAddress >= 0 && mHashComparator.equal(theKeyReader, aSegmentDataAddress)) {
                    return aSegmentDataAddress;
                }
            }

            aSlot = nextProbe(aSlot);

            if (aSlot == wrappedAround) {
                break;
            }

            aHashCodeCellAddress = getHashCodeCellAddress0(aSlot);
        }

        return -1L;
    }

    @Override
    public int lookUpSlot(final ByteReader theKeyReader,
                          final int theHashCode) {
        checkTableInitiated();

        int aSlot                  = Utilities.maskIntPowerOfTwoAsInt(theHashCode, mask());
        long wrappedAround         = aSlot;
        int aHashCodeCellAddress   = getHashCodeCellAddress0(aSlot);

        while (isSlotUsed(aSlot)) {
            final long slotHashCode = mMemoryAccessor.getInt(aHashCodeCellAddress);
            if (slotHashCode == theHashCode) {
                final long aSegmentDataAddress = getSegmentDataAddress0(mTableAddress, aSlot);

                if (aSegmentDataAddress >= 0 && mHashComparator.equal(theKeyReader, aSegmentDataAddress)) {
                    // Unlike lookUp(), a match returns the slot's segment cell address, that is
                    // the slot base, rather than the stored data address.
                    return getSegmentCellAddress0(aSlot);
                }
            }

            aSlot                 = nextProbe(aSlot);
            aHashCodeCellAddress  = getHashCodeCellAddress0(aSlot);

            if (aSlot == wrappedAround) {
                break;
            }
        }

        return -1;
    }

    @Override
    public int searchSlot(final ByteReader theKeyReader,
                          final int theHashCode) {
        checkTableInitiated();

        int aSlot                 = Utilities.maskIntPowerOfTwoAsInt(theHashCode, mask());
        long wrappedAround        = aSlot;
        int aHashCodeCellAddress  = getHashCodeCellAddress0(aSlot);

        while (isSlotUsed(aSlot)) {
            final long slotHashCode = mMemoryAccessor.getInt(aHashCodeCellAddress);

            if (slotHashCode == theHashCode) {
                final long slotElementAddress = mMemoryAccessor.getLong(getSegmentCellAddress0(aSlot));

                if (slotElementAddress >= 0 && mHashComparator.equal(theKeyReader, slotElementAddress)) {
                    // A match is returned negated, as in putIfAbsent(); when probing stops at a
                    // free slot, that slot's hash-cell address is returned as a positive value,
                    // which is where a new entry would go.
                    return -aHashCodeCellAddress;
                }
            }

            aSlot = nextProbe(aSlot);

            if (aSlot == wrappedAround) {
                break;
            }

            aHashCodeCellAddress = getHashCodeCellAddress0(aSlot);
        }

        return aHashCodeCellAddress;
    }

    @Override
    public int findAvailableSlot(final int theHashCode) {
        checkTableInitiated();

        // When the threshold check fails, -1 is returned and no slot is probed.
        if (!checkExpansionThreshold()) {
            return -1;
        }

        int aSlot = Utilities.maskIntPowerOfTwoAsInt(theHashCode, mask());

        while (isSlotUsed(aSlot)) {
            aSlot = nextProbe(aSlot);
        }

        // Returns the base address of the first free slot on the probe path, not a slot index.
        return slotBase(mTableAddress, aSlot);
    }

    @Override
    public void assign(final long theSegmentDataAddress,
                       final int theCachedHashCode) {
        // assign() relies on the header payload already holding the hash-cell address of the slot
        // to fill.
        final int aHashCodeCellAddress  = (int)payload();
        final long aSegmentCellAddress  = getSegmentCellAddress(aHashCodeCellAddress);

        mMemoryAccessor.putLong(aSegmentCellAddress, theSegmentDataAddress);
        mMemoryAccessor.putInt(aHashCodeCellAddress, theCachedHashCode);

        incrementSlotCount();
    }

    @Override
    protected void createTable(final int theTableCapacity) {
        // The capacity argument is not used: the table always starts at address 0 and covers the
        // whole block at the capacity fixed in the constructor.
        mTableAddress  = 0;

        setSlotCount(0);
        // Filling every byte with -1 marks every slot free, so the accessor must be set first.
        releaseAllSlots();
    }

    @Override
    protected void setSlotCount(final int theNewSize) {
        mMemoryAccessor.getHeader().putLong(0L, theNewSize);
    }

    @Override
    public void incrementSlotCount() {
        setSlotCount(getSlotsCount() + 1);
    }

    @Override
    public void decrementSlotCount() {
        setSlotCount(getSlotsCount() - 1);
    }

    @Override
    public OpenAddressingIterator iterator() {
        return new DefaultOpenAddressingIterator(this);
    }

    @Override
    public int getSlotsCount() {
        return (int)mMemoryAccessor.getHeader().getLong(0L);
    }

    @Override
    public long payload() {
        return mMemoryAccessor.getHeader().getLong(8L);
    }

    @Override
    public void setPayLoad(final long thePayLoad) {
        // With no accessor bound the payload is not stored.
        if (mMemoryAccessor != null) {
            mMemoryAccessor.getHeader().putLong(8L, thePayLoad);
        }
    }

    @Override
    public void restoreTable() {
        final long aCapacity = getTableCapacity();

        for (int aSlotNumber = 0; aSlotNumber < aCapacity; aSlotNumber++) {
            if (!isSlotUsed(aSlotNumber)) {
                continue;
            }

            final long aSlotBaseAddress = slotBase(mTableAddress, aSlotNumber);
            final long aSegmentAddress  = mMemoryAccessor.getLong(aSlotBaseAddress);

            // A negative segment address marks an entry that lookups skip. Long.MIN_VALUE and
            // PRE_MIN_LONG_VALUE restore to 0 and any other value to its negation (for example
            // -4096 becomes 4096), and each restored slot raises the count by one.
            if (aSegmentAddress < 0) {
                if (aSegmentAddress == Long.MIN_VALUE) {
                    mMemoryAccessor.putLong(aSlotBaseAddress, 0L);
                } else if (aSegmentAddress == Utilities.PRE_MIN_LONG_VALUE) {
                    mMemoryAccessor.putLong(aSlotBaseAddress, 0L);
                } else {
                    mMemoryAccessor.putLong(aSlotBaseAddress, -aSegmentAddress);
                }

                incrementSlotCount();
            }
        }
    }

    @Override
    protected boolean isSlotUsed(final int theSlot) {
        return isSlotUsed(mTableAddress, theSlot);
    }

    private boolean equal(final int theSlot,
                          final int theHashCodeCellAddress,
                          final int theHashCode,
                          final long theSegmentDataAddress) {
        // The cheap hash comparison runs first, so the comparator only sees slots whose cached
        // hash matches.
        return mMemoryAccessor.getInt(theHashCodeCellAddress) == theHashCode && mHashComparator.equal(getSegmentDataAddress0(mTableAddress, theSlot), theSegmentDataAddress);
    }

    private boolean isSlotUsed(final int theBaseAddress,
                               final int theSlot) {
        // A slot counts as used unless its 8-byte segment cell holds -1.
        return mMemoryAccessor.getLong(slotBase(theBaseAddress, theSlot)) != -1L;
    }

    private int getSegmentCellAddress0(final int theSlot) {
        return slotBase(mTableAddress, theSlot) + 0;
    }

    private int getHashCodeCellAddress0(final int theSlot) {
        return slotBase(mTableAddress, theSlot) + 8;
    }

    private long getSegmentDataAddress0(final int theBaseAddress,
                                        final int theSlot) {
        return mMemoryAccessor.getLong(slotBase(theBaseAddress, theSlot));
    }

    private void releaseAllSlots() {
        mMemoryAccessor.setMemory(mTableAddress, mMemoryAccessor.getBlockSize(), UNASSIGNED_BYTE);
    }
}
