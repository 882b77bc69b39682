/*
 * Resolves log file paths and reads a transaction log back. A location that is a directory maps to
 * a fixed file name inside it, and anything else is used as the file itself. Reading streams the
 * input through DiskTxLogDataInput: the first entry is parsed as the header, and its format
 * decodes each later entry into a record for the LogHandler. getHeader keeps what its own
 * processor parses as a header.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.IoSupplier;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.LogHeader;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DiskTxLogs {

    private static final String ROTATED_RECORDS_NAME = "rotated";
    private static final String RECORDS_NAME = "records";

    private static final String TX_EXT = ".log";

    /**
     * Throwing keeps this utility class from being instantiated, even through reflection.
     */
    private DiskTxLogs() {
        throw new AssertionError();
    }

    public static Path getActualLogFile(Path theLocation) {
        return Files.isDirectory(theLocation) ? theLocation.resolve(RECORDS_NAME + TX_EXT) : theLocation;
    }

    public static Path getActualRotatedLogFile(Path theLocation) {
        // Same rule as getActualLogFile, but with the rotated name; a path that is not a directory
        // comes back unchanged.
        return Files.isDirectory(theLocation) ? theLocation.resolve(ROTATED_RECORDS_NAME + RECORDS_NAME + TX_EXT) : theLocation;
    }

    /**
	 * Reads a transaction log from disk location, and handles the data read with the log handler.
	 *
	 * @throws IOException
	 */
	public static void read(Path diskTxLogFile, LogHandler logHandler) throws IOException {
		// The supplier resolves a directory to its records file and opens the stream only when the
		// other overload asks for it.
		read(() -> Files.newInputStream(getActualLogFile(diskTxLogFile)), logHandler);
	}

	/**
	 * Reads a transaction log from input, and handles the data read with the log handler.
	 *
	 * @throws IOException
	 */
	public static void read(IoSupplier<InputStream> diskTxLogInputSupplier, LogHandler logHandler) throws IOException {
		// The supplier is called inside try-with-resources, so the stream is closed after
		// processing, including when a handler throws.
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
            // The first entry must be the header; its format is kept and decodes every later entry
            // of this log.
            if (header == null) {
                header = LogFormats.readHeader(logEntry);
                format = header.getFormat();
            } else {
                logHandler.handleRecord(format.readFrom(logEntry));
            }
            return true;
        }
    }

    /**
     * Returns the header of a transaction log
     *
     * @throws IOException
     */
    public static LogHeader<? extends LogFormat> getHeader(Path logFile) throws IOException {
        // The path is opened as given; unlike read(Path, LogHandler), a directory is not resolved
        // to its records file.
        try (final InputStream aInput = Files.newInputStream(logFile)) {
            final HeaderReader headerReader = new HeaderReader();
            DiskTxLogDataInput.process(aInput, headerReader);
            // Stays null if the processor is never called, for example on an input with no
            // entries.
            return headerReader.header;
        }
    }

    private static class HeaderReader implements DiskTxLogDataInput.EntryProcessor {
        LogHeader<?> header;
        @Override
        public <T extends InputStream & DataInput> boolean process(T logEntry) throws IOException {
            header = LogFormats.readHeader(logEntry);
            return false;
        }
    }
}
