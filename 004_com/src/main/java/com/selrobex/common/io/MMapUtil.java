package com.selrobex.common.io;

import com.selrobex.common.unsafe.UnsafeUtil;

import java.nio.ByteBuffer;

/**
 * Releases memory-mapped buffers without waiting for the garbage collector.
 */
public final class MMapUtil {

	private MMapUtil() {
		throw new AssertionError();
	}

	/**
	 * Unmaps a mapped (direct) buffer; the buffer must not be used afterwards. Buffers that are not
	 * direct, duplicates and slices are left to the garbage collector.
	 */
	public static void unmap(ByteBuffer theBuffer) {
		if (theBuffer == null || !theBuffer.isDirect() || !UnsafeUtil.UNSAFE_AVAILABLE) {
			return;
		}
		try {
			UnsafeUtil.UNSAFE.invokeCleaner(theBuffer);
		}
		catch (IllegalArgumentException e) {
			// a slice or duplicate: its memory is released with the buffer it was taken from
		}
	}
}
