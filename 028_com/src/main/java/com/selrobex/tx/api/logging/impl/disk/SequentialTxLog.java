package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.common.io.Files2;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.ByteBufferDataOutput;
import com.selrobex.tx.api.logging.impl.DefaultLogDataOutput;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.io.Closer;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;
import java.util.UUID;

/**
 * A {@link com.selrobex.tx.api.logging.TxLog} which separates the id information in {@link com.selrobex.tx.api.logging.TxLogRecord records}
 * from the actual record information.  The record information is stored on disk using the
 * {@link com.selrobex.tx.api.logging.impl.disk.DiskTxLog} while the record identification is stored in a logical log.
 * <p>
 * This separation has several advantages.
 * </p>
 * <ol>
 * <li>The two logs can be used to apply SequentialIds while reading from the log</li>
 * <li>The loss of the two logs should be relatively non-existant, the tx logs should only be lost if the entire disk is compromised and the sequential id logs are smaller and thus more likely to be stored on more disks for redundancy</li>
 * </ol>
 */
public final class SequentialTxLog implements TxLog {

    private final File mLocation;

    private final SequentialIdFormat mLogicalFormat;

    private final DiskTxLog mDiskLog;

    private final boolean mRemoveOldLog;

    private boolean mIsClosed = false;

    private DataOutput mOutput;

    private ByteBuffer mBuffer;

    private FileChannel mChannel;

    private RandomAccessFile mLogicalFile;

    private final File mLogicalSourceFile;

    private final int mBufferSize;

    /**
     * Create a new Sequential Tx Log.
     *
     * @param theLocation the location for log files.  If it's a file and not a directory an exception will be thrown
     * @param theBufferSize the size of the buffer to use for writes
     * @param theSequentialFormat the format to use for the sequential info
     * @param theRecordFormat the format to use for the raw tx records
     * @param theRemoveOldLog {@code true} if the logical logs should be removed on checkpoint
     * @throws IOException if there is an error opening the logs
     */
    public SequentialTxLog(final File theLocation, int theBufferSize, SequentialIdFormat theSequentialFormat, LogFormat theRecordFormat, FileRotationStrategy theRotationStrategy, boolean theRemoveOldLog) throws IOException {

        // theRotationStrategy applies to the records log. The logical log rotates only when that
        // log has rotated.
        mRemoveOldLog = theRemoveOldLog;
        // Should we be dynamically creating a folder and putting the logs in there?
        if (!theLocation.isDirectory()) {
            throw new AssertionError(theLocation.getAbsolutePath() + " must be a directory!");
        }


        mLocation = theLocation;
        mBufferSize = theBufferSize;
        mLogicalFormat = theSequentialFormat;
        // Both files live directly in theLocation and are truncated on open.
        mLogicalSourceFile = new File(theLocation, filename(DiskTxLogs.LOGICAL_NAME));

        File aRecordsFile = new File(mLocation, filename(DiskTxLogs.RECORDS_NAME));

        // Builds the logical log before the records log. The records log is never memory-mapped
        // here.
        init();

        try {
            mDiskLog = TxLogs.buildDiskLog()
                    .bufferSize(mBufferSize)
                    .format(theRecordFormat)
                    .rotationStrategy(theRotationStrategy)
                    .build(aRecordsFile);
        }
        catch (IOException | RuntimeException e) {
            mLogicalFile.close();
            throw e;
        }
    }

    private void init() throws IOException {
        mLogicalFile = new RandomAccessFile(mLogicalSourceFile, "rw");
        mChannel = mLogicalFile.getChannel();
        mChannel.truncate(0L);

        LogFormats.writeHeader(mLogicalFormat.getHeader(), new DataOutputStream(Channels.newOutputStream(mChannel)));

        mBuffer = ByteBuffer.allocate(mBufferSize);
        // The logical buffer is a heap buffer, so a flush clears it and the same buffer is handed
        // back. Throwables.propagate rethrows the IOException unchecked.
        mOutput = new DefaultLogDataOutput(new ByteBufferDataOutput(mBuffer, theMinSize -> {
            try {
                _flush();
            } catch (IOException e) {
                Throwables.propagate(e);
            }
            return mBuffer;
        }));
    }

