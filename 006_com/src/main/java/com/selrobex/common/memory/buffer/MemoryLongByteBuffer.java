/*
 * Stores the buffer's bytes in one on-heap Java byte array and puts them in big-endian order, most
 * significant byte first. The base class is built with the array's length as its capacity. The
 * underscore accessors then read or write that array directly, turning each long index into an
 * array offset. Because the array is indexed by int, any index or length outside the int range
 * fails in Ints.checkedCast with an IllegalArgumentException. Slices made here keep this buffer as
 * their parent, so they write into the same array, while copies get an array of their own.
 */
package com.selrobex.common.memory.buffer;

import com.google.common.primitives.Ints;

import java.util.Arrays;

/**
 * A byte buffer that is backed by a byte array in the memory of the Java heap
 */
public final class MemoryLongByteBuffer extends AbstractLongByteBuffer {

    /**
     * The underlying byte array
     */
    private final byte[] mBytes;

    /**
     * Create a buffer that is backed by an on-heap byte array
     *
     * @param theLength the number of bytes in the array
     */
    MemoryLongByteBuffer(long theLength) {
        // Ints.checkedCast throws an IllegalArgumentException when the length does not fit in an
        // int, before any array is allocated.
        this(Ints.checkedCast(theLength));
    }

    /**
     * Create a buffer that is backed by an on-heap byte array
     *
     * @param theLength the number of bytes in the array
     */
    MemoryLongByteBuffer(int theLength) {
        this(new byte[theLength]);
    }

    /**
     * Create a buffer that is backed by the provided byte array.
     *
     * @param theBytes the array to back
     */
    MemoryLongByteBuffer(byte[] theBytes) {
        // The array is kept by reference, not copied, so later changes to the caller's array show
        // up in the buffer.
        super(theBytes.length);
        mBytes = theBytes;
        // The writer index is moved to the end so that every byte of the wrapped array counts as
        // readable, for example by toByteArray.
        writerIndex(theBytes.length);
    }

