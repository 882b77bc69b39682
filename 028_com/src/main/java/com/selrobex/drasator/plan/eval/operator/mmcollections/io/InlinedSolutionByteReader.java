/*
 * Presents a TapeElementInput that forwards every read and positioning call to an inner input set
 * through setInput, so one reader object can be pointed at different inputs. Only readString does
 * its own decoding. It reads the layout that InlinedSolutionByteWriter.writeString produces: an
 * int char count followed by the chars. setInput must run before any other call, since the inner
 * input starts out null.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io;

import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;

import java.io.IOException;

public class InlinedSolutionByteReader implements TapeElementInput {

    /**
     * Replaced by setInput; position, length and byte order are all those of the current inner
     * input.
     */
    private TapeElementInput mInput;

    public void setInput(TapeElementInput theInput) {
        this.mInput = theInput;
    }

    @Override
    public long length() {
        return mInput.length();
    }

    @Override
    public long getPosition() throws IOException {
        return mInput.getPosition();
    }

    @Override
    public void setPosition(long thePosition) throws IOException {
        mInput.setPosition(thePosition);
    }

    @Override
    public int read(byte[] theData, int offset, int length) throws IOException {
        return mInput.read(theData, offset, length);
    }

    @Override
    public int readNative(long address, int length) throws IOException {
        return mInput.readNative(address, length);
    }

    @Override
    public int read(byte[] theData) {
        return mInput.read(theData);
    }

    @Override
    public byte readByte() {
        return mInput.readByte();
    }

    @Override
    public boolean readBoolean() throws IOException {
        return mInput.readBoolean();
    }

    @Override
    public long getElementLength() {
        return mInput.getElementLength();
    }

    @Override
    public int readInt() {
        return mInput.readInt();
    }

    @Override
    public int readVInt() {
        return mInput.readVInt();
    }

    @Override
    public long readLong() {
        return mInput.readLong();
    }

    @Override
    public int readInt(long offset) {
        return mInput.readInt(offset);
    }

    @Override
    public byte readByte(long offset) {
        return mInput.readByte(offset);
    }

    @Override
    public long readLong(long offset) {
        return mInput.readLong(offset);
    }

    @Override
    public long readBuffer(long[] theBuffer, long dstOffset, long length) {
        return mInput.readBuffer(theBuffer, dstOffset, length);
    }

    @Override
    public long readBuffer(char[] theBuffer, long dstOffset, long length) {
        return mInput.readBuffer(theBuffer, dstOffset, length);
    }

    @Override
    public int readBuffer(byte[] theBuffer, int length) {
        return mInput.readBuffer(theBuffer, length);
    }

    @Override
    public int readBuffer(byte[] theBuffer, int offset, int length) {
        return mInput.readBuffer(theBuffer, offset, length);
    }

    @Override
    public long address() {
        return mInput.address();
    }

    @Override
    public void reset() {
        this.mInput.reset();
    }

    @Override
    public boolean useBigEndian() {
        return this.mInput.useBigEndian();
    }

    @Override
    public long readVLong() {
        return this.mInput.readVLong();
    }

    @Override
    public double readDouble() {
        return this.mInput.readDouble();
    }

    @Override
    public float readFloat() {
        return this.mInput.readFloat();
    }

    @Override
    public short readShort() {
        return this.mInput.readShort();
    }

    @Override
    public String readString() {
        // Example: "ab" was written as int 2 and then two chars, so the count 2 sizes a two-char
        // buffer.
        int aStringLength = this.mInput.readInt();
        char[] aBuffer = new char[aStringLength];
        // The length passed is twice the char count, the size of the chars in bytes at two bytes
        // per char; for "ab" that is 4.
        this.mInput.readBuffer(aBuffer, 0, 2 * aStringLength);
        // The String is built from exactly the count of chars, independent of what readBuffer
        // returns.
        return new String(aBuffer, 0, aStringLength);
    }

    @Override
    public <T extends TapeElementInput> T cloneInput(TapeElementInputFactory<T> theTapeElementInputFactory) {
        // The clone is made from the inner input, not from this wrapper.
        return this.mInput.cloneInput(theTapeElementInputFactory);
    }
}
