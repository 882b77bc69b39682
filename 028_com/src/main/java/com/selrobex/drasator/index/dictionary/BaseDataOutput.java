package com.selrobex.drasator.index.dictionary;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.accessor.impl.byteaccessors.ByteArrayAccessor;
import com.selrobex.memory.util.Utilities;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * <p>An output writes data supplied to it to the <code>destination</code>.</p>
 *
 */
public abstract class BaseDataOutput<M extends MemoryAccessor> implements DataOutput {

	/**
	 * Writes pass through a window: the first mSkippedBytes bytes of the logical stream are
	 * dropped, then at most mWriteLimit bytes are stored. mWrittenBytes counts stored bytes
	 * against that limit and mPosition is the destination offset of the next byte.
	 */
	int mWrittenBytes;
	int mSkippedBytes;
	/**
	 * Zero until reset() runs, so writes that check the limit store nothing before then. reset()
	 * raises it to Integer.MAX_VALUE.
	 */
	int mWriteLimit;
	int mPosition;
	
	final M mBufferMemoryAccessor;
	
	/**
	 * Scratch space for one value in system byte order. It is sized for the widest types (long,
	 * double), so a value cut by the skip or the limit can be copied byte by byte.
	 */
	private byte[] mTemporary = new byte[8];

	BaseDataOutput(final M theBufferMemoryAccessor) {
		mBufferMemoryAccessor = theBufferMemoryAccessor;
	}

	/**
	 * Copies aBytesToWrite bytes from the current position of theSource to offset mPosition.
	 * read() moves the counters afterwards, so implementations must not.
	 */
	protected abstract void read0(final ByteReader theSource, final int aBytesToWrite) throws IOException;
	