    private void _flush() throws IOException {
        FileLock aLock = mChannel.lock();
        try {
            mBuffer.flip();
            mChannel.write(mBuffer);
            mBuffer.clear();

            mChannel.force(/* meta data */ false);
        }
        finally {
            aLock.release();
        }
    }

    private String filename(final String theName) {
        return theName + DiskTxLogs.TX_EXT;
    }

    protected File getLocation() {
        return mLocation;
    }

    @Override
    public synchronized TxLog append(final TxLogRecord theRecord) throws IOException {
        Preconditions.checkState(!mIsClosed, "Cannot append to closed log!");

        // Join records are identified by their resource tx id instead of the tx id.
        long aTxId = theRecord.getType() == TxLogRecord.RecordType.Join
                     ? theRecord.getResourceTxId()
                     : theRecord.getTxId();

        // The records log is written first so getLastIndex is this record's offset when the
        // logical entry is built.
        mDiskLog.append(theRecord);

        // Only Started and Done records with a UUID get a logical entry. Each UUID therefore
        // normally appears twice, which the finders in DiskTxLogs depend on.
        if ((theRecord.getType() == TxLogRecord.RecordType.Started || theRecord.getType() == TxLogRecord.RecordType.Done)
                && theRecord.getUUID().isPresent()) {
            UUID aTxUuid = theRecord.getUUID().get();

            // The same marker bytes bracket each logical entry as in the records log.
            mOutput.writeByte(1 + 1);

            ImmutableTxIdRecord aRecord = new ImmutableTxIdRecord(aTxId, mDiskLog.getLastIndex(), aTxUuid);

            mLogicalFormat.writeTo(aRecord, mOutput);

            mOutput.writeByte(2 + 1);
        }

        return this;
    }


    @Override
    public synchronized void flush() throws IOException {
        Preconditions.checkState(!mIsClosed, "Cannot flush a closed log!");

        // The logical log is flushed before the records log can rotate, so its pending entries
        // stay in the file that matches the old records file.
        _flush();
        mDiskLog.flush();

        // The logical log is rotated right after the records log. The new logical file then only
        // holds indexes into the new records file.
        if (mDiskLog.isRotated()) {
            mDiskLog.resetRotated();

            FileLock aLock = mChannel.lock();
            try {
                // we've also rotated, so we do the same with the logical log
                final Closer aCloser = Closer.create();
                aCloser.register(mChannel);
                aCloser.register(mLogicalFile);
                aCloser.close();

                Files2.rotate(mLogicalSourceFile);

                if (mRemoveOldLog) {
                    // Deletes the rotated logical logs, for example "logical.log.1". Rotated records
                    // files are kept.
                    List<File> aOld = Files2.listFiles(mLocation, pathname -> pathname.getName().startsWith(DiskTxLogs.LOGICAL_NAME + DiskTxLogs.TX_EXT + "."));
                    aOld.forEach(theFile -> theFile.delete());
                }

                init();
            }
            finally {
                try {
                    aLock.release();
                }
                catch (ClosedChannelException e) {
                    // we've manually closed the channel, determine what to do...
                }
            }
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (!mIsClosed) {
            mIsClosed = true;

            final Closer aCloser = Closer.create();
            aCloser.register(mDiskLog);

            // The channel may already be closed if a rotation closed it and init then failed.
            if (mChannel.isOpen()) {
                aCloser.register(mChannel);
                aCloser.register(mLogicalFile);
            }

            try {
                // Only the logical buffer is flushed here. Closing mDiskLog through the Closer flushes
                // the records log. The logs are closed even if this flush fails.
                if (mChannel.isOpen()) {
                    _flush();
                }
            }
            catch (Throwable e) {
                throw aCloser.rethrow(e);
            }
            finally {
                aCloser.close();
            }
        }
    }

}
