/*
 * Memory block whose payload lives in an on-heap byte array of the block size, with its header in
 * a separate byte array of HEADER_SIZE bytes. Both arrays get their own MemoryAccessor, built with
 * the same byte-order flag. The typed get and put methods and the copy methods of the accessor
 * interface are forwarded unchanged to the payload accessor. Bulk transfers go straight to the
 * backing array: a ByteReader writes into it, other blocks read into it, and its bytes are copied
 * out to arrays or native addresses.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.impl.SystemMemoryAccessor;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

final public class HeapMemoryBlock extends BaseMemoryBlock implements MemoryBlock {

    /**
     * Not final because dispose sets it to null; the read and copy methods use it directly, so the
     * block cannot be used after dispose.
     */
    private byte[] mData;
    /**
     * Separate from mData, so all of the payload array stays usable and header writes land in
     * their own array.
     */
    private final MemoryAccessor mBlockHeader;
    protected final MemoryAccessor mBaseMemoryAccessor;

    public HeapMemoryBlock(int theBlockSize, boolean theUseBigEndian) {
        // The same size and byte-order flag go to the base class and to both accessors built
        // below.
        super(theBlockSize, theUseBigEndian);
        mData = new byte[theBlockSize];
        mBaseMemoryAccessor = createMemoryAccessor(mData, theUseBigEndian);
        mBlockHeader = createMemoryAccessor(new byte[HEADER_SIZE], theUseBigEndian);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MemoryType type() {
        return MemoryType.HEAP;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyFromReader(ByteReader theReader, int theDstOffset, int theLength) {
        try {
            // Reads straight into the backing array at theDstOffset; an IOException is passed to
            // Utilities.rethrow and its result is thrown, so the method declares no checked
            // exception.
            theReader.read(mData, theDstOffset, theLength);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyFromMemoryBlock(MemoryBlock theSourceMemoryBlock,
                                    int theSourceBlockOffset,
                                    int theTargetBlockOffset,
                                    int theBytesToCopy) {

        // Inverts the call so the source block reads into this block's array, letting any
        // MemoryBlock type act as source. Note that read takes the target offset before the source
        // offset. Example: copyFromMemoryBlock(src, 10, 0, 4) calls src.read(mData, 0, 10, 4),
        // copying source bytes 10 to 13 into bytes 0 to 3 here.
        theSourceMemoryBlock.read(mData, theTargetBlockOffset, theSourceBlockOffset, theBytesToCopy);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] theTargetData, int theTargetOffset, int theSourceOffset, int theLength) {
        // System.arraycopy either copies all theLength bytes or throws IndexOutOfBoundsException,
        // so the returned count is always the requested length.
        System.arraycopy(mData, theSourceOffset, theTargetData, theTargetOffset, theLength);
        return theLength;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(long theTargetAddress, int theSourceOffset, int theLength) {
        // Copies out to a raw native address through the shared native accessor; the caller must
        // make sure theTargetAddress has room for theLength bytes.
        SystemMemoryAccessor.NATIVE_MEMORY.copyFromByteArray(mData, theSourceOffset, theTargetAddress, theLength);
        return theLength;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MemoryAccessor getHeader() {
        // Returns the same header accessor on each call; it works only on the separate header
        // array.
        return mBlockHeader;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Drops the payload array and disposes both accessors.
        mData = null;
        mBlockHeader.dispose();
        mBaseMemoryAccessor.dispose();
    }
    //--------------- BEGIN: Proxy memory accessor methods -----------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBigEndian() {
        // Each method in this section forwards its arguments unchanged to the payload accessor, so
        // addresses are taken against mData and never reach the header array.
        return mBaseMemoryAccessor.isBigEndian();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getBoolean(long theAddress) {
        return mBaseMemoryAccessor.getBoolean(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putBoolean(long theAddress, boolean theValue) {
        mBaseMemoryAccessor.putBoolean(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getByte(long theAddress) {
        return mBaseMemoryAccessor.getByte(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putByte(long theAddress, byte theValue) {
        mBaseMemoryAccessor.putByte(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char getChar(long theAddress) {
        return mBaseMemoryAccessor.getChar(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putChar(long theAddress, char theValue) {
        mBaseMemoryAccessor.putChar(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getShort(long theAddress) {
        return mBaseMemoryAccessor.getShort(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putShort(long theAddress, short theValue) {
        mBaseMemoryAccessor.putShort(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInt(long theAddress) {
        return mBaseMemoryAccessor.getInt(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putInt(long theAddress, int theValue) {
        mBaseMemoryAccessor.putInt(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getFloat(long theAddress) {
        return mBaseMemoryAccessor.getFloat(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putFloat(long theAddress, float theValue) {
        mBaseMemoryAccessor.putFloat(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLong(long theAddress) {
        return mBaseMemoryAccessor.getLong(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putLong(long theAddress, long theValue) {
        mBaseMemoryAccessor.putLong(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getDouble(long theAddress) {
        return mBaseMemoryAccessor.getDouble(theAddress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putDouble(long theAddress, double theValue) {
        mBaseMemoryAccessor.putDouble(theAddress, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyMemory(long theSrcAddress, long theDstAddress, long lengthBytes) {
        mBaseMemoryAccessor.copyMemory(theSrcAddress, theDstAddress, lengthBytes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyFromByteArray(byte[] theSourceArray,
                                  int theOffset,
                                  long theDstAddress,
                                  int theLength) {
        mBaseMemoryAccessor.copyFromByteArray(theSourceArray, theOffset, theDstAddress, theLength);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyFromLongArray(long[] theSourceArray,
                                  int theOffset,
                                  long theDstAddress,
                                  int theLength) {
        mBaseMemoryAccessor.copyFromLongArray(theSourceArray, theOffset, theDstAddress, theLength);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyToByteArray(long theSrcAddress,
                                byte[] theDstArray,
                                int theDstOffset,
                                int theLength) {
        mBaseMemoryAccessor.copyToByteArray(theSrcAddress, theDstArray, theDstOffset, theLength);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyToLongArray(long[] theDstArray,
                                long theSrcAddress,
                                long theDstOffset,
                                long theLength) {
        mBaseMemoryAccessor.copyToLongArray(theDstArray, theSrcAddress, theDstOffset, theLength);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyToCharArray(char[] theDstArray,
                                long theSrcAddress,
                                long theDstOffset,
                                long theLength) {
        mBaseMemoryAccessor.copyToCharArray(theDstArray, theSrcAddress, theDstOffset, theLength);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyToNativeMemory(long theSrcAddress, long theDstAddress, long theLengthBytes) {
        mBaseMemoryAccessor.copyToNativeMemory(theSrcAddress, theDstAddress, theLengthBytes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMemory(long theAddress, long theLengthBytes, byte theValue) {
        mBaseMemoryAccessor.setMemory(theAddress, theLengthBytes, theValue);
    }

    //-------------END: Proxy memory accessor methods------------

    private MemoryAccessor createMemoryAccessor(byte[] theBlock, boolean theUseBigEndian) {
        // Uses the Unsafe-based accessor when UnsafeUtil reports Unsafe as available and the plain
        // byte-array accessor otherwise; the choice is made per array at construction.
        return UnsafeUtil.UNSAFE_AVAILABLE
                ? new UnsafeByteArrayMemoryAccessor(theBlock, theUseBigEndian)
                : new ByteArrayMemoryAccessor(theBlock, theUseBigEndian);
    }

}
