/*
 * Passes each DataInput call unchanged to a delegate given at construction, returning its result
 * and letting its exceptions through. A subclass overrides only the reads it wants to alter. Every
 * method it leaves alone behaves as the delegate's does, and the overrides reach the wrapped input
 * through delegate().
 */
package com.selrobex.common.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * A {@link DataInput} that hands every call to another; subclasses change what they need.
 */
public abstract class ForwardingDataInput implements DataInput {

	/**
	 * Set once in the constructor and never replaced, so every call on this instance reaches the
	 * same input.
	 */
	private final DataInput mDelegate;

	protected ForwardingDataInput(DataInput theDelegate) {
		mDelegate = theDelegate;
	}

	/**
	 * The only way a subclass reaches the wrapped input, since the field is private.
	 */
	protected DataInput delegate() {
		return mDelegate;
	}

	@Override
	public void readFully(byte[] theBytes) throws IOException {
		mDelegate.readFully(theBytes);
	}

	@Override
	public void readFully(byte[] theBytes, int theOffset, int theLength) throws IOException {
		mDelegate.readFully(theBytes, theOffset, theLength);
	}

	@Override
	public int skipBytes(int theCount) throws IOException {
		return mDelegate.skipBytes(theCount);
	}

	@Override
	public boolean readBoolean() throws IOException {
		return mDelegate.readBoolean();
	}

	@Override
	public byte readByte() throws IOException {
		return mDelegate.readByte();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		return mDelegate.readUnsignedByte();
	}

	@Override
	public short readShort() throws IOException {
		return mDelegate.readShort();
	}

	@Override
	public int readUnsignedShort() throws IOException {
		return mDelegate.readUnsignedShort();
	}

	@Override
	public char readChar() throws IOException {
		return mDelegate.readChar();
	}

	@Override
	public int readInt() throws IOException {
		return mDelegate.readInt();
	}

	@Override
	public long readLong() throws IOException {
		return mDelegate.readLong();
	}

	@Override
	public float readFloat() throws IOException {
		return mDelegate.readFloat();
	}

	@Override
	public double readDouble() throws IOException {
		return mDelegate.readDouble();
	}

	@Override
	public String readLine() throws IOException {
		return mDelegate.readLine();
	}

	@Override
	public String readUTF() throws IOException {
		return mDelegate.readUTF();
	}
}
