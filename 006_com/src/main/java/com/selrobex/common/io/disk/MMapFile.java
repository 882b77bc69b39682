package com.selrobex.common.io.disk;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.MMapUtil;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

/**
 * Implementation of {@link com.selrobex.common.io.IOFile} which uses memory mapped byte buffers.
 */
public class MMapFile extends DiskFile {
    /**
     * The mapped region holds its own position, separate from the channel's. The relative methods
     * here use only the buffer position.
     */
    private final MappedByteBuffer mBuffer;

    /**
     * Construct an instance of this file.
     * 
     * @param theFile        The disk file
     * @param theMode        The I/O mode
     * @param theLength      The size of the file
     * @param theDir         The dir to which the file belongs
     * @throws IOException if the mmap file cannot be created for some reason
     */
    public MMapFile(File theFile, IOFile.Mode theMode, long theLength, Directory theDir) throws IOException {
        super(theFile, theMode, theLength, theDir);

        // A READ_WRITE mapping of a file opened read-only would throw NonWritableChannelException,
        // so the map mode follows the I/O mode.
        FileChannel.MapMode aMapMode = (theMode == IOFile.Mode.READ_ONLY) ? FileChannel.MapMode.READ_ONLY : FileChannel.MapMode.READ_WRITE;
        // The whole length is mapped at once and never grows. theLength must not exceed
        // Integer.MAX_VALUE. A READ_WRITE mapping larger than the file extends the file to
        // theLength.
        try {
            mBuffer = mChannel.map(aMapMode, 0, theLength);
        } catch (IOException | RuntimeException e) {
            AutoCloser.closeSuppressedBy(e, super::close);
            throw e;
        }
    }

    public void close() throws IOException {
        try {
            // Unmapping happens first. The finally block still closes the channel and file if the
            // unmap throws.
            MMapUtil.unmap(mBuffer);
        } finally {
            super.close();
        }
    }

    /**
     * Flush the buffers to disk.
     *
     * @throws IOException if the buffers could not be flushed
     */
    public void flush() throws IOException {
        // force writes the mapped pages. super.flush then forces any writes made through the
        // channel itself.
        mBuffer.force();
        super.flush();
    }

    /**
     * Get the current position of the buffer.
     *
     * @return The position
     */
    public long getPosition() throws IOException {
        return mBuffer.position();
    }

    /**
     * Set the current position of the buffer.
     *
     * @param thePosition The new position
     * @throws IOException if the buffer cannot be reset
     */
    public void setPosition(long thePosition) throws IOException {
        // Buffer indices are ints, so positions must fit in an int. Setting a position past the
        // mapped length throws IllegalArgumentException.
        mBuffer.position((int) thePosition);
    }

    /**
     * Read the byte at the passed in position on the buffer.
     *
     * @param thePosition The buffer position to read
     * @return The value of the byte at the position
     * @throws IOException if there is an error while reading the byte
     */
    public byte readByte(long thePosition) throws IOException {
        // Absolute gets and puts leave the buffer position unchanged.
        return mBuffer.get((int) thePosition);
    }

    /**
     * Read the next byte in the buffer's current position.
     *
     * @return The value of the byte at the position
     * @throws IOException if there is an error while reading the byte
     */
    public byte readByte() throws IOException {
        return mBuffer.get();
    }

    public int read(byte[] theData) throws IOException {
        // Either fills all of theData or throws BufferUnderflowException. A short count is never
        // returned, unlike the channel version.
        mBuffer.get(theData);

        return theData.length;
    }

    /**
     * Read the next int in the buffer's current position.
     *
     * @return The value of the int at the position
     * @throws IOException if there is an error while reading the int
     */
    public int readInt() throws IOException {
        // Buffers default to big-endian, which gives the same byte layout as ChannelFile.
        return mBuffer.getInt();
    }

    /**
     * Read the int at the passed in position on the buffer.
     *
     * @param thePosition The buffer position to read
     * @return The value of the int at the position
     * @throws IOException if there is an error while reading the int
     */
    public int readInt(long thePosition) throws IOException {
        return mBuffer.getInt((int) thePosition);
    }

    /**
     * Read the next long in the buffer's current position.
     *
     * @return The value of the long at the position
     * @throws IOException if there is an error while reading the long
     */
    public long readLong() throws IOException {
        return mBuffer.getLong();
    }

