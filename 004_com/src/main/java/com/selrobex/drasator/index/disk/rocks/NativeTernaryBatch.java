/*
 * Writes one Quad at a time into a fixed 32-byte off-heap block and reads the same block back as a
 * Quad. The block is allocated once in the constructor and reused by every writeQuad, and each
 * write overwrites the previous contents. A quad with no context is stored with -1 in the fourth
 * slot, and readQuad takes that -1 to mean a three-part quad. close frees the block, so writeQuad
 * and readQuad must only be called before it.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.google.common.annotations.VisibleForTesting;

import sun.misc.Unsafe;

public class NativeTernaryBatch implements AutoCloseable {

	private static final Unsafe unsafe = UnsafeUtil.UNSAFE;

	/**
	 * This class is setup like:
	 * [X, Y , Z, Context] where
	 * X, Y, Z are longs, and context is either a long or a -1 => [long], [long], [long], [long | -1];
	 *
	 */

	// Allocate it once, and reuse
	private long serializedLocation;

	private long currentOffset = 0L;

	public NativeTernaryBatch() {
		//32 bytes
		serializedLocation = unsafe.allocateMemory(32L);
	}

	public void writeQuad(final Quad theQuad) {
		long offset = serializedLocation;

		unsafe.putLong(offset, theQuad.getX());
		offset += Long.BYTES;

		unsafe.putLong(offset, theQuad.getY());
		offset += Long.BYTES;

		unsafe.putLong(offset, theQuad.getZ());
		offset += Long.BYTES;

		long ctx = theQuad.hasContext() ? theQuad.getContext() : -1L;

		unsafe.putLong(offset, ctx);
	}

	@VisibleForTesting
	public Quad readQuad() {
		long offset = serializedLocation;

		long x = unsafe.getLong(offset);
		offset += Long.BYTES;

		long y = unsafe.getLong(offset);
		offset += Long.BYTES;

		long z = unsafe.getLong(offset);
		offset += Long.BYTES;

		long ctx = unsafe.getLong(offset);

		if (ctx == -1L) {
			return Quads.create(x, y, z);
		}
		else {
			return Quads.create(x, y, z, ctx);
		}
	}

	@Override
	public void close() {
		unsafe.freeMemory(serializedLocation);
	}

	public static void main(String... args) throws Exception {
		Quad q = Quads.create(1L, 2L, 3L, -1L);

		try (NativeTernaryBatch writer = new NativeTernaryBatch()) {
			writer.writeQuad(q);

			Quad newQ = writer.readQuad();
			System.out.println(newQ);
		}
	}
}