    /**
     * @{inheritDoc}
     */
    public byte[] array() {
        // Returns the backing array itself, so writes to it change the buffer's contents.
        return mBytes;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public LongByteBuffer copy(long theIndex, long theLength) {
        // The end bound is theIndex + theLength, so copy(4, 8) copies array positions 4 to 11 into
        // a new array of 8 bytes that shares nothing with this one.
        return new MemoryLongByteBuffer(Arrays.copyOfRange(mBytes, Ints.checkedCast(theIndex), Ints.checkedCast(theIndex + theLength)));
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public LongByteBuffer slice(long theIndex, long theLength) {
        // The slice shares this buffer's array; only its index base is shifted by theIndex.
        return new SlicedLongByteBuffer(this, theIndex, theLength);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void _dispose() {

    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void getBytes(long theIndex, byte[] theBytes, int theOffset, int theLength) {
        assertValidIndex(theIndex, theLength);
        assertIndexes(theIndex, theLength, theOffset, theBytes.length);

        System.arraycopy(mBytes, Ints.checkedCast(theIndex), theBytes, theOffset, theLength);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void getBytes(long theIndex, LongByteBuffer theBytes, int theLength) {
        assertValidIndex(theIndex, theLength);
        assertIndexes(theIndex, theLength, theBytes.writerIndex(), theBytes.writableBytes());

        // Bytes are moved one at a time through writeByte, so the target's writer index advances
        // by theLength.
        for (long aIndex = 0; aIndex < theLength; aIndex++) {
            theBytes.writeByte(getByte(theIndex + aIndex));
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public LongByteBuffer setBytes(long theIndex, byte[] theBytes, int theOffset, int theLength) {
        assertValidIndex(theIndex, theLength);
        assertIndexes(theIndex, theLength, theOffset, theBytes.length);

        System.arraycopy(theBytes, theOffset, mBytes, Ints.checkedCast(theIndex), theLength);

        return this;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public LongByteBuffer setBytes(long theIndex, LongByteBuffer theBytes, long theLength) {
        assertValidIndex(theIndex, theLength);

        // The source must have enough readable bytes, because each readByte below consumes one
        // byte and moves the source's reader index forward.
        if (theLength > theBytes.readableBytes()) {
            throw new IllegalArgumentException(String.format("Write %d bytes, but only %d are available.", theLength, theBytes.readableBytes()));
        }

        for (long aIndex = 0; aIndex < theLength; aIndex++) {
            setByte(theIndex + aIndex, theBytes.readByte());
        }

        return this;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected int _getInt(long theIndex) {
        int aIndex = Ints.checkedCast(theIndex);
        // Each byte is masked with 0xFF before shifting so that its sign is not extended. For
        // example, bytes 01 02 03 04 give 0x01020304.
        return ((mBytes[aIndex] & 0xFF) << 24) |
                ((mBytes[aIndex + 1] & 0xFF) << 16) |
                ((mBytes[aIndex + 2] & 0xFF) << 8) |
                (mBytes[aIndex + 3] & 0xFF);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected double _getDouble(long theIndex) {
        return Double.longBitsToDouble(getLong(theIndex));
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected float _getFloat(long theIndex) {
        return Float.intBitsToFloat(getInt(theIndex));
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected long _getLong(long theIndex) {
        int aIndex = Ints.checkedCast(theIndex);
        // The 0xFFL mask widens each byte to a long before the shift, since shifting an int by 32
        // or more bits would wrap the shift distance.
        return ((mBytes[aIndex] & 0xFFL) << 56) |
                ((mBytes[aIndex + 1] & 0xFFL) << 48) |
                ((mBytes[aIndex + 2] & 0xFFL) << 40) |
                ((mBytes[aIndex + 3] & 0xFFL) << 32) |
                ((mBytes[aIndex + 4] & 0xFFL) << 24) |
                ((mBytes[aIndex + 5] & 0xFFL) << 16) |
                ((mBytes[aIndex + 6] & 0xFFL) << 8) |
                (mBytes[aIndex + 7] & 0xFFL);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected short _getShort(long theIndex) {
        int aIndex = Ints.checkedCast(theIndex);
        // The high byte is left unmasked because the short cast drops the sign-extended bits. For
        // example, bytes FF 80 give (-1 << 8) | 0x80, which narrows to the short -128.
        return (short) (mBytes[aIndex] << 8 | mBytes[aIndex + 1] & 0xFF);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected byte _getByte(long theIndex) {
        return mBytes[Ints.checkedCast(theIndex)];
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void _setLong(long theIndex, long theValue) {
        int aIndex = Ints.checkedCast(theIndex);
        // Each byte is taken from the top down using the unsigned shift >>>, and the byte cast
        // keeps only the low 8 bits, matching the order that _getLong reads back.
        mBytes[aIndex] = (byte) (theValue >>> 56);
        mBytes[aIndex + 1] = (byte) (theValue >>> 48);
        mBytes[aIndex + 2] = (byte) (theValue >>> 40);
        mBytes[aIndex + 3] = (byte) (theValue >>> 32);
        mBytes[aIndex + 4] = (byte) (theValue >>> 24);
        mBytes[aIndex + 5] = (byte) (theValue >>> 16);
        mBytes[aIndex + 6] = (byte) (theValue >>> 8);
        mBytes[aIndex + 7] = (byte) (theValue);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void _setDouble(long theIndex, double theValue) {
        // Double.doubleToLongBits collapses all NaN values to one canonical bit pattern before
        // storing.
        _setLong(theIndex, Double.doubleToLongBits(theValue));
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void _setFloat(long theIndex, float theValue) {
        _setInt(theIndex, Float.floatToIntBits(theValue));
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void _setInt(long theIndex, int theValue) {
        int aIndex = Ints.checkedCast(theIndex);
        mBytes[aIndex] = (byte) (theValue >>> 24);
        mBytes[aIndex + 1] = (byte) (theValue >>> 16);
        mBytes[aIndex + 2] = (byte) (theValue >>> 8);
        mBytes[aIndex + 3] = (byte) (theValue);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void _setShort(long theIndex, short theValue) {
        int aIndex = Ints.checkedCast(theIndex);
        mBytes[aIndex] = (byte) (theValue >>> 8);
        mBytes[aIndex + 1] = (byte) theValue;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void _setByte(long theIndex, byte theValue) {
        mBytes[Ints.checkedCast(theIndex)] = theValue;
    }
}