    /**
     * Read the long at the passed in position on the buffer.
     *
     * @param thePosition The buffer position to read
     * @return The value of the long at the position
     * @throws IOException if there is an error while reading the long
     */
    public long readLong(long thePosition) throws IOException {
        return mBuffer.getLong((int) thePosition);
    }

    /**
     * Write the supplied byte value to the byte buffer at the passed in position.
     *
     * @param theValue    The value to write
     * @param thePosition The position to write the value to
     * @throws IOException if there is an error writing the byte
     */
    public void writeByte(byte theValue, long thePosition) throws IOException {
        mBuffer.put((int) thePosition, theValue);
    }

    /**
     * Write the supplied byte value to the next position in the byte buffer.
     *
     * @param theValue The value to write
     * @throws IOException if there is an error writing the byte
     */
    public void writeByte(byte theValue) throws IOException {
        // Writing past the mapped length throws BufferOverflowException. The mapping never grows.
        mBuffer.put(theValue);
    }

    /**
     * Write the supplied int value to the next position in the byte buffer.
     *
     * @param theValue The value to write
     * @throws IOException if there is an error writing the integer
     */
    public void writeInt(int theValue) throws IOException {
        mBuffer.putInt(theValue);
    }

    /**
     * Write the supplied int to the byte buffer at the passed in position.
     *
     * @param theValue    The value to write
     * @param thePosition The position to write to
     * @throws IOException if there is an error writing the integer
     */
    public void writeInt(int theValue, long thePosition) throws IOException {
        mBuffer.putInt((int) thePosition, theValue);
    }

    /**
     * Write the supplied long value to the next position in the byte buffer.
     *
     * @param theValue The value to write
     * @throws IOException if there is an error writing the long
     */
    public void writeLong(long theValue) throws IOException {
        mBuffer.putLong(theValue);
    }

    /**
     * Write the supplied long to the byte buffer at the passed in position.
     *
     * @param theValue    The value to write
     * @param thePosition The position to write to
     * @throws IOException if there is an error writing the long
     */
    public void writeLong(long theValue, long thePosition) throws IOException {
        mBuffer.putLong((int) thePosition, theValue);
    }

    /**
     * Write the supplied bytes to the byte buffer at the current position
     *
     * @param theData The data to write
     * @throws IOException if there is an error writing the data
     */
    public void write(byte[] theData) throws IOException {
        mBuffer.put(theData);
    }

    /**
     * Write a subset of the the supplied bytes to the buffer at the current position
     *
     * @param theData The data to write
     * @param theOffset The offset in the theData array to read from
     * @param theLength the number of bytes to write
     * @throws IOException if there is an error writing the data
     */
    public void write(byte[] theData, int theOffset, int theLength) throws IOException {
        mBuffer.put(theData, theOffset, theLength);
    }

    /**
     * Write the supplied bytes to the byte buffer at the passed in position
     *
     * @param theData     The data to write
     * @param thePosition The position to write to
     * @throws IOException if there is an error writing the data
     */
    public void write(byte[] theData, long thePosition) throws IOException {
        // Unlike a positional channel write, this moves the current position to thePosition +
        // theData.length, which later relative calls will see.
        setPosition(thePosition);
        write(theData);
    }

    /**
     * Writes the bytes from the supplied array to the supplied position within the buffer.  theOffset and theLength specify which part of theData array should be written.
     * @param theData the data to be written to the buffer
     * @param thePosition the position in the buffer
     * @param theOffset offset in the theData array
     * @param theLength number of bytes to write
     * @throws IOException if there is an error writing the data
     */
    public void write(byte[] theData, long thePosition, int theOffset, int theLength) throws IOException {
        // Leaves the position at thePosition + theLength.
        setPosition(thePosition);
        write(theData, theOffset, theLength);
    }

    /**
     * A factory to create MMapFile instances
     */
    public static class Factory implements DiskFile.Factory {
        /**
         * Create a MMapFile with the passed in arguments.
         * 
         * @param theFile        The disk file
         * @param theMode        The I/O mode
         * @param theLength      The size of the file
         * @param theDir         The dir to which the file belongs
         * @return the MMapFile
         * @throws IOException if there is an error creating the MMapFile
         */
        public MMapFile create(Path theFile, IOFile.Mode theMode, Directory theDir) throws IOException {
            return new MMapFile(theFile.toFile(), theMode, theFile.toFile().length(), theDir);
        }
    }
}
