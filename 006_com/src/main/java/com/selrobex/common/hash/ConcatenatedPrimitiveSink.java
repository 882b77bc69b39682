/*
 * Fans each value out to several sinks, so one sequence of puts feeds each of them. Every method
 * forwards the same call to each sink in array order and returns this sink, not theirs, for
 * chaining; with no sinks the calls do nothing. If a sink throws, the sinks after it miss that
 * value.
 */
package com.selrobex.common.hash;

import com.google.common.hash.PrimitiveSink;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * A sink that puts every value into each of the given sinks, in order.
 */
public class ConcatenatedPrimitiveSink implements PrimitiveSink {

	private final PrimitiveSink[] mSinks;

	public ConcatenatedPrimitiveSink(final PrimitiveSink... theSinks) {
		// Copies the array, so later changes to the caller's array do not alter the targets; the
		// sinks themselves are shared.
		mSinks = theSinks.clone();
	}

	@Override
	public PrimitiveSink putByte(final byte theByte) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putByte(theByte);
		}
		return this;
	}

	@Override
	public PrimitiveSink putBytes(final byte[] theBytes) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putBytes(theBytes);
		}
		return this;
	}

	@Override
	public PrimitiveSink putBytes(final byte[] theBytes, final int theOffset, final int theLength) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putBytes(theBytes, theOffset, theLength);
		}
		return this;
	}

	@Override
	public PrimitiveSink putBytes(final ByteBuffer theBytes) {
		for (PrimitiveSink aSink : mSinks) {
			// Each sink gets its own duplicate with the same position and limit, so the first
			// sink's reads do not leave the next ones with nothing remaining.
			aSink.putBytes(theBytes.duplicate());
		}
		// Then the caller's buffer is moved to its limit, as one sink reading it would do; e.g.
		// with position 2 and limit 10, each sink sees 8 bytes and the position ends at 10.
		theBytes.position(theBytes.limit());
		return this;
	}

	@Override
	public PrimitiveSink putShort(final short theShort) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putShort(theShort);
		}
		return this;
	}

	@Override
	public PrimitiveSink putInt(final int theInt) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putInt(theInt);
		}
		return this;
	}

	@Override
	public PrimitiveSink putLong(final long theLong) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putLong(theLong);
		}
		return this;
	}

	@Override
	public PrimitiveSink putFloat(final float theFloat) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putFloat(theFloat);
		}
		return this;
	}

	@Override
	public PrimitiveSink putDouble(final double theDouble) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putDouble(theDouble);
		}
		return this;
	}

	@Override
	public PrimitiveSink putBoolean(final boolean theBoolean) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putBoolean(theBoolean);
		}
		return this;
	}

	@Override
	public PrimitiveSink putChar(final char theChar) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putChar(theChar);
		}
		return this;
	}

	@Override
	public PrimitiveSink putUnencodedChars(final CharSequence theChars) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putUnencodedChars(theChars);
		}
		return this;
	}

	@Override
	public PrimitiveSink putString(final CharSequence theChars, final Charset theCharset) {
		for (PrimitiveSink aSink : mSinks) {
			aSink.putString(theChars, theCharset);
		}
		return this;
	}
}
