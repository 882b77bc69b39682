package com.selrobex.common.io.disk;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.impl.AbstractFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

/**
 * A class to store the common disk file functionality for IOFiles
 */
public abstract class DiskFile extends AbstractFile {
    protected final RandomAccessFile mFile;

    protected final FileChannel mChannel;

    protected final long mLength;
    
    /**
     * Lets a DiskDirectory open files without knowing whether they are channel based or memory
     * mapped.
     */
    public interface Factory {
        DiskFile create(Path theFile, IOFile.Mode theMode, Directory theDir) throws IOException;
    }

    /**
     * Construct an instance of this file.
     *
     * @param theFile The file
     * @param theMode The I/O mode
     * @param theLength the length of the file
     * @param theDir the dir to which the file belongs
     * @throws IOException if the file cannot be opened
     */
    public DiskFile(File theFile, IOFile.Mode theMode, long theLength, Directory theDir) throws IOException {
        super(theFile.getName(), theMode, theDir);
        // RandomAccessFile accepts only "r", "rw", "rws" or "rwd", so theMode's string form must
        // be one of these.
        mFile = new RandomAccessFile(theFile, theMode.toString());
        // The length is kept as given and is not read from disk. length() returns this value.
        mLength = theLength;
        mChannel = mFile.getChannel();
        // Relative reads and writes start at the beginning of the file.
        mChannel.position(0);
    }

    public FileChannel getChannel() {
        return mChannel;
    }

    public void close() throws IOException {
        // The finally block releases the RandomAccessFile even if closing the channel throws.
        try {
            if (mChannel != null) {
                mChannel.close();
            }
        } finally {
            if (mFile != null) {
                mFile.close();
            }
        }
    }

    public int read(byte[] theData, int offset, int size, long thePosition) throws IOException {
        // The whole array is wrapped and then narrowed, so bytes land in place. For example,
        // offset 4 and size 8 fill theData[4..11].
        ByteBuffer buf = ByteBuffer.wrap(theData);
        buf.position(offset);
        buf.limit(offset + size);
        return mChannel.read(buf, thePosition);
    }

    public void flush() throws IOException {
        // Passing false forces file content only, not metadata.
        mChannel.force(false);
    }

    public long length() throws IOException {
        // A negative length stands for the file's current size.
        return mLength < 0 ? mChannel.size() : mLength;
    }

    public long transferTo(long thePosition, long theLength, IOFile theFile) throws IOException {
        // A channel-to-channel transfer is used only when both sides are disk files. It leaves the
        // source position unchanged and may move fewer than theLength bytes.
        return (theFile instanceof DiskFile) ? mChannel.transferTo(thePosition, theLength, ((DiskFile) theFile).mChannel)
                : super.transferTo(thePosition, theLength, theFile);
    }
}
