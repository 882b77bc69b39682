/*
 * Keeps a set of distinct long keys in one memory block, one 8-byte slot per key, using open
 * addressing. A key is masked to its home slot. nextProbe then walks slot by slot until it finds a
 * match, reaches an unused slot, or comes back to the start. Unused slots hold the value of
 * UNASSIGNED_BYTE. The memory header keeps the slot count as a long at offset 0 and a payload long
 * at offset 8.
 */
package com.selrobex.memory.structure.impl.hashtable.openaddressing;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.structure.openaddressing.LongOpenAddressingTable;
import com.selrobex.memory.structure.openaddressing.OpenAddressingConstants;
import com.selrobex.memory.structure.openaddressing.OpenAddressingIterator;
import com.selrobex.memory.util.Utilities;

public class LongOpenAddressingTableImpl extends
		BaseOpenAddressingTable<MemoryBlock> implements
		LongOpenAddressingTable<MemoryBlock> {

	/**
	 * iterator() resets and hands out this same instance each time, so starting a new iteration
	 * ends any earlier one.
	 */
	private final OpenAddressingIterator mOpenAddressingIterator = new DefaultOpenAddressingIterator(
			this);
	static final byte UNASSIGNED_BYTE = (byte) OpenAddressingConstants.OA_LONG_UNASSIGNED_VALUE;

	public LongOpenAddressingTableImpl(int theActualBlockSize) {
		// Slot capacity is the block size divided by 8, rounded down, so a 100-byte block gives 12
		// slots and leaves 4 bytes unused.
		super(Long.BYTES, theActualBlockSize / Long.BYTES);
	}

	@Override
	public boolean putIfAbsent(long theLongValue) {
		checkTableInitiated();
		int aSlot = Utilities.maskLongPowerOfTwoAsInt(theLongValue, mask());
		int aSlotAddress = slotBase(mTableAddress, aSlot);
		// start slot, reaching it again means the whole table was probed
		int aStartSlot = aSlot;

		// The loop ends at an empty slot or a match, and throws once every slot was probed, so
		// inserting needs at least one free slot.
		while (isSlotUsed(aSlot)) {
			if (equal(aSlotAddress, theLongValue)) {
				return false;
			} else {
				aSlot = nextProbe(aSlot);
				if (aSlot == aStartSlot) {
					throw new IllegalStateException("table is full");
				}
				aSlotAddress = slotBase(mTableAddress, aSlot);
			}
		}

		// aSlotAddress is now the first unused slot on the probe path, which is where contains and
		// lookUp will stop looking for this key.
		incrementSlotCount();
		mMemoryAccessor.putLong(aSlotAddress, theLongValue);
		return true;
	}

	@Override
	public boolean contains(long theLongValue) {
		checkTableInitiated();
		int aSlot = Utilities.maskLongPowerOfTwoAsInt(theLongValue, mask());
		// start slot, reaching it again means the whole table was probed
		long aWrappedAround = aSlot;
		int aSlotAddress = slotBase(mTableAddress, aSlot);

		// The search stops at the first unused slot, because putIfAbsent never places a key beyond
		// an unused slot on its probe path.
		while (isSlotUsed(aSlot)) {
			if (equal(aSlotAddress, theLongValue)) {
				return true;
			}
			aSlot = nextProbe(aSlot);
			if (aSlot == aWrappedAround) {
				break;
			}
			aSlotAddress = slotBase(mTableAddress, aSlot);
		}

		return false;
	}

	@Override
	protected void createTable(int theTableCapacity) {
		// The capacity argument is not used: the table is reset to address 0 with a count of 0,
		// and the whole block is filled with the unassigned marker.
		mTableAddress = 0;
		setSlotCount(0);
		releaseAllSlots();
	}

	@Override
	public long lookUp(long theLongValue) {
		checkTableInitiated();

		int aSlot = Utilities.maskLongPowerOfTwoAsInt(theLongValue, mask());

		// start slot, reaching it again means the whole table was probed
		int aVisited1 = aSlot;

		// lookUp returns the slot's memory address when it finds the key, or -1 when it does not.
		// An unused home slot answers at once, before any probing.
		if (!isSlotUsed(aSlot)) {
			return -1;
		}

		int aSlotAddress = slotBase(mTableAddress, aSlot);

		while (true) {
			if (equal(aSlotAddress, theLongValue)) {
				return aSlotAddress;
			} else {
				if ((aSlot = nextProbe(aSlot)) == aVisited1) {
					return -1;
				} else {
					if (!isSlotUsed(aSlot)) {
						return -1;
					}
					aSlotAddress = slotBase(mTableAddress, aSlot);
				}
			}
		}
	}

	@Override
	protected void setSlotCount(int theNewSize) {
		// The count is kept in the header rather than in a field, so it lives with the memory
		// block itself.
		mMemoryAccessor.getHeader().putLong(0L,
				theNewSize);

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
		mOpenAddressingIterator.reset();
		return mOpenAddressingIterator;
	}

	@Override
	public int getSlotsCount() {
		return (int) mMemoryAccessor.getHeader().getLong(
				0L);
	}

	@Override
	public long payload() {
		return mMemoryAccessor.getHeader().getLong(8L);
	}

	@Override
	public void setPayLoad(long thePayLoad) {
		// Writing is skipped when there is no accessor, but payload() reads without this check.
		if (mMemoryAccessor != null) {
			mMemoryAccessor.getHeader().putLong(8L,
					thePayLoad);
		}
	}

	@Override
	protected boolean isSlotUsed(int theSlot) {
		return isSlotUsed(mTableAddress, theSlot);
	}

	private boolean equal(int theSlotAddress, long theLongValue) {
		return mMemoryAccessor.getLong(theSlotAddress) == theLongValue;
	}

	private boolean isSlotUsed(int theBaseAddress, int theSlot) {
		// A slot counts as used when its stored long differs from UNASSIGNED_BYTE widened to a
		// long.
		return mMemoryAccessor.getLong(slotBase(theBaseAddress, theSlot)) != UNASSIGNED_BYTE;
	}

	private void releaseAllSlots() {
		mMemoryAccessor.setMemory(mTableAddress, mMemoryAccessor.getBlockSize(),
				UNASSIGNED_BYTE);
	}

}
