/*
 * Holds the state and read path shared by disk transaction logs: whether the log is open and
 * initialized, when to rotate, and read streams over a byte range of the current file. Subclasses
 * supply the last record end offset and a flush of their buffer. needsRotate hands the log path
 * and that offset to the rotation strategy unless rotation is prohibited.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.FileRotationStrategy;
import com.google.common.base.MoreObjects;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public abstract class BaseDiskTxLog implements DiskTxLog {

    protected boolean mInitialized;

    protected boolean mClosed;

    /**
     * The file that read streams open; subclasses point it at the live log or, after a preserving
     * rotation, at the rotated file.
     */
    protected Path mActualFile;

    protected final Path mLogFile;
    protected final Path mRotatedFile;

    private boolean mRotationTemporarilyProhibited;

    private boolean rotated;
    private final FileRotationStrategy rotationStrategy;

    BaseDiskTxLog(Path logFile, FileRotationStrategy rotationStrategy) {
        mInitialized = false;
        mClosed = false;
        mLogFile = logFile.toAbsolutePath();
        this.rotationStrategy = rotationStrategy;
        // Derived from the log's parent: a directory gives the rotated file name inside it, and
        // any other path is used as is.
        mRotatedFile = DiskTxLogs.getActualRotatedLogFile(logFile.getParent());
    }


    @Override
    public synchronized void prohibitRotationTemporarily() {
        mRotationTemporarilyProhibited = true;
    }

    @Override
    public synchronized void allowRotation() {
        // Calls must pair with prohibitRotationTemporarily; allowing twice in a row throws.
        if (!mRotationTemporarilyProhibited) {
            throw new IllegalStateException("RotationTemporarilyProhibited");
        }
        mRotationTemporarilyProhibited = false;
    }

    synchronized boolean needsRotate() throws IOException {
        return !mRotationTemporarilyProhibited && rotationStrategy.needsRotation(mLogFile, getLastRecordEndOffsetInFile());
    }

    /**
     * Reports a rotation only once: the flag is cleared on read, so a second call returns false
     * until the next setRotated.
     */
    public synchronized boolean checkAndResetIfRotated() {
        final boolean rotated = this.rotated;
        this.rotated = false;
        return rotated;
    }

    protected void setRotated() {
        rotated = true;
    }

    protected abstract void flushWithoutPersist() throws IOException;

    @Override
    public InputStream getInputStream() throws IOException {
        return asInputStream(0, getLastRecordEndOffsetInFile());
    }

    @Override
    public final synchronized InputStream asInputStream(long theBeginOffsetInFile, long theEndOffsetInFile) throws IOException {
        if (mClosed) {
            throw new IllegalStateException("Cannot read from closed log");
        }
        // Before init there is nothing to read, except just after a rotation, when mInitialized is
        // false but mActualFile still names a file with the data.
        if (!mInitialized && !rotated) {
            return null;
        }
        if (theBeginOffsetInFile < 0 || theBeginOffsetInFile > theEndOffsetInFile) {
            throw new IllegalArgumentException("Offsets: " + theBeginOffsetInFile + ", " + theEndOffsetInFile);
        }

        final long aLastOffset = getLastRecordEndOffsetInFile();
        if (theEndOffsetInFile > aLastOffset) {
            throw new IllegalStateException("theEndOffsetInFile: " + theEndOffsetInFile + " > log size: " + aLastOffset);
        }

        final FileChannel aReadChannel = FileChannel.open(mActualFile, StandardOpenOption.READ);
        try {
            // Bytes still in the subclass buffer count toward the last offset but not toward the
            // file size, so they are written out and the size is checked again.
            if (aReadChannel.size() < theEndOffsetInFile) {
                // The log file is smaller than the requested end offset. Try flushing the log buffer
                flushWithoutPersist();
                final long aNewLogFileSize = aReadChannel.size();
                if (aNewLogFileSize < theEndOffsetInFile) {
                    throw new IllegalStateException("The log file size " + aNewLogFileSize + " is less than " + aLastOffset + " even after flushWithoutPersist()");
                }
            }

            aReadChannel.position(theBeginOffsetInFile);
        }
        catch (Throwable e) {
            aReadChannel.close();
            throw e;
        }
        final InputStream anInputStream = Channels.newInputStream(aReadChannel);
        // The stream stops at the end offset; the caller must close it, which releases the read
        // channel.
        return ByteStreams.limit(anInputStream, theEndOffsetInFile - theBeginOffsetInFile);
    }

    public abstract void init() throws IOException;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("file", mLogFile)
                .toString();
    }
}
