package com.selrobex.common.io;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes strings to a {@link DataOutput} and reads them back from a {@link ByteBuffer}, as UTF-8 bytes
 * after their count. The short form, for names such as IRIs and language tags, counts the bytes in two
 * unsigned bytes (at most 65535 bytes); the long form, for literal labels, in a four-byte int. Counts are
 * big-endian.
 */
public final class StringIO {

	public static final StringIO INSTANCE = new StringIO();

	/**
	 * The most bytes a string of the short form holds.
	 */
	public static final int MAX_SHORT_LENGTH = 0xFFFF;

	private StringIO() {
	}

	/**
	 * Writes the short form.
	 *
	 * @throws IOException if the string has more than {@link #MAX_SHORT_LENGTH} UTF-8 bytes
	 */
	public void write(String theValue, DataOutput theOutput) throws IOException {
		final byte[] aBytes = theValue.getBytes(StandardCharsets.UTF_8);
		if (aBytes.length > MAX_SHORT_LENGTH) {
			throw new IOException("String too long for the short form: " + aBytes.length + " bytes");
		}
		theOutput.writeShort(aBytes.length);
		theOutput.write(aBytes);
	}

	/**
	 * Reads the short form at the position of the buffer, moving past it.
	 */
	public String read(ByteBuffer theInput) throws IOException {
		return read(theInput, theInput.getShort() & 0xFFFF);
	}

	/**
	 * Writes the long form.
	 */
	public void writeLongString(String theValue, DataOutput theOutput) throws IOException {
		final byte[] aBytes = theValue.getBytes(StandardCharsets.UTF_8);
		theOutput.writeInt(aBytes.length);
		theOutput.write(aBytes);
	}

	/**
	 * Reads the long form at the position of the buffer, moving past it.
	 */
	public String readLongString(ByteBuffer theInput) throws IOException {
		final int aLength = theInput.getInt();
		if (aLength < 0) {
			throw new IOException("Invalid string length: " + aLength);
		}
		return read(theInput, aLength);
	}

	private static String read(ByteBuffer theInput, int theLength) throws IOException {
		if (theLength > theInput.remaining()) {
			throw new IOException("String of " + theLength + " bytes runs past the end of the data");
		}
		if (theInput.hasArray()) {
			final String aValue = new String(theInput.array(), theInput.arrayOffset() + theInput.position(), theLength, StandardCharsets.UTF_8);
			theInput.position(theInput.position() + theLength);
			return aValue;
		}
		final byte[] aBytes = new byte[theLength];
		theInput.get(aBytes);
		return new String(aBytes, StandardCharsets.UTF_8);
	}
}
