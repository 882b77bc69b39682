/*
 * Presents one hash table slot as bytes: setSlot packs the data address at offset 0, the hash code
 * at 8, the partition hash code at 12 and the records count at 16. The buffer must therefore hold
 * at least 24 bytes.
 */
package com.selrobex.memory.structure.impl.hashtable.source;

import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

public final class HashTableSlotByteReader extends BaseBufferedByteReader {

	public HashTableSlotByteReader(boolean theUseBigEndian, int theSlotBytesCount) {
		super(theUseBigEndian, theSlotBytesCount);
	}

	public void setSlot(long theSegmentDataAddress, int theHashCode,
			int thePartitionHashCode, long theRecordsCount) {
		// setSlot does not reset the read position, so the caller must call setPosition(0) before
		// reading again.
		int aPosition = 0;
		ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mSegmentBuffer,
				aPosition, theSegmentDataAddress, mUseBigEndian);
		aPosition += Long.BYTES;
		ByteOrderUtil.writeInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mSegmentBuffer,
				aPosition, theHashCode, mUseBigEndian);
		aPosition += Integer.BYTES;
		ByteOrderUtil.writeInt(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mSegmentBuffer,
				aPosition, thePartitionHashCode, mUseBigEndian);
		aPosition += Integer.BYTES;
		ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mSegmentBuffer,
				aPosition, theRecordsCount, mUseBigEndian);
	}
}
