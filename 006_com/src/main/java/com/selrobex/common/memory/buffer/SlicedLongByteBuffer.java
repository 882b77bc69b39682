/*
 * Shows a window of a parent buffer as its own buffer whose index 0 is the parent's index mOffset.
 * Each read or write is first checked against the slice's own length and then passed to the parent
 * with mOffset added, so no bytes are ever copied and writes change the parent. Disposing a slice
 * disposes the parent, so every other slice of that parent shares its lifetime.
 */
package com.selrobex.common.memory.buffer;

/**
 * A byte buffer that is a slice of an existing array but has a special zero offset
 *
 *
 */
public final class SlicedLongByteBuffer extends AbstractLongByteBuffer {

    /**
     * The original buffer that is being sliced
     */
    private final AbstractLongByteBuffer mBuffer;

    /**
     * The position in the parent that this slice's index 0 maps to.
     */
    private final long mOffset;

    /**
     * Construct a new sub-buffer from the provided arguments
     *
     * @param theBuffer
     * @param theOffset
     * @param theLength
     */
    public SlicedLongByteBuffer(AbstractLongByteBuffer theBuffer, long theOffset, long theLength) {
        // The capacity is the slice length. The bounds check comes after this call because the
        // constructor must call super first.
        super(theLength);
        mOffset = theOffset;
        mBuffer = theBuffer;
        // The window must fit inside the parent. With a capacity of 100 and a length of 30,
        // offsets 0 to 70 are accepted, and 71 or a negative offset is rejected.
        if (theOffset < 0 || theOffset > theBuffer.capacity() - theLength) {
            throw new IndexOutOfBoundsException(theBuffer.toString() + ".slice(" + theOffset + ", " + theLength + ')');
        }

        // The whole window starts out readable.
        writerIndex(theLength);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void _dispose() {
        // Releases the parent, not just this view.
        delegate().dispose();
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void getBytes(long theIndex, byte[] theBytes, int theOffset, int theLength) {
        assertValidIndex(theIndex, theLength);
        mBuffer.getBytes(theIndex + mOffset, theBytes, theOffset, theLength);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void getBytes(long theIndex, LongByteBuffer theBytes, int theLength) {
        assertValidIndex(theIndex, theLength);
        mBuffer.getBytes(theIndex + mOffset, theBytes, theLength);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public LongByteBuffer copy(long theIndex, long theLength) {
        // Copy and slice are checked only by the parent, against the parent's bounds, not against
        // this slice's length.
        return mBuffer.copy(theIndex + mOffset, theLength);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public LongByteBuffer slice(long theIndex, long theLength) {
        // A slice of a slice points straight at the base buffer with the offsets added together.
        // For example, offset 10 sliced again at 5 gives offset 15 in the base, so views never
        // nest.
        return new SlicedLongByteBuffer(mBuffer, mOffset + theIndex, theLength);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public LongByteBuffer setBytes(long theIndex, byte[] theBytes, int theOffset, int theLength) {
        assertValidIndex(theIndex, theLength);
        return mBuffer.setBytes(theIndex + mOffset, theBytes, theOffset, theLength);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public LongByteBuffer setBytes(long theIndex, LongByteBuffer theBytes, long theLength) {
        assertValidIndex(theIndex, theLength);
        return mBuffer.setBytes(theIndex + mOffset, theBytes, theLength);
    }

    /**
     * Return the underlying byte buffer that is backing this sliced buffer.
     *
     * @return  the backing buffer
     */
    protected LongByteBuffer delegate() {
        return mBuffer;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void _setByte(long theIndex, byte theValue) {
        mBuffer.setByte(theIndex + mOffset, theValue);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected long _getLong(long theIndex) {
        // The long, int and short reads go through the parent's public accessors, while the byte,
        // double and float reads below call its raw underscore methods.
        return mBuffer.getLong(theIndex + mOffset);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected int _getInt(long theIndex) {
        return mBuffer.getInt(theIndex + mOffset);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected short _getShort(long theIndex) {
        return mBuffer.getShort(theIndex + mOffset);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected byte _getByte(long theIndex) {
        return mBuffer._getByte(theIndex + mOffset);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected double _getDouble(long theIndex) {
        return mBuffer._getDouble(theIndex + mOffset);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected float _getFloat(long theIndex) {
        return mBuffer._getFloat(theIndex + mOffset);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void _setDouble(long theIndex, double theValue) {
        mBuffer._setDouble(theIndex + mOffset, theValue);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void _setFloat(long theIndex, float theValue) {
        mBuffer._setFloat(theIndex + mOffset, theValue);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void _setLong(long theIndex, long theValue) {
        mBuffer._setLong(theIndex + mOffset, theValue);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void _setInt(long theIndex, int theValue) {
        mBuffer._setInt(theIndex + mOffset, theValue);
    }

    /**
     * @{inheritDoc}
     */
    @Override
    protected void _setShort(long theIndex, short theValue) {
        mBuffer._setShort(theIndex + mOffset, theValue);
    }
}
