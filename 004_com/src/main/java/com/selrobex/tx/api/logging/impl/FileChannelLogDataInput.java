/*
 * Reads log data from a file stream but records only where each payload lies in the file.
 * markDataRef reads an id and a byte count, notes the current byte offset from the counting stream
 * and skips the payload. getData then returns TransactionData whose source reopens the file, seeks
 * to that offset and reads exactly that many bytes. The offsets are right only if the counting
 * stream counts from the start of the file and sees every byte that the DataInputStream reads.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.common.io.ForwardingDataInput;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.logging.io.LogDataInput;
import com.google.common.collect.Maps;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.io.CountingInputStream;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.nio.ch.ChannelInputStream;

/**
 * <p>A decorator around an InputStream that augments the underlying behavior to include mark/reset logic</p>
 *
 */
public final class FileChannelLogDataInput extends ForwardingDataInput implements LogDataInput, Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileChannelLogDataInput.class);

    private final CountingInputStream mInput;
    private final File mFile;

    private final Map<Long, PositionAndCount> mPayloadRef = Maps.newHashMap();

    private <T extends InputStream & DataInput> FileChannelLogDataInput(T theInput, File theSourceFile,
                                                                        CountingInputStream theCounting) throws IOException {
        super(theInput);
        mInput = theCounting;
        mFile = theSourceFile;
    }

    @Override
    public void close() throws IOException {
        // Only the counting stream is closed here; streams opened by getData's sources are closed
        // through their own close method.
        Closer aCloser = Closer.create();
        aCloser.register(mInput);
        try {
            aCloser.close();
        }
        catch (IOException e) {
            LOGGER.debug("There was an error closing one or more streams", e);
        }
    }

    @Override
    public void markDataRef() throws IOException {
        long aId = readLong();
        long aCount = readLong();

        // The offset of the first payload byte, taken after both longs have been read.
        long aPosition = mInput.getCount();
        long aSkipped = 0;
        while (aSkipped < aCount) {
            // skip may move fewer bytes than asked, or none at all, so a zero step is followed by
            // a one-byte read that tells end of file from a stall. E.g. with a count of 10: skip
            // gives 6, then 0; the read returns a byte, making 7; then skip gives 3, reaching 10.
            long aStep = mInput.skip(aCount - aSkipped);
            if (aStep <= 0) {
                if (mInput.read() < 0) {
                    break;
                }
                aStep = 1;
            }
            aSkipped += aStep;
        }
        if(aSkipped != aCount){
            // Reached when the file ends before the whole payload; the id is then not recorded.
            throw new IOException(String.format("skipped %d and count %d are different!", aSkipped, aCount));
        }

        // A later mark with the same id replaces this entry.
        mPayloadRef.put(aId, new PositionAndCount(aPosition, aCount));
    }

    @Override
    public Optional<TransactionData> getData(final long theId) throws IOException {
        if(!mPayloadRef.containsKey(theId)) {
            return Optional.empty();
        }
        final PositionAndCount aRef = mPayloadRef.get(theId);

        ByteSource aSource = new ByteSource() {
            @Override
            public InputStream openStream() throws IOException {
                // Each opened stream gets its own file handle and channel, so several readers of
                // the same payload do not share a position.
                RandomAccessFile aSourceFile = new RandomAccessFile(mFile, "r");
                FileChannel aChannel = aSourceFile.getChannel();
                aChannel.position(aRef.mPosition);
                // The limit stops reading at the payload's end, and closing the returned stream
                // also closes the file.
                return ByteStreams.limit(new ClosingChannelStream(aChannel, aSourceFile), aRef.mCount);
            }
        };
        TransactionData aData = TransactionData.create(aSource);
        return Optional.of(aData);
    }

    public static FileChannelLogDataInput of(DataInputStream theStream, CountingInputStream theCountingInputStream, File theFile) throws IOException {
        return new FileChannelLogDataInput(theStream, theFile, theCountingInputStream);
    }

    private static class PositionAndCount {
        private final long mPosition;
        private final long mCount;

        private PositionAndCount(long thePosition, long theCount) {
            mPosition = thePosition;
            mCount = theCount;
        }
    }

    /**
     * Closes the RandomAccessFile after the channel stream, which releases the file handle opened
     * in getData.
     */
    private static class ClosingChannelStream extends ChannelInputStream {

        final RandomAccessFile mFile;

        public ClosingChannelStream(ReadableByteChannel theReadableByteChannel, RandomAccessFile theFile) {
            super(theReadableByteChannel);
            mFile = theFile;
        }

        @Override
        public void close() throws IOException {
            super.close();
            mFile.close();
        }
    };

}
