package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.IoSupplier;
import com.selrobex.common.io.PeekingDataInputStream;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.LogHeader;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;

import java.io.DataInput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Class to provide various functions for reading disk log files.</p>
 *
 */
public final class DiskTxLogs {
    /**
     * logical.log inside a log directory is the file that the sequential readers and getLastTx
     * open.
     */
    static final String LOGICAL_NAME = "logical";
    static final String TX_EXT = ".log";
    public static final String LOGS_DIR = "/logs";

    /**
     * <p>Not instantiable.</p>
     */
    private DiskTxLogs() {
        // Also fails if the constructor is reached through reflection.
        throw new AssertionError();
    }

    /**
     * <p>Simple method to read values from a file and pass them to the handler.</p>
     *
     * @param theLog     the log file to read
     * @param theHandler the handler to receive the entries
     * @throws IOException if there is an error while reading the log
     */
    public static void read(final File theLog, final LogHandler theHandler) throws IOException {
        new DiskFileTxLogReader().read(theLog, theHandler);
    }

    /**
     * <p>Simple method to read values from a stream and pass them to the handler.</p>
     *
     * @param theLogStream     the log stream to read
     * @param theHandler       the handler to receive the entries
     * @throws IOException if there is an error while reading the log
     */
    public static void read(final InputStream theLogStream, final LogHandler theHandler) throws IOException {
        // Every openStream call returns the same stream instance. This source can therefore be
        // read only once, from wherever the stream currently is.
        read(new ByteSource() {
            @Override
            public InputStream openStream() throws IOException {
                return theLogStream;
            }
        }, theHandler);
    }

    /**
     * <p>Simple method to read values from a source and pass them to the handler.</p>
     *
     * @param theLogSource source of the log data
     * @param theHandler   the handler to receive the entries
     * @throws IOException if there is an error while reading the log
     */
    public static void read(ByteSource theLogSource, LogHandler theHandler) throws IOException {
        new DiskByteSourceTxLogReader().read(theLogSource, theHandler);
    }

    /**
     * <p>Simple method to read values from a log directory and pass them to the handler.</p>
     *
     * @param theLogDir     the log directory to read
     * @param theHandler the handler to receive the entries
     * @throws IOException if there is an error while reading the log
     */
    public static synchronized void readSequential(final File theLogDir, final LogHandler theHandler) throws IOException {
        // Synchronized on the class, so concurrent readSequential calls run one at a time.
        // readSequentialStream and getLastTx take no such lock.
        new DiskSequentialTxLogReader(theLogDir).read(Files.asByteSource(new File(theLogDir, LOGICAL_NAME + TX_EXT)), theHandler);
    }

    public static void readSequentialStream(final File theLogDir, final LogHandler theHandler) throws IOException {
        new DiskSequentialStreamReader(theLogDir).read(Files.asByteSource(new File(theLogDir, LOGICAL_NAME + TX_EXT)), theHandler);
    }

    public static long getLastTx(final File theLogDir) throws IOException {
        DiskSequentialLastTxReader aReader = new DiskSequentialLastTxReader(theLogDir);

        // No handler is needed, because the reader keeps the last transaction id itself.
        aReader.read(Files.asByteSource(new File(theLogDir, LOGICAL_NAME + TX_EXT)), null);

        return aReader.getLastTx();
    }

    /**
     * <p>Returns the header of a log file.</p>
     *
     * @param theFile the file to read
     *
     * @return the log header read from the file
     *
     * @throws IOException if there is an error while reading the header
     */
    public static LogHeader<? extends LogFormat> getHeader(File theFile) throws IOException {
        // Only the header is read: it is the first entry of the log, written in entries as read() reads it.
        final List<LogHeader<? extends LogFormat>> aHeader = new ArrayList<>(1);
        try (InputStream aInput = java.nio.file.Files.newInputStream(getActualLogFile(theFile.toPath()))) {
            DiskTxLogDataInput.process(aInput, new DiskTxLogDataInput.EntryProcessor() {
                @Override
                public <T extends InputStream & DataInput> boolean process(T theEntry) throws IOException {
                    return !aHeader.add(LogFormats.readHeader(theEntry));
                }
            });
        }
        return aHeader.get(0);
    }

    public static File getLogsDir(File theHome, String theDb) {
        // LOGS_DIR begins with "/", so home /data and database "foo" give /data/foo/logs.
        return new File(theHome, theDb + LOGS_DIR);
    }

    private static final String ROTATED_RECORDS_NAME = "rotated";
    private static final String RECORDS_NAME = "records";

    public static Path getActualLogFile(Path theLocation) {
        // A directory gets the default file name inside it. Any other path, even a nonexistent
        // one, is used as the file itself.
        return java.nio.file.Files.isDirectory(theLocation) ? theLocation.resolve(RECORDS_NAME + TX_EXT) : theLocation;
    }

    public static Path getActualRotatedLogFile(Path theLocation) {
        // For a path that is not a directory, this returns the path unchanged.
        return java.nio.file.Files.isDirectory(theLocation) ? theLocation.resolve(ROTATED_RECORDS_NAME + RECORDS_NAME + TX_EXT) : theLocation;
    }

    /**
     * Reads a transaction log written in entries (a navigable disk log) from disk location, and
     * handles the data read with the log handler.
     */
    public static void read(Path diskTxLogFile, LogHandler logHandler) throws IOException {
        // Opening is deferred to the supplier, so the stream is opened and closed inside read().
        read(() -> java.nio.file.Files.newInputStream(getActualLogFile(diskTxLogFile)), logHandler);
    }

    /**
     * Reads a transaction log written in entries (a navigable disk log) from input, and handles
     * the data read with the log handler.
     */
    public static void read(IoSupplier<InputStream> diskTxLogInputSupplier, LogHandler logHandler) throws IOException {
        // The stream is closed even if processing or the handler throws.
        try (final InputStream diskTxLogInput = diskTxLogInputSupplier.get()) {
            DiskTxLogDataInput.process(diskTxLogInput, new DiskTxLogEntryProcessor(logHandler));
        }
    }

    /**
     * The entry processor used for reading log records.
     */
    private static class DiskTxLogEntryProcessor implements DiskTxLogDataInput.EntryProcessor {
        private final LogHandler logHandler;
        private LogHeader<?> header;
        private LogFormat format;

        private DiskTxLogEntryProcessor(LogHandler logHandler) {
            this.logHandler = logHandler;
        }

        @Override
        public <T extends InputStream & DataInput> boolean process(T logEntry) throws IOException {
            // The first entry is always the header; its format decodes every later record.
            if (header == null) {
                header = LogFormats.readHeader(logEntry);
                format = header.getFormat();
            } else {
                logHandler.handleRecord((TxLogRecord) format.readFrom(logEntry));
            }
            // Always true, so every entry in the log is handed to the handler.
            return true;
        }
    }
}
