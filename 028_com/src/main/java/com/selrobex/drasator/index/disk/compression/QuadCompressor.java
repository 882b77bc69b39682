/*
 * Binds the coordinate accessors and factories that AbstractTransformerCompressor needs for Quad
 * to a QuadTransformer. The shared encoding logic then works on the transformer's X, Y and Z, and
 * any reordering of coordinates lives in the transformer.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.drasator.index.Quad;

abstract class QuadCompressor extends AbstractTransformerCompressor<Quad> {

	/**
	 * Set at construction, and every accessor and factory below goes through it, so data
	 * compressed with one transformer must be decompressed with the same one to come back
	 * unchanged.
	 */
	private final QuadTransformer mTransformer;

	protected QuadCompressor(final QuadTransformer theTransformer) {
		mTransformer = theTransformer;
	}

	/**
	 * @see com.selrobex.drasator.index.disk.compression.AbstractTransformerCompressor#x(Object)
	 */
	@Override
	protected long x(final Quad theQuad) {
		return mTransformer.getX(theQuad);
	}

	/**
	 * @see com.selrobex.drasator.index.disk.compression.AbstractTransformerCompressor#y(Object)
	 */
	@Override
	protected long y(final Quad theQuad) {
		return mTransformer.getY(theQuad);
	}

	/**
	 * @see com.selrobex.drasator.index.disk.compression.AbstractTransformerCompressor#z(Object)
	 */
	@Override
	protected long z(final Quad theQuad) {
		return mTransformer.getZ(theQuad);
	}

	/**
	 * @see com.selrobex.drasator.index.disk.compression.AbstractTransformerCompressor#quad(long, long, long)
	 */
	@Override
	protected Quad quad(final long theX, final long theY, final long theZ) {
		return mTransformer.create(theX, theY, theZ);
	}

	/**
	 * @see com.selrobex.drasator.index.disk.compression.AbstractTransformerCompressor#quad(long, long, long, long)
	 */
	@Override
	protected Quad quad(final long theX, final long theY, final long theZ, final long theContext) {
		return mTransformer.create(theX, theY, theZ, theContext);
	}

	/**
	 * @see com.selrobex.drasator.index.disk.compression.AbstractTransformerCompressor#array(int)
	 */
	@Override
	protected Quad[] array(final int theSize) {
		return new Quad[theSize];
	}
}
