package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.PeekingDataInputStream;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.LogHeader;
import com.selrobex.tx.api.logging.LogRecord;
import com.selrobex.tx.api.logging.impl.DefaultLogDataInput;
import com.selrobex.tx.api.logging.impl.FileChannelLogDataInput;
import com.selrobex.tx.api.logging.io.LogDataInput;
import com.google.common.io.ByteSource;
import com.google.common.io.Closer;
import com.google.common.io.CountingInputStream;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base for the disk transaction log reader implementations
 *
 * @param <T>
 */
abstract class AbstractDiskTxReader<T extends LogRecord> {

    /**
     * The stream from which the format and records are read
     */
    protected InputStream mStream;

    /**
     * The data input wrapping the stream
     */
    protected DataInputStream mInput;

    protected LogHeader<? extends LogFormat> mHeader;

    /**
     * The format of the records of the input
     */
    protected LogFormat<T, DataInput, ?> mFormat;

    /**
     * The log data input records are read from
     */
    protected LogDataInput mRealInput;

    protected Closer mCloser;

    /**
     * Initialize the reader with the given input
     *  @param theInput the input to read from
     * @throws java.io.IOException if there is a problem reading from the input
     */
    protected void init(ByteSource theInput) throws IOException {
        mStream = theInput.openStream();

        try {
            mInput = new PeekingDataInputStream(mStream);

            mHeader = LogFormats.readHeader(mInput);

            mFormat = mHeader.getFormat();

            mRealInput = new DefaultLogDataInput(mInput);
        }
        catch (IOException | RuntimeException e) {
            mStream.close();
            throw e;
        }

        mCloser = Closer.create();

        mCloser.register((Closeable) mRealInput);
        mCloser.register(mStream);
    }

    /**
     * Initialize the reader with a give file, but skipping ahead to the given byte offset.
     *
     * If the file is not readable, then {@link java.io.FileNotFoundException} will be thrown
     *
     * @param theInput the input to read from
     * @param theSkipBytes the offset from the start of the file, header included, to start reading records at (0 reads all records right after the header)
     * @throws IOException if there is a problem reading from the input
     */
    protected void init(File theInput, long theSkipBytes) throws IOException {
        mStream = new FileInputStream(theInput);

        try {
            CountingInputStream aCountingInputStream = new CountingInputStream(mStream);

            mInput = new DataInputStream(aCountingInputStream);

            mHeader = LogFormats.readHeader(mInput);

            mFormat = mHeader.getFormat();

            // if we need to skip bytes, do that now
            if (theSkipBytes > 0) {

                long aBytesToSkip = theSkipBytes - aCountingInputStream.getCount(); // compensate for the seek we have done reading the header info

                long aSkipped = aCountingInputStream.skip(aBytesToSkip);

                // sanity check
                if (aSkipped != aBytesToSkip) {
                    throw new IOException("unable to skip " + aBytesToSkip + "; skipped " + aSkipped + " instead");
                }
            }

            mRealInput = FileChannelLogDataInput.of(mInput, aCountingInputStream, theInput);
        }
        catch (IOException | RuntimeException e) {
            mStream.close();
            throw e;
        }

        mCloser = Closer.create();

        mCloser.register((Closeable) mRealInput);
        mCloser.register(mStream);
    }

    protected void init(File theInput) throws IOException {
        init(theInput, 0);
    }
}
