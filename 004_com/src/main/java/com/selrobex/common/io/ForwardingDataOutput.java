/*
 * Passes each DataOutput call unchanged to a delegate given at construction, letting its
 * exceptions through. Each overload forwards on its own rather than through write(int), so a
 * subclass that overrides one method changes only that method. The overrides reach the wrapped
 * output through delegate().
 */
package com.selrobex.common.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A {@link DataOutput} that hands every call to another; subclasses change what they need.
 */
public abstract class ForwardingDataOutput implements DataOutput {

	/**
	 * Set once in the constructor and never replaced, so every write of this instance reaches the
	 * same output.
	 */
	private final DataOutput mDelegate;

	protected ForwardingDataOutput(DataOutput theDelegate) {
		mDelegate = theDelegate;
	}

	/**
	 * The only way a subclass reaches the wrapped output, since the field is private.
	 */
	protected DataOutput delegate() {
		return mDelegate;
	}

	@Override
	public void write(int theByte) throws IOException {
		mDelegate.write(theByte);
	}

	/**
	 * Goes to the delegate's own array write, not through write(int) above.
	 */
	@Override
	public void write(byte[] theBytes) throws IOException {
		mDelegate.write(theBytes);
	}

	@Override
	public void write(byte[] theBytes, int theOffset, int theLength) throws IOException {
		mDelegate.write(theBytes, theOffset, theLength);
	}

	@Override
	public void writeBoolean(boolean theValue) throws IOException {
		mDelegate.writeBoolean(theValue);
	}

	@Override
	public void writeByte(int theValue) throws IOException {
		mDelegate.writeByte(theValue);
	}

	@Override
	public void writeShort(int theValue) throws IOException {
		mDelegate.writeShort(theValue);
	}

	@Override
	public void writeChar(int theValue) throws IOException {
		mDelegate.writeChar(theValue);
	}

	@Override
	public void writeInt(int theValue) throws IOException {
		mDelegate.writeInt(theValue);
	}

	@Override
	public void writeLong(long theValue) throws IOException {
		mDelegate.writeLong(theValue);
	}

	@Override
	public void writeFloat(float theValue) throws IOException {
		mDelegate.writeFloat(theValue);
	}

	@Override
	public void writeDouble(double theValue) throws IOException {
		mDelegate.writeDouble(theValue);
	}

	@Override
	public void writeBytes(String theValue) throws IOException {
		mDelegate.writeBytes(theValue);
	}

	@Override
	public void writeChars(String theValue) throws IOException {
		mDelegate.writeChars(theValue);
	}

	@Override
	public void writeUTF(String theValue) throws IOException {
		mDelegate.writeUTF(theValue);
	}
}