	public void read(final ByteReader theSource) {
		try {
			int aLength = (int) theSource.length();

			// The whole source lies inside the skipped prefix, so only the skip count shrinks and
			// the source position is left alone. Example: 10 bytes to skip and a 4-byte source
			// leave 6 to skip.
			if (mSkippedBytes >= aLength) {
				mSkippedBytes -= aLength;
				return;
			}

			// skip over the bytes that still have to be skipped
			if (mSkippedBytes > 0) {
				// Example: 3 bytes to skip in a 10-byte source move the source 3 ahead and leave 7
				// to write.
				theSource.setPosition(theSource.getPosition() + mSkippedBytes);
				aLength -= mSkippedBytes;
				mSkippedBytes = 0;
			}

			// Remaining budget under the limit. Example: limit 10, 7 written and 5 available gives
			// 3.
			final int aBytesToWrite = Math.min(aLength, mWriteLimit - mWrittenBytes);

			// The limit is already reached; no counter changes.
			if (aBytesToWrite == 0) {
				return;
			}

			read0(theSource, aBytesToWrite);

			mPosition += aBytesToWrite;
			mWrittenBytes += aBytesToWrite;
		} catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}

	}
	
	@Override
	public void write(final int b) {
		// Writes the whole int as four bytes, not one; writeInt delegates here.
		int aLength = 4;

		if (mSkippedBytes >= aLength) {
			mSkippedBytes -= aLength;
			return;
		}

		if (mSkippedBytes > 0 || mWriteLimit - mWrittenBytes < aLength) {
			// The skip ends inside this value, or the limit cuts it. It is serialized in system byte
			// order, as BufferMemoryAccessor stores values, so the trailing bytes match what putInt
			// would store. Then only the allowed bytes are copied.
			ByteOrderUtil.writeInt(ByteArrayAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mTemporary, 0, b, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            handleTemporary(aLength);
            return;
		} else {
			putInt(b);

			//update counters
			mPosition += aLength;
			mWrittenBytes += aLength;
		}
	}

    /**
     * Copies the part of mTemporary past the skipped prefix, capped by the limit. Example: 3 bytes
     * to skip on a long copy bytes 3 to 7, five bytes, unless fewer remain under the limit.
     */
    private void handleTemporary(int theLength) {
        final int aBytesToWrite;
        theLength -= mSkippedBytes;
        aBytesToWrite = Math.min(theLength, mWriteLimit - mWrittenBytes);
        if (aBytesToWrite == 0) {
            return;
        }
        copyFromByteArray0(mTemporary, mSkippedBytes, aBytesToWrite);

        // update counters
        mSkippedBytes = 0;
        mPosition += aBytesToWrite;
        mWrittenBytes += aBytesToWrite;
    }

    protected void putInt(final int b) {
        mBufferMemoryAccessor.putInt(mPosition, b);
    }

    protected void putByte(final byte theV) {
        mBufferMemoryAccessor.putByte(mPosition, theV);
    }

    protected void putChar(final char theV) {
        mBufferMemoryAccessor.putChar(mPosition, theV);
    }

    protected void putLong(final long theV) {
        mBufferMemoryAccessor.putLong(mPosition, theV);
    }

    protected void putShort(final short theV) {
        mBufferMemoryAccessor.putShort(mPosition, theV);
    }

    protected void putFloat(final float theV) {
        mBufferMemoryAccessor.putFloat(mPosition, theV);
    }

    protected void putBoolean(final boolean theV) {
        mBufferMemoryAccessor.putBoolean(mPosition, theV);
    }

    protected  void putDouble(final double theV) {
        mBufferMemoryAccessor.putDouble(mPosition, theV);
    }

    protected void copyFromByteArray0(final byte[] theSourceArray, final int theSourceOffset, final int theLength) {
        mBufferMemoryAccessor.copyFromByteArray(theSourceArray, theSourceOffset, mPosition, theLength);
    }

    protected void copyFromLongArray0(final long[] theSourceArray, final int theSourceOffset, final int theLength) {
        mBufferMemoryAccessor.copyFromLongArray(theSourceArray, theSourceOffset, mPosition, theLength);
    }

    /**
	 * Copy the data from the source array into this output. The data is placed at offset <code>mPosition</code> in the
	 * destination output.
	 *
	 * @param theSourceArray the data source
	 * @param theOffset the offset in the long array
	 * @param theLength the number of bytes which should be placed into the output
	 */
	void copyFromLongArray(final long[] theSourceArray, final int theOffset, final int theLength) {
		int aLength = theLength;
		int aOffset = theOffset;

		if (mSkippedBytes >= aLength) {
			mSkippedBytes -= aLength;
			return;
		}

		if (mSkippedBytes > 0) {
			aOffset += mSkippedBytes;
			aLength -= mSkippedBytes;
			mSkippedBytes = 0;
		}

		final int aBytesToWrite = Math.min(aLength, mWriteLimit - mWrittenBytes);

		if (aBytesToWrite == 0) {
			return;
		}
		copyFromLongArray0(theSourceArray, aOffset, aBytesToWrite);

		mPosition += aBytesToWrite;
		mWrittenBytes += aBytesToWrite;
	}

    /**
     * Starts a new window: position 0, nothing skipped or written. Integer.MAX_VALUE keeps the
     * min() in each write from truncating.
     */
    public void reset() {
        mPosition = 0;
        mWrittenBytes = 0;
        mSkippedBytes = 0;
        mWriteLimit = Integer.MAX_VALUE;
    }

	/**
	 * Writes to the output the <code>byte</code> array argument.
	 *
	 * @param b the data.
	 */
	@Override
	public void write(final byte[] b) {
		write(b, 0, b.length);
	}

	/**
	 * Writes <code>len</code> bytes from the specified <code>byte</code> array starting at offset <code>off</code> to the output.
	 *
	 * @param b the data.
	 * @param off the start offset in the data.
	 * @param len the number of bytes to write.
	 */
	@Override
	public void write(final byte[] b, final int off, final int len) {
		int aLength = len;
		int aOffset = off;

		if (mSkippedBytes >= aLength) {
			mSkippedBytes -= aLength;
			return;
		}

		if (mSkippedBytes > 0) {
			// The skipped prefix is dropped by moving the start. Example: off 0, len 10 and 4 to
			// skip copy 6 bytes from index 4.
			aOffset += mSkippedBytes;
			aLength -= mSkippedBytes;
			mSkippedBytes = 0;
		}

		final int aBytesToWrite = Math.min(aLength, mWriteLimit - mWrittenBytes);

		if (aBytesToWrite == 0) {
			return;
		}
        copyFromByteArray0(b, aOffset, aBytesToWrite);

		mPosition += aBytesToWrite;
		mWrittenBytes += aBytesToWrite;
	}

	/**
	 * See the general contract of the <code>writeBoolean</code>
	 * method of <code>DataOutput</code>.
	 *
	 * @param v the <code>boolean</code> value to be written.
	 * @see java.io.DataInputStream#readBoolean()
	 */
	@Override
	public void writeBoolean(final boolean v) {
		// A single byte is either fully skipped or fully written, so no partial-value path is
		// needed.
		final int aLength = 1;

		if(mSkippedBytes >= aLength) {
			mSkippedBytes -= aLength;
			return;
		}

		final int aBytesToWrite = Math.min(aLength, mWriteLimit - mWrittenBytes);

		if(aBytesToWrite == 0) {
			return;
		}

        putBoolean(v);
		//update counters
		mPosition += aBytesToWrite;
		mWrittenBytes += aBytesToWrite;
	}

	/**
	 * See the general contract of the <code>writeByte</code>
	 * method of <code>DataOutput</code>.
	 *
	 * @param v a <code>byte</code> value to be written.
	 * @see java.io.DataInputStream#readByte()
	 */
	@Override
	public void writeByte(final int v) {
		int aLength = 1;
		if(mSkippedBytes >= aLength) {
			mSkippedBytes -= aLength;
			return;
		}

		final int aBytesToWrite = Math.min(aLength, mWriteLimit - mWrittenBytes);

		if(aBytesToWrite == 0) {
			return;
		}

        putByte((byte) v);
		//update counters
		mPosition += aLength;
		mWrittenBytes += aLength;
	}

	/**
	 * See the general contract of the <code>writeShort</code>
	 * method of <code>DataOutput</code>.
	 *
	 * @param v a <code>short</code> to be written.
	 * @see java.io.DataInputStream#readShort()
	 */
	@Override
	public void writeShort(final int v) {
		int aLength = 2;

		if(mSkippedBytes >= aLength) {
			mSkippedBytes -= aLength;
			return;
		}

		if (mSkippedBytes > 0) {
			ByteOrderUtil.writeShort(ByteArrayAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mTemporary, 0, (short) v, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            handleTemporary(aLength);
            return;
		}


		final int aBytesToWrite = Math.min(aLength, mWriteLimit - mWrittenBytes);

		if(aBytesToWrite == 0) {
			return;
		}

		// The limit cuts through the value, so it is serialized and only the leading bytes are
		// copied. Example: one byte left under the limit stores the first of the two bytes in
		// system order.
		if (aBytesToWrite < aLength) {
			ByteOrderUtil.writeShort(ByteArrayAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mTemporary, 0, (short) v, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            copyFromByteArray0(mTemporary, 0, aBytesToWrite);

			//update counters
			mPosition += aBytesToWrite;
			mWrittenBytes += aBytesToWrite;

			return;
		}

        putShort((short) v);
		//update counters
		mPosition += aLength;
		mWrittenBytes += aLength;
	}

	/**
	 * See the general contract of the <code>writeChar</code>
	 * method of <code>DataOutput</code>.
	 *
	 * @param v a <code>char</code> to be written.
	 * @see java.io.DataInputStream#readChar()
	 */
	@Override
	public void writeChar(final int v) {
		int aLength = 2;

		if(mSkippedBytes >= aLength) {
			mSkippedBytes -= aLength;
			return;
		}

		if (mSkippedBytes > 0) {
			ByteOrderUtil.writeChar(ByteArrayAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mTemporary, 0, (char) v, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            handleTemporary(aLength);
            return;
		}


		final int aBytesToWrite = Math.min(aLength, mWriteLimit - mWrittenBytes);

		if(aBytesToWrite == 0) {
			return;
		}

		if (aBytesToWrite < aLength) {
			ByteOrderUtil.writeChar(ByteArrayAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mTemporary, 0, (char) v, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            copyFromByteArray0(mTemporary, 0, aBytesToWrite);

			//update counters
			mPosition += aBytesToWrite;
			mWrittenBytes += aBytesToWrite;

			return;
		}

        putChar((char) v);
		//update counters
		mPosition += aLength;
		mWrittenBytes += aLength;
	}

	/**
	 * See the general contract of the <code>writeInt</code>
	 * method of <code>DataOutput</code>.
	 *
	 * @param v an <code>int</code> to be written.
	 * @see java.io.DataInputStream#readInt()
	 */
	@Override
	public void writeInt(final int v) {
		write(v);
	}

	/**
	 * See the general contract of the <code>writeLong</code>
	 * method of <code>DataOutput</code>.
	 *
	 * @param v a <code>long</code> to be written.
	 * @see java.io.DataInputStream#readLong()
	 */
	@Override
	public void writeLong(final long v) {
		int aLength = 8;

		if (mSkippedBytes >= aLength) {
			mSkippedBytes -= aLength;
			return;
		}

		if (mSkippedBytes > 0) {
			ByteOrderUtil.writeLong(ByteArrayAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mTemporary, 0, v, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            handleTemporary(aLength);
            return;
		}

		final int aBytesToWrite = Math.min(aLength, mWriteLimit - mWrittenBytes);

		if (aBytesToWrite == 0) {
			return;
		}

		if (aBytesToWrite < aLength) {
			ByteOrderUtil.writeLong(ByteArrayAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mTemporary, 0, v, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            copyFromByteArray0(mTemporary, 0, aBytesToWrite);

			//update counters
			mPosition += aBytesToWrite;
			mWrittenBytes += aBytesToWrite;

			return;
		}

        putLong(v);
		//update counters
		mPosition += aLength;
		mWrittenBytes += aLength;
	}

	/**
	 * See the general contract of the <code>writeFloat</code>
	 * method of <code>DataOutput</code>.
	 *
	 * @param v a <code>float</code> value to be written.
	 * @see java.io.DataInputStream#readFloat()
	 */
	@Override
	public void writeFloat(final float v) {
		int aLength = 4;

		if (mSkippedBytes >= aLength) {
			mSkippedBytes -= aLength;
			return;
		}

		if (mSkippedBytes > 0) {
			ByteOrderUtil.writeFloat(ByteArrayAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mTemporary, 0, v, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            handleTemporary(aLength);
            return;
		}

		final int aBytesToWrite = Math.min(aLength, mWriteLimit - mWrittenBytes);

		if (aBytesToWrite == 0) {
			return;
		}

		if (aBytesToWrite < aLength) {
			ByteOrderUtil.writeFloat(ByteArrayAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mTemporary, 0, v, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            copyFromByteArray0(mTemporary, 0, aBytesToWrite);

			//update counters
			mPosition += aBytesToWrite;
			mWrittenBytes += aBytesToWrite;

			return;
		}

        putFloat(v);

		//update counters
		mPosition += aLength;
		mWrittenBytes += aLength;
	}

	/**
	 * See the general contract of the <code>writeDouble</code>
	 * method of <code>DataOutput</code>.
	 *
	 * @param v a <code>double</code> value to be written.
	 * @see java.io.DataInputStream#readDouble()
	 */

	@Override
	public void writeDouble(final double v) {
		int aLength = 8;

		if (mSkippedBytes >= aLength) {
			mSkippedBytes -= aLength;
			return;
		}

		if (mSkippedBytes > 0) {
			ByteOrderUtil.writeDouble(ByteArrayAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mTemporary, 0, v, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            handleTemporary(aLength);
            return;
		}

		final int aBytesToWrite = Math.min(aLength, mWriteLimit - mWrittenBytes);

		if (aBytesToWrite == 0) {
			return;
		}

		if (aBytesToWrite < aLength) {
			ByteOrderUtil.writeDouble(ByteArrayAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mTemporary, 0, v, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
            copyFromByteArray0(mTemporary, 0, aBytesToWrite);

			//update counters
			mPosition += aBytesToWrite;
			mWrittenBytes += aBytesToWrite;

			return;
		}

        putDouble(v);

		//update counters
		mPosition += aLength;
		mWrittenBytes += aLength;
	}

	/**
	 * @param s the string.
	 * @see java.io.DataOutputStream
	 */
	@Override
	public void writeBytes(final String s) {
		// String.getBytes() uses the platform default charset, so non-ASCII text encodes
		// differently across platforms.
		write(s.getBytes());
	}

	/**
	 * @param s the string.
	 * @see java.io.DataOutputStream
	 */
	@Override
	public void writeChars(final String s) {
		//  blow up!
		throw new UnsupportedOperationException();
	}

	/**
	 * @param s the string.
	 * @see java.io.DataOutputStream
	 */
	@Override
	public void writeUTF(final String s) {
		// Stores bare UTF-8 bytes with no length prefix, unlike DataOutputStream.writeUTF. A
		// reader has to learn the length some other way.
		write(s.getBytes(StandardCharsets.UTF_8));
	}
}
