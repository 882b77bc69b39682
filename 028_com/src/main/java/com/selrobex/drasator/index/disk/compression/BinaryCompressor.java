/*
 * Maps a BinaryCount onto the three coordinates: x and y come from the transformer and z is the
 * count. Decoding passes all three, plus any context, back to the transformer's create, while the
 * relative encodings are left to subclasses.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.drasator.index.BinaryCount;

/**
 * <p>
 * Provides compression methods for tuples based on 2 dimensions plus a count.
 * </p>
 * 
 */
abstract class BinaryCompressor extends AbstractTransformerCompressor<BinaryCount> {

	private final BinaryTransformer mTransformer;

	protected BinaryCompressor(BinaryTransformer theTransformer) {
		mTransformer = theTransformer;
	}

	@Override
	protected long x(BinaryCount theBinaryCount) {
		return mTransformer.getX(theBinaryCount);
	}

	@Override
	protected long y(BinaryCount theBinaryCount) {
		return mTransformer.getY(theBinaryCount);
	}

	@Override
	protected long z(BinaryCount theBinaryCount) {
		return theBinaryCount.getCount();
	}

	@Override
	protected BinaryCount quad(long x, long y, long z) {
		return mTransformer.create(x, y, z);
	}

	@Override
	protected BinaryCount quad(long x, long y, long z, long theContext) {
		return mTransformer.create(x, y, z, theContext);
	}

	@Override
	protected BinaryCount[] array(int theSize) {
		return new BinaryCount[theSize];
	}
}
