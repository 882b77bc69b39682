package com.selrobex.drasator.logging;

import com.selrobex.drasator.logging.impl.AbstractLogWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * An abstract base class to be used when the writer is backed by the file system.
 *
 */
public abstract class AbstractFileLogWriter extends AbstractLogWriter implements FileLogWriter {

    /**
     * The stream used to write to the file
     */
    protected PrintStream mStream;

    // the file the stream relates to
    private final File mFile;

    /**
     * Construct a log writer backed by the file system
     *
     * @param theFile the file to be used as the output
     */
    public AbstractFileLogWriter(File theFile) throws IOException {
        mFile = theFile;

        // A missing or empty file goes through rehup, which also writes the header. A file with
        // content is appended to without a second header.
        if (!theFile.exists() || theFile.length() == 0) {
            rehup();
        }
        else {
            mStream = new PrintStream(new FileOutputStream(theFile, true));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File getFile() {
        return mFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void _close() throws IOException {
        mStream.close();
    }

    /**
     * Set the last modified time of the current file to the current time. The value returned can be used to check
     * if the value was properly written to disk and some appropriate decision can be made based upon the result
     *
     * @return {@code true} if the time was set correctly, {@code false} otherwise
     */
    protected boolean setLastModified() {
        return mFile.setLastModified(System.currentTimeMillis());
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Writes the header to the stream after it has been updated.
     */
    @Override
    public void rehup() throws IOException {
        // The old stream is flushed and closed under mLock before the replacement is opened. This
        // keeps the swap and the header write together.
        mLock.lock();

        try {
            if (mStream != null) {
                mStream.flush();
                mStream.close();
            }

            // Append mode keeps existing content. If the file was moved away, as in rotation, this
            // creates a new empty file.
            mStream = new PrintStream(new FileOutputStream(mFile, true));
            // first fire updated callback
            streamUpdated();
            // now go write the header into the now updated stream
            writeHeader();
        }
        finally {
            mLock.unlock();
        }
    }

    /**
     * Called after the output stream has been updated but before details are written to the stream. Subclasses
     * may use this signal to get the opportunity to cleanup and previous streams or process before a write is done
     * (e.g. compression of the file).
     */
    protected void streamUpdated() throws IOException {
        // no-op for subclasses to override as needed
    }

    /**
     * Called after {@link #streamUpdated()}. Implementors should write the header information into the
     * updated stream.
     *
     * @throws IOException
     */
    protected abstract void writeHeader() throws IOException;
}
