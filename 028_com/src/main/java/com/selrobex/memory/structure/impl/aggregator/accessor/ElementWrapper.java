/*
 * Forwards every read, write, position and copy call to one wrapped chain reader-writer, but
 * answers length() from its own public mLength field rather than from the wrapped object. Several
 * wrappers can share one underlying reader-writer, and so one position, while each reports a
 * different element length. Callers set mLength from an element's 8-byte header before handing the
 * wrapper to a functor.
 */
package com.selrobex.memory.structure.impl.aggregator.accessor;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;

import java.io.IOException;

public final class ElementWrapper implements MemoryBlockChainByteReaderWriter {

    /**
     * The backing reader-writer; the wrapper holds no storage of its own, so position changes made
     * through it are seen by every other wrapper of the same object.
     */
    private MemoryBlockChainByteReaderWriter mBlockChainByteReaderWriter;

    /**
     * The length reported by length(); it is never taken from the wrapped object and stays 0 until
     * a caller assigns it, so it must be set again for each new element.
     */
    public long mLength;

    public ElementWrapper(MemoryBlockChainByteReaderWriter theBlockChainByteReaderWriter) {
        this.mBlockChainByteReaderWriter = theBlockChainByteReaderWriter;
    }

    @Override
    public MemoryBlockChain get() {
        return mBlockChainByteReaderWriter.get();
    }

    /**
     * Positions and counts pass through unchanged; mLength plays no part in copying.
     */
    @Override
    public void copyMemory(long theSourcePosition, long theTargetPosition, long theBytesCount) {
        this.mBlockChainByteReaderWriter.copyMemory(theSourcePosition, theTargetPosition, theBytesCount);
    }

    @Override
    public void copyMemory(long theSourcePosition, long theTargetPosition, long theBytesCount, MemoryBlockChain theSourceMemoryBlockChain) {
        this.mBlockChainByteReaderWriter.copyMemory(theSourcePosition, theTargetPosition, theBytesCount, theSourceMemoryBlockChain);
    }

    /**
     * Returns only the stored mLength, which can differ from the wrapped object's own length;
     * every other member delegates.
     */
    @Override
    public long length() {
        return this.mLength;
    }

    /**
     * The overflow state is that of the wrapped object, shared by all wrappers over it.
     */
    @Override
    public boolean isOverflowed() {
        return this.mBlockChainByteReaderWriter.isOverflowed();
    }

    @Override
    public long getPosition() throws IOException {
        return this.mBlockChainByteReaderWriter.getPosition();
    }

    /**
     * Moves the position of the wrapped object itself, so it also moves the position seen through
     * every wrapper that shares it.
     */
    @Override
    public void setPosition(long thePosition) throws IOException {
        this.mBlockChainByteReaderWriter.setPosition(thePosition);
    }

    /**
     * Writes go straight to the wrapped object and do not update mLength.
     */
    @Override
    public void write(byte[] theData) throws IOException {
        this.mBlockChainByteReaderWriter.write(theData);
    }

    @Override
    public void write(byte[] theData, int theOffset, int theLength) throws IOException {
        this.mBlockChainByteReaderWriter.write(theData, theOffset, theLength);
    }

    @Override
    public void writeByte(byte theValue) throws IOException {
        this.mBlockChainByteReaderWriter.writeByte(theValue);
    }

    @Override
    public void writeInt(int theValue) throws IOException {
        this.mBlockChainByteReaderWriter.writeInt(theValue);
    }

    @Override
    public void writeVInt(int theValue) throws IOException {
        this.mBlockChainByteReaderWriter.writeVInt(theValue);
    }

    @Override
    public void writeLong(long theValue) throws IOException {
        this.mBlockChainByteReaderWriter.writeLong(theValue);
    }

    @Override
    public void writeShort(short theValue) throws IOException {
        this.mBlockChainByteReaderWriter.writeShort(theValue);
    }

    @Override
    public void writeChar(char theValue) throws IOException {
        this.mBlockChainByteReaderWriter.writeChar(theValue);
    }

    @Override
    public void writeVLong(long theValue) throws IOException {
        this.mBlockChainByteReaderWriter.writeVLong(theValue);
    }

    @Override
    public void writeDouble(double theValue) throws IOException {
        this.mBlockChainByteReaderWriter.writeDouble(theValue);
    }

    @Override
    public void writeFloat(float theValue) throws IOException {
        this.mBlockChainByteReaderWriter.writeFloat(theValue);
    }

    @Override
    public void writeString(String theValue) throws IOException {
        this.mBlockChainByteReaderWriter.writeString(theValue);
    }

    @Override
    public void writeBuffer(long[] theData, int theOffset, int theLength) throws IOException {
        this.mBlockChainByteReaderWriter.writeBuffer(theData, theOffset, theLength);
    }

    /**
     * Reads go straight to the wrapped object and are not checked against mLength.
     */
    @Override
    public int read(byte[] theData) throws IOException {
        return this.mBlockChainByteReaderWriter.read(theData);
    }

    @Override
    public byte readByte() throws IOException {
        return this.mBlockChainByteReaderWriter.readByte();
    }

    @Override
    public int readInt() throws IOException {
        return this.mBlockChainByteReaderWriter.readInt();
    }

    @Override
    public int readVInt() throws IOException {
        return this.mBlockChainByteReaderWriter.readVInt();
    }

    @Override
    public long readLong() throws IOException {
        return this.mBlockChainByteReaderWriter.readLong();
    }

    @Override
    public long readVLong() throws IOException {
        return this.mBlockChainByteReaderWriter.readVLong();
    }

    @Override
    public double readDouble() throws IOException {
        return this.mBlockChainByteReaderWriter.readDouble();
    }

    @Override
    public float readFloat() throws IOException {
        return this.mBlockChainByteReaderWriter.readFloat();
    }

    @Override
    public String readString() throws IOException {
        return this.mBlockChainByteReaderWriter.readString();
    }

    @Override
    public short readShort() throws IOException {
        return this.mBlockChainByteReaderWriter.readShort();
    }
}
