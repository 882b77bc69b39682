/*
 * Wraps a file-based writer so that, before each write, the strategy can ask for the current file
 * to be moved aside and a fresh one opened at the same path. The write method is synchronized, so
 * the check, move, reopen and write happen as one step per instance.
 */
package com.selrobex.drasator.logging;

import com.selrobex.common.base.Dates;
import com.selrobex.drasator.KernelEvent;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * A {@link FileLogWriter} which rotates the underlying file when its strategy asks for it.
 */
public final class RotatingFileLogWriter implements FileLogWriter {

    private final FileRotationStrategy mRotationStrategy;

    private final FileLogWriter mWriter;

    public RotatingFileLogWriter(final FileLogWriter theWriter, final FileRotationStrategy theRotationStrategy) {
        mWriter = theWriter;
        mRotationStrategy = theRotationStrategy;
    }

    @Override
    public synchronized void write(final KernelEvent theEvent) throws IOException {
        if (mRotationStrategy.needsRotation(mWriter.getFile())) {
            rotate(mWriter.getFile());
            // The wrapped writer's stream was opened on the file that has just moved, so rehup
            // opens a new stream at the original path and writes its header.
            mWriter.rehup();
        }
        mWriter.write(theEvent);
    }

    /**
     * The backup name comes from the file's last modified date: log.D first, then log.D.0, log.D.1
     * and so on while earlier names exist, because the counter is read before it is incremented.
     */
    public static void rotate(final File theFile) throws IOException {
        String aDate = Dates.date(new Date(theFile.lastModified()));

        File aLogBk = new File(theFile.getParent(), theFile.getName() + "." + aDate);
        int aCount = 0;
        while (aLogBk.exists()) {
            aLogBk = new File(theFile.getParent(), theFile.getName() + "." + aDate + "." + aCount++);
        }

        Files.move(theFile, aLogBk);
    }

    @Override
    public void close() throws IOException {
        mWriter.close();
    }

    @Override
    public File getFile() {
        return mWriter.getFile();
    }

    @Override
    public void rehup() throws IOException {
        mWriter.rehup();
    }
}
