/*
 * Converts between a BinaryCount and the X and Y a compressor orders by, with or without a
 * context.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.drasator.index.BinaryCount;

public interface BinaryTransformer {

	public long getX(BinaryCount theCount);

	public long getY(BinaryCount theCount);

	public BinaryCount create(final long x, final long y, final long count);

	public BinaryCount create(final long x, final long y, final long count, final long context);
}
