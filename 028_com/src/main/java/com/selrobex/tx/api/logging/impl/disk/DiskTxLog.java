/*
 * Writes transaction log records to a file through either a heap ByteBuffer or a memory-mapped
 * region of the file. init truncates the file, writes the format header straight to the channel
 * and sets up the buffer. append frames each record and writes it through a DataOutput whose
 * refill callback, newBuffer, pushes pending bytes to disk and, when mapped, maps the next region.
 * flush writes pending bytes and, when the rotation strategy asks for it, closes and rotates the
 * file, then runs init again on a fresh one.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.common.io.Files2;
import com.selrobex.common.io.MMapUtil;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.ByteBufferDataOutput;
import com.selrobex.tx.api.logging.impl.DefaultLogDataOutput;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.io.Closer;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class DiskTxLog implements TxLog {
    private final long mBufferSize;
    private final File mSourceFile;

    private ByteBuffer mBuffer;
    private FileChannel mChannel;
    private RandomAccessFile mFile;
    private boolean mClosed = false;
    private final LogFormat mLogFormat;
    private DataOutput mOutput;
    private final boolean mIsMmap;

    private final FileRotationStrategy mRotationStrategy;

    DiskTxLog(File theFile, LogFormat theFormat, int theBufferSize, FileRotationStrategy theRotationStrategy, boolean mmap) throws IOException {
        mSourceFile = theFile;
        mRotationStrategy = theRotationStrategy;
        mLogFormat = theFormat;
        mBufferSize = theBufferSize;
        mIsMmap = mmap;
        init();
    }

    private void init() throws IOException {
        mFile = new RandomAccessFile(mSourceFile, "rw");
        mChannel = mFile.getChannel();

        // Any earlier content is discarded, so each new DiskTxLog, and each rotation, starts a new
        // log with its own header.
        mChannel.truncate(0);

        LogFormats.writeHeader(mLogFormat.getHeader(), new DataOutputStream(Channels.newOutputStream(mChannel)));

        // The mapping starts at the channel position left after the header, so mapped records
        // follow the header directly.
        mBuffer = mIsMmap
                  ? mChannel.map(FileChannel.MapMode.READ_WRITE, mChannel.position(), (int) mBufferSize)
                  : ByteBuffer.allocate((int) mBufferSize);
        // The callback cannot throw IOException, so a failure in newBuffer surfaces as a
        // RuntimeException from the write. It returns mBuffer because newBuffer may have replaced
        // it with a new mapping.
        mOutput = new DefaultLogDataOutput(new ByteBufferDataOutput(mBuffer, new Function<Integer, ByteBuffer>() {
            @Override
            public ByteBuffer apply(Integer theMinSize) {
                try {
                    newBuffer();
                }
                catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return mBuffer;
            }
        }));
    }

    protected File getFile() {
        return mSourceFile;
    }

    @Override
    public synchronized TxLog append(TxLogRecord theRecord) throws IOException {
        if (mClosed) {
            throw new IllegalStateException("Cannot append to closed log");
        }

        // A rotation that is due happens before the record is written, so the record lands in the
        // fresh file.
        if (mRotationStrategy.needsRotation(mSourceFile)) {
            flush();
        }

        // record start and end markers
        mOutput.writeByte(2);
        mLogFormat.writeTo(theRecord, mOutput);
        mOutput.writeByte(3);

        return this;
    }

    private void newBuffer() throws IOException {
        _flush();
        if (mIsMmap && mBuffer instanceof MappedByteBuffer) {
            // Writes into a mapping do not move the channel position, so the next region starts at
            // the channel position plus the bytes filled. A region mapped at 100 and filled with
            // 8096 bytes gives 8196, which the channel position is then set to for the next call.
            long aPos = mChannel.position() + mBuffer.position();
            MMapUtil.unmap((MappedByteBuffer) mBuffer);
            mBuffer = mChannel.map(FileChannel.MapMode.READ_WRITE, aPos, (int) mBufferSize);
            mChannel.position(aPos);
        }
    }


    @Override
    public synchronized void flush() throws IOException {
        // Rotation is decided before the buffered bytes are written below.
        boolean aNeedsRotate = mRotationStrategy.needsRotation(mSourceFile);

        if (mClosed) {
            throw new IllegalStateException("Cannot flush a closed log");
        }

        _flush();

        // After a rotation the channel this lock belongs to is closed, so releasing the lock
        // throws ClosedChannelException, which the finally block ignores.
        FileLock aLock = mChannel.lock();
        
        try {
            if (aNeedsRotate) {
                if (mIsMmap && mBuffer instanceof MappedByteBuffer) {
                    MMapUtil.unmap((MappedByteBuffer) mBuffer);
                }
                // Closer closes in reverse registration order, here the file and then the channel.
                Closer aCloser = Closer.create();
                aCloser.register(mChannel);
                aCloser.register(mFile);
                aCloser.close();

                Files2.rotate(mSourceFile);

                // init replaces the channel, file, buffer and mOutput, so later appends write to
                // the new file.
                init();
            }
        }
        finally {
            try {
                aLock.release();
            }
            catch (ClosedChannelException e) {
                // ignore
            }
        }
    }

    private void _flush() throws IOException {
        FileLock aLock = mChannel.lock();

        try {
            if (mIsMmap && mBuffer instanceof MappedByteBuffer) {
                ((MappedByteBuffer) mBuffer).force();
            }
            else {
                // flip limits the write to the bytes put since the last clear. clear makes the
                // whole buffer writable again, and force(false) syncs content without file
                // metadata.
                mBuffer.flip();

                mChannel.write(mBuffer);

                mBuffer.clear();

                mChannel.force(false);
            }
        }
        finally {
            aLock.release();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (!mClosed) {
            _flush();
            
            mClosed = true;

            if (mIsMmap && mBuffer instanceof MappedByteBuffer) {
                MMapUtil.unmap((MappedByteBuffer) mBuffer);
            }
            
            if (mChannel.isOpen()) {
                Closer aCloser = Closer.create();
                aCloser.register(mChannel);
                aCloser.register(mFile);
                aCloser.close();
            }
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                          .add("file", mSourceFile)
                          .toString();
    }
}
