package com.selrobex.common.hash;

import com.google.common.hash.Funnel;
import com.google.common.hash.Hasher;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Base of {@link Hasher}s: subclasses take bytes, shorts, ints, longs and chars and compute the
 * hash; the other values are put through those (floating point values by their bits, booleans as a
 * byte, strings as their bytes in the charset).
 */
public abstract class AbstractHasher implements Hasher {

	@Override
	public Hasher putBytes(final byte[] theBytes) {
		return putBytes(theBytes, 0, theBytes.length);
	}

	@Override
	public Hasher putBytes(final ByteBuffer theBytes) {
		final byte[] aBytes = new byte[theBytes.remaining()];
		theBytes.get(aBytes);
		return putBytes(aBytes);
	}

	@Override
	public Hasher putFloat(final float theFloat) {
		return putInt(Float.floatToRawIntBits(theFloat));
	}

	@Override
	public Hasher putDouble(final double theDouble) {
		return putLong(Double.doubleToRawLongBits(theDouble));
	}

	@Override
	public Hasher putBoolean(final boolean theBoolean) {
		return putByte(theBoolean ? (byte) 1 : (byte) 0);
	}

	@Override
	public Hasher putUnencodedChars(final CharSequence theChars) {
		for (int i = 0; i < theChars.length(); i++) {
			putChar(theChars.charAt(i));
		}
		return this;
	}

	@Override
	public Hasher putString(final CharSequence theChars, final Charset theCharset) {
		return putBytes(theChars.toString().getBytes(theCharset));
	}

	@Override
	public <T> Hasher putObject(final T theObj, final Funnel<? super T> theFunnel) {
		theFunnel.funnel(theObj, this);
		return this;
	}
}
