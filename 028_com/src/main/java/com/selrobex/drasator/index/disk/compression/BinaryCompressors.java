/*
 * Builds delta compressors and byte-array key codecs for BinaryCount values. The IndexOrder picks,
 * through BinaryTransformers, which stored coordinate is read as X and which as Y. Sorted encodes
 * each element against the one before it, choosing a header byte by whether X, Y and the context
 * changed. decompressFrom reads that header to rebuild the element from the previous one, so the
 * two methods must stay in step byte for byte. Unsorted ignores the previous element and uses the
 * base class's standalone encoding. BinaryAggIO packs X, Y and context into a key and reads them
 * back in the same layout.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.disk.rocks.AggregateRocksIO;
import com.selrobex.drasator.index.disk.rocks.Encoder;
import com.selrobex.drasator.index.disk.rocks.RocksIO;

import java.io.IOException;

public class BinaryCompressors {

	/**
	 * The transformer is chosen by the order, so for reverted orders the compressor sees X and Y
	 * already swapped.
	 */
	public static SortedDataCompressor<BinaryCount> sorted(final IndexOrder theOrder) {
		BinaryTransformer aTransformer = BinaryTransformers.getTransformer(theOrder);

		return sorted(aTransformer);
	}

	public static UnsortedDataCompressor<BinaryCount> unsorted(final IndexOrder theOrder) {
		BinaryTransformer aTransformer = BinaryTransformers.getTransformer(theOrder);

		return unsorted(aTransformer);
	}

	public static UnsortedDataCompressor<BinaryCount> unsorted(final BinaryTransformer theTransformer) {
		return new Unsorted(theTransformer);
	}

	public static SortedDataCompressor<BinaryCount> sorted(final BinaryTransformer theTransformer) {
		return new Sorted(theTransformer);
	}

	public static RocksIO<BinaryCount> io(IndexOrder theOrder) {
		return new BinaryAggIO(theOrder, BinaryTransformers.getTransformer(theOrder));
	}

	public static Encoder<BinaryCount> encoder(IndexOrder theOrder) {
		throw new UnsupportedOperationException("IMPLEMENT");
	}

	/**
	 * Delta encoder that writes each element as a header byte followed by variable-length longs.
	 * The header tells which of X, Y or only Z and context changed, and whether the context is
	 * absent, equal to the previous one, or new.
	 */
	private static class Sorted extends BinaryCompressor implements SortedDataCompressor<BinaryCount> {
		private static final byte DIFFZ_DIFFCONTEXT = (byte) 0x87;
		private static final byte DIFFZ_NOCONTEXT = (byte) 0x86;
		private static final byte DIFFY_SAMECONTEXT = (byte) 0x85;
		private static final byte DIFFY_DIFFCONTEXT = (byte) 0x84;
		private static final byte DIFFY_NOCONTEXT = (byte) 0x83;
		private static final byte DIFFX_SAMECONTEXT = (byte) 0x82;
		private static final byte DIFFX_DIFFCONTEXT = (byte) 0x81;
		private static final byte DIFFX_NOCONTEXT = (byte) 0x80;
		/**
		 * Largest Y difference that compressTo folds into the header byte, used only when the
		 * current element has no context.
		 */
		private static final int BYTE_COMPRESSED = 248;

		/**
		 * Small differences between two Y values are stored in the header byte itself, shifted by this amount so
		 * that they do not collide with the header constants above.
		 */
		private static final int COMPRESS_OPER = 0x79;

		public Sorted(BinaryTransformer theTransformer) {
			super(theTransformer);
		}

		@Override
		public int compressedMinSize() {
			return 2;
		}

		/**
		 * Shifts a small Y difference down by COMPRESS_OPER and keeps the low byte; for example, a
		 * difference of 5 becomes 5 - 121 = -116, and decompress adds 121 back to give 5.
		 */
		private final byte compress(final int theNumber) {
			int loc = theNumber - COMPRESS_OPER;

			return (byte) loc;
		}

		private final int decompress(final byte theNumber) {
			return theNumber + COMPRESS_OPER;
		}

		@Override
		protected void compressTo(final ByteWriter theWriter, final BinaryCount thePrevious, final BinaryCount theCurrent) throws IOException {

			// Branches from the most shared prefix to the least: same X and Y writes only Z and
			// context, same X writes a Y delta, otherwise an X delta plus full Y and Z.
			if (x(theCurrent) == x(thePrevious)) {
				if (y(theCurrent) == y(thePrevious)) {
					if (thePrevious.hasContext()) {
						if (theCurrent.hasContext()) {
							if (thePrevious.getContext() == theCurrent.getContext()) {
								// same context, no need to write anything
								return;
							}
							else {
								// diff context
								theWriter.writeByte(DIFFZ_DIFFCONTEXT);
								theWriter.writeVLong(z(theCurrent));
								theWriter.writeVLong(theCurrent.getContext());
							}
						}
						else {
							theWriter.writeByte(DIFFZ_NOCONTEXT);
							theWriter.writeVLong(z(theCurrent));
						}
					}
					else {
						// Neither element has a context and X and Y match, so nothing is written
						// for this element either.
						if (!theCurrent.hasContext()) {
							return;
						}
						else {
							theWriter.writeByte(DIFFZ_DIFFCONTEXT);
							theWriter.writeVLong(z(theCurrent));
							theWriter.writeVLong(theCurrent.getContext());
						}
					}
				}
				else {
					// Differences are taken from the previous element, so decompressFrom adds them
					// back to y(thePrevious).
					long diff = y(theCurrent) - y(thePrevious);
					if (theCurrent.hasContext()) {
						// The same-context form omits the context, and decompressFrom copies it
						// from the previous element.
						if (thePrevious.hasContext() && thePrevious.getContext() == theCurrent.getContext()) {
							theWriter.writeByte(DIFFY_SAMECONTEXT);
							theWriter.writeVLong(diff);
							theWriter.writeVLong(z(theCurrent));
						}
						else {
							theWriter.writeByte(DIFFY_DIFFCONTEXT);
							theWriter.writeVLong(diff);
							theWriter.writeVLong(z(theCurrent));
							theWriter.writeVLong(theCurrent.getContext());
						}
					}
					else {
						// Without a context, a difference up to BYTE_COMPRESSED travels inside the
						// header byte through compress, so no separate header or delta vlong is
						// written.
						if (diff <= BYTE_COMPRESSED) {
							theWriter.writeByte(compress((int) diff));
							theWriter.writeVLong(z(theCurrent));
						}
						else {
							theWriter.writeByte(DIFFY_NOCONTEXT);
							theWriter.writeVLong(diff);
							theWriter.writeVLong(z(theCurrent));
						}
					}
				}
			}
			else {
				// A new X is followed by the full Y and Z, not by differences.
				long diff = x(theCurrent) - x(thePrevious);
				if (theCurrent.hasContext()) {
					if (thePrevious.hasContext() && thePrevious.getContext() == theCurrent.getContext()) {
						theWriter.writeByte(DIFFX_SAMECONTEXT);
						theWriter.writeVLong(diff);
						theWriter.writeVLong(y(theCurrent));
						theWriter.writeVLong(z(theCurrent));
					}
					else {
						theWriter.writeByte(DIFFX_DIFFCONTEXT);
						theWriter.writeVLong(diff);
						theWriter.writeVLong(y(theCurrent));
						theWriter.writeVLong(z(theCurrent));
						theWriter.writeVLong(theCurrent.getContext());
					}
				}
				else {
					theWriter.writeByte(DIFFX_NOCONTEXT);
					theWriter.writeVLong(diff);
					theWriter.writeVLong(y(theCurrent));
					theWriter.writeVLong(z(theCurrent));
				}
			}
		}

		@Override
		protected BinaryCount decompressFrom(final ByteReader theReader, final BinaryCount thePrevious) throws IOException {
			// The header alone decides how many vlongs follow, so they are read in the order
			// compressTo wrote them: delta, then Z or full Y and Z, then context.
			byte aHeader = theReader.readByte();

			switch (aHeader) {

				case DIFFZ_DIFFCONTEXT: {
					// X and Y are copied from the previous element, and the two vlongs are Z and
					// then the new context.
					return quad(x(thePrevious), y(thePrevious), theReader.readVLong(), theReader.readVLong());
				}
				case DIFFZ_NOCONTEXT: {
					return quad(x(thePrevious), y(thePrevious), theReader.readVLong());
				}
				case DIFFY_SAMECONTEXT: {
					return quad(x(thePrevious), y(thePrevious) + theReader.readVLong(), theReader.readVLong(), thePrevious.getContext());
				}
				case DIFFY_DIFFCONTEXT: {
					return quad(x(thePrevious), y(thePrevious) + theReader.readVLong(), theReader.readVLong(), theReader.readVLong());
				}
				case DIFFY_NOCONTEXT: {
					return quad(x(thePrevious), y(thePrevious) + theReader.readVLong(), theReader.readVLong());
				}
				case DIFFX_SAMECONTEXT: {
					return quad(x(thePrevious) + theReader.readVLong(), theReader.readVLong(), theReader.readVLong(), thePrevious.getContext());
				}
				case DIFFX_DIFFCONTEXT: {
					return quad(x(thePrevious) + theReader.readVLong(), theReader.readVLong(), theReader.readVLong(), theReader.readVLong());
				}
				case DIFFX_NOCONTEXT: {
					return quad(x(thePrevious) + theReader.readVLong(), theReader.readVLong(), theReader.readVLong());
				}
				default: {
					// the header byte holds a small Y difference
					return quad(x(thePrevious), y(thePrevious) + decompress(aHeader), theReader.readVLong());
				}
			}
		}

	}

	/**
	 * Each element is written on its own through the base class's single-argument compressTo and
	 * decompressFrom, so no element depends on the one before it.
	 */
	private static class Unsorted extends BinaryCompressor implements UnsortedDataCompressor<BinaryCount> {

		protected Unsorted(final BinaryTransformer theTransformer) {
			super(theTransformer);
		}

		@Override
		protected void compressTo(final ByteWriter theWriter, final BinaryCount thePrevious, final BinaryCount theCurrent) throws IOException {
			compressTo(theWriter, theCurrent);
		}

		@Override
		protected BinaryCount decompressFrom(final ByteReader theReader, final BinaryCount thePrevious) throws IOException {
			return decompressFrom(theReader);
		}
	}

	/**
	 * The key holds three unsigned 8-byte longs, X, Y and context, with the context first or last
	 * as IndexOrder.isContextFirst says; read decodes the same layout that writeKey produces.
	 */
	private static class BinaryAggIO implements AggregateRocksIO<BinaryCount> {

		private final IndexOrder mIndexOrder;

		private final BinaryTransformer mTransformer;

		public BinaryAggIO(final IndexOrder theIndexOrder, BinaryTransformer theTransformer) {
			mIndexOrder = theIndexOrder;
			mTransformer = theTransformer;
		}

		@Override
		public int keySize(BinaryCount element) throws IOException {
			return 24;
		}

		@Override
		public int writeKey(BinaryCount element, byte[] key, int offset) throws IOException {
			// Taken through the transformer, so a reverted order keys on the swapped pair, and
			// read undoes the swap through create.
			final long x = mTransformer.getX(element);
			final long y = mTransformer.getY(element);
			// A missing context is stored as -1L, and read passes that value back to create as the
			// context.
			final long ctx = element.hasContext() ? element.getContext() : -1L;

			if (mIndexOrder.isContextFirst()) {
				Serializers.UNSIGNED_LONG.serialize(ctx, key, offset);
				offset += 8;
			}

			Serializers.UNSIGNED_LONG.serialize(x, key, offset);
			offset += 8;
			Serializers.UNSIGNED_LONG.serialize(y, key, offset);
			offset += 8;

			if (!mIndexOrder.isContextFirst()) {
				Serializers.UNSIGNED_LONG.serialize(ctx, key, offset);
				offset += 8;
			}

			// Returns the offset just past the last byte written; starting at offset 0, all four
			// fields end at 32.
			return offset;
		}

		@Override
		public BinaryCount read(byte[] elementKey, int keyOffset, int keyLen, long count, final BinaryCount oldElement) throws IOException {

			long ctx = -1L;

			if (mIndexOrder.isContextFirst()) {
				ctx = Serializers.UNSIGNED_LONG.deserialize(elementKey, keyOffset);
				keyOffset += 8;
			}

			final long x = Serializers.UNSIGNED_LONG.deserialize(elementKey, keyOffset);
			keyOffset += 8;
			final long y = Serializers.UNSIGNED_LONG.deserialize(elementKey, keyOffset);
			keyOffset += 8;

			if (!mIndexOrder.isContextFirst()) {
				ctx = Serializers.UNSIGNED_LONG.deserialize(elementKey, keyOffset);
			}

			// The key's count comes from the count argument rather than from the key bytes.
			return mTransformer.create(x, y, count, ctx);
		}
	}
}
