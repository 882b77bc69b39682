/*
 * Forwards every ByteWriter call to a target set through setSourceWriter, so one wrapper can be
 * retargeted between outputs without rebuilding the writer that holds it. Only writeString encodes
 * on its own: an int char count, then each char through writeChar. That is the layout
 * InlinedSolutionByteReader.readString reads back. The target must be set before the first call.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io;

import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

/**
 * A {@link ByteWriter} for inlined solutions
 */
class InlinedSolutionByteWriter implements ByteWriter {

    /**
     * Set by InlineSolutionObjectWriter.setByteWriter; length, position and overflow all report
     * this target's state.
     */
    private ByteWriter mSourceWriter;

    void setSourceWriter(ByteWriter theSourceWriter) {
        this.mSourceWriter = theSourceWriter;
    }

    @Override
    public long length() throws IOException {
        return mSourceWriter.length();
    }

    @Override
    public boolean isOverflowed() {
        return mSourceWriter.isOverflowed();
    }

    @Override
    public long getPosition() throws IOException {
        return mSourceWriter.getPosition();
    }

    @Override
    public void setPosition(long thePosition) throws IOException {
        mSourceWriter.setPosition(thePosition);
    }

    @Override
    public void write(byte[] theData) throws IOException {
        mSourceWriter.write(theData);
    }

    @Override
    public void write(byte[] theData, int theOffset, int theLength) throws IOException {
        mSourceWriter.write(theData, theOffset, theLength);
    }

    @Override
    public void writeByte(byte theValue) throws IOException {
        mSourceWriter.writeByte(theValue);
    }

    @Override
    public void writeInt(int theValue) throws IOException {
        mSourceWriter.writeInt(theValue);
    }

    @Override
    public void writeVInt(int theValue) throws IOException {
        mSourceWriter.writeVInt(theValue);
    }

    @Override
    public void writeLong(long theValue) throws IOException {
        mSourceWriter.writeLong(theValue);
    }

    @Override
    public void writeShort(short theValue) throws IOException {
        mSourceWriter.writeShort(theValue);
    }

    @Override
    public void writeChar(char theChar) throws IOException {
        mSourceWriter.writeChar(theChar);
    }

    @Override
    public void writeVLong(long theValue) throws IOException {
        mSourceWriter.writeVLong(theValue);
    }

    @Override
    public void writeDouble(double theValue) throws IOException {
        mSourceWriter.writeDouble(theValue);
    }

    @Override
    public void writeFloat(float theValue) throws IOException {
        mSourceWriter.writeFloat(theValue);
    }

    @Override
    public void writeBuffer(long[] theData, int theOffset, int theLength) throws IOException {
        mSourceWriter.writeBuffer(theData, theOffset, theLength);
    }

    @Override
    public void writeString(String theValue) throws IOException {
        // Example: "ab" gives writeInt(2), writeChar('a') and writeChar('b'), and an empty string
        // gives only writeInt(0); a null value throws on length().
        int aStringLength = theValue.length();
        mSourceWriter.writeInt(aStringLength);
        for (int aIndex = 0; aIndex < aStringLength; aIndex++) {
            mSourceWriter.writeChar(theValue.charAt(aIndex));
        }
    }
}
