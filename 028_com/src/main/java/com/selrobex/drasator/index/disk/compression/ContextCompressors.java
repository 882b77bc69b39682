/*
 * Serializes ContextCount values. ContextIO turns one into an 8-byte unsigned context key and
 * reads it back with a supplied count. The sorted and unsorted compressors share
 * ContextCountCompressor's per-element format: a tag byte, the count, and the context when
 * present. Both variants ignore the previous element, so they produce the same bytes for the same
 * input.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.primitives.Serializers;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ContextCounts;
import com.selrobex.drasator.index.MutableContextCount;
import com.selrobex.drasator.index.disk.rocks.AggregateRocksIO;
import com.selrobex.drasator.index.disk.rocks.Encoder;

import java.io.IOException;

/**
 * Implements compressors for {@link ContextCount}s.
 */
public class ContextCompressors {

	public static UnsortedDataCompressor<ContextCount> unsorted() {
		return new UnsortedCindexCompressor();
	}

	public static SortedDataCompressor<ContextCount> sorted() {
		return new SortedCindexCompressor();
	}

	public static AggregateRocksIO<ContextCount> io() {
		return ContextIO.INSTANCE;
	}

	public static Encoder<ContextCount> encoder() {
		throw new UnsupportedOperationException("IMPLEMENT");
	}

	private static class ContextIO implements AggregateRocksIO<ContextCount> {

		/**
		 * ContextIO holds no state, so one shared instance serves every caller.
		 */
		static final ContextIO INSTANCE = new ContextIO();

		@Override
		public int keySize(ContextCount element) throws IOException {
			return 8;
		}

		@Override
		public int writeKey(ContextCount element, byte[] key, int offset) throws IOException {

			// Only the context goes into the key; the count is not stored in it and comes back as
			// read's count argument.
			Serializers.UNSIGNED_LONG.serialize(element.getContext(), key, offset);

			return offset + 8;
		}

		@Override
		public ContextCount read(byte[] elementKey, int keyOffset, int keyLen, long count, final ContextCount oldElement) throws IOException {
			final long ctx = Serializers.UNSIGNED_LONG.deserialize(elementKey, keyOffset);
			
			// reuse the old element when it can be mutated
			if (oldElement instanceof MutableContextCount) {
				((MutableContextCount) oldElement).setContext(ctx);
				((MutableContextCount) oldElement).setCount(count);

				return oldElement;
			}

			return ContextCounts.mutable(count, ctx);
		}
	}

	private static abstract class ContextCountCompressor extends AbstractDataCompressor<ContextCount> {

		/**
		 * Tag bytes that tell decompressFrom whether a context vlong follows the count.
		 */
		private static final byte HAS_CONTEXT = (byte) 0x06;

		private static final byte NO_CONTEXT = (byte) 0x07;

		@Override
		protected ContextCount[] array(int theSize) {
			return new ContextCount[theSize];
		}

		@Override
		protected void compressTo(ByteWriter theWriter, ContextCount theCurrent) throws IOException {
			theWriter.writeByte(theCurrent.hasContext() ? HAS_CONTEXT : NO_CONTEXT);
			theWriter.writeVLong(theCurrent.getCount());
			if (theCurrent.hasContext()) {
				theWriter.writeVLong(theCurrent.getContext());
			}
		}

		@Override
		protected ContextCount decompressFrom(ByteReader theReader) throws IOException {
			byte aHasContext = theReader.readByte();
			if (aHasContext == HAS_CONTEXT) {
				// Values are read in write order: the count first, then the context.
				return ContextCounts.create(theReader.readVLong(), theReader.readVLong());
			}
			else {
				// Any tag other than HAS_CONTEXT is read as having no context, which is stored as
				// -1L.
				return ContextCounts.create(theReader.readVLong(), -1L);
			}
		}

		@Override
		public int uncompressedSize() {
			return 24;
		}

		@Override
		public int compressedMinSize() {
			return 2;
		}

		@Override
		public int compressedMaxSize() {
			return uncompressedSize();
		}
	}

	private static class UnsortedCindexCompressor extends ContextCountCompressor implements UnsortedDataCompressor<ContextCount> {

		private UnsortedCindexCompressor() {
			super();
		}

		@Override
		protected void compressTo(ByteWriter theWriter, ContextCount thePrevious, ContextCount theCurrent) throws IOException {
			compressTo(theWriter, theCurrent);
		}

		@Override
		protected ContextCount decompressFrom(ByteReader theReader, ContextCount thePrevious) throws IOException {
			return decompressFrom(theReader);
		}
	}

	private static class SortedCindexCompressor extends ContextCountCompressor implements SortedDataCompressor<ContextCount> {

		private SortedCindexCompressor() {
			super();
		}

		@Override
		protected void compressTo(ByteWriter theWriter, ContextCount thePrevious, ContextCount theCurrent) throws IOException {
			compressTo(theWriter, theCurrent);
		}

		@Override
		protected ContextCount decompressFrom(ByteReader theReader, ContextCount thePrevious) throws IOException {
			return decompressFrom(theReader);
		}
	}
}
