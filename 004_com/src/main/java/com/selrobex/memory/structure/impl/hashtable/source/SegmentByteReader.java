/*
 * Presents one segment record as 16 bytes: the hash code at offset 0, the partition hash code at 4
 * and the records count at 8.
 */
package com.selrobex.memory.structure.impl.hashtable.source;

import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

public final class SegmentByteReader extends BaseBufferedByteReader {

	/**
	 * 4 + 4 + 8 = 16 bytes.
	 */
	public static final int SEGMENT_BYTES_COUNT = Integer.BYTES * 2 + Long.BYTES;


	public SegmentByteReader(boolean theUseBigEndian) {
		super(theUseBigEndian, SEGMENT_BYTES_COUNT);
	}

	public void setSegment(int theHashCode, int thePartitionHashCode,
			long theRecordsCount) {
		// As with slots, the read position is not reset here.
		int aPosition = 0;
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
