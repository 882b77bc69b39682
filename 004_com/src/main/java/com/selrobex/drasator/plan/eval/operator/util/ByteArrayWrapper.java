package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.memory.HashableObjectSerializer;
import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.google.common.hash.Funnel;
import com.google.common.hash.PrimitiveSink;

import java.util.Arrays;

/**
 * Class which wraps a byte array and is hashable and compared by content.
 */
public final class ByteArrayWrapper {
	/**
	 * Not copied. If the array changes after wrapping, equals and hashCode change too, and a
	 * wrapper already used as a hash key becomes unreachable.
	 */
	private final byte[] mData;

	/**
	 * @param theData the bytes to wrap
	 */
	public ByteArrayWrapper(final byte[] theData) {
		mData = theData;
	}


	/**
	 * @param theData the bytes to wrap
	 * @return the {@link ByteArrayWrapper}
	 */
	public static ByteArrayWrapper of(final byte[] theData) {
		return new ByteArrayWrapper(theData);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof ByteArrayWrapper && Arrays.equals(mData, ((ByteArrayWrapper) other).mData);
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(mData);
	}

	/**
	 * @return the internal data representation of this wrapped object
	 */
	public byte[] data() {
		// Returns the internal array itself. Callers must not modify it.
		return mData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return Arrays.toString(mData);
	}

	/**
	 * Fixed-size layout: read always takes exactly theLength bytes, and write writes the whole
	 * array. Every wrapped array must therefore be exactly theLength bytes. For example, with
	 * length 16, each entry takes 16 bytes.
	 */
	public static HashableObjectSerializer<ByteArrayWrapper> serializer(final int theLength) {
		return new HashableObjectSerializer<ByteArrayWrapper>() {
			public Funnel<ByteArrayWrapper> hashFunnel() {
				return new Funnel<ByteArrayWrapper>() {
					public void funnel(final ByteArrayWrapper theFrom, final PrimitiveSink theTo) {
						theTo.putBytes(theFrom.data());
					}
				};
			}

			public long size() {
				return theLength;
			}

			public ByteArrayWrapper read(final LongByteBuffer theBuf) {
				byte[] aBytes = new byte[theLength];
				theBuf.readBytes(aBytes);
				return ByteArrayWrapper.of(aBytes);
			}

			public void write(final ByteArrayWrapper theObj, final LongByteBuffer theBuf) {
				theBuf.writeBytes(theObj.data());
			}
		};
	}
}
