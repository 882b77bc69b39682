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

/**
 * <p>Utility functions allowing to read disk transaction log files.</p>
 */
public final class DiskTxLogs {

	private DiskTxLogs() {
		// Throwing here also blocks instantiation through reflection, not only from outside the
		// class.
		throw new AssertionError();
	}

	private static final String TX_EXT = ".log";

	private static final String RECORDS_NAME = "records";

	/**
	 * <p>In case <code>theLocation</code> is a directory, replaces it with a file inside this directory.
	 * Otherwise returns <code>theLocation</code> unmodified.</p>
	 */
	public static Path getActualLogFile(final Path theLocation) {
		if (Files.isDirectory(theLocation)) {
			return theLocation.resolve(RECORDS_NAME + TX_EXT);
		}
		else {
			return theLocation;
		}
	}

	/**
	 * <p>Reads a disk transaction log from the specified location and notifies <code>logHandler</code> of every entry.</p>
	 * <p>If the provided location is directory, {@code records.log} is read from it.</p>
	 */
	public static void read(Path diskTxLogFile,
	                        LogHandler logHandler) throws IOException {
		// The path is resolved and the file opened only when the supplier is called, so a
		// directory is read as its records.log.
		read(() -> Files.newInputStream(getActualLogFile(diskTxLogFile)), logHandler);
	}

	/**
	 * <p>Reads log entries from the stream supplied by <code>diskTxLogInputSupplier</code>
	 * and notifies <code>logHandler</code> of every entry.</p>
	 */
	public static void read(IoSupplier<InputStream> diskTxLogInputSupplier,
	                        LogHandler logHandler) throws IOException {
		// The stream is closed even when the handler or the entry parsing throws.
		try (InputStream diskTxLogInput = diskTxLogInputSupplier.get()) {
			DiskTxLogDataInput.process(diskTxLogInput, new DiskTxLogEntryProcessor(logHandler));
		}
	}

	private static class DiskTxLogEntryProcessor implements DiskTxLogDataInput.EntryProcessor {
		private final LogHandler logHandler;
		private LogHeader<?> header;
		private LogFormat format;

		private DiskTxLogEntryProcessor(LogHandler logHandler) {
			this.logHandler = logHandler;
		}

		@Override
		public <T extends InputStream & DataInput> boolean process(T logEntry) throws IOException {
			// The first entry is always the header; the format it names decodes every later entry
			// of this log.
			if (header == null) {
				header = LogFormats.readHeader(logEntry);
				format = header.getFormat();
			}
			else {
				logHandler.handleRecord(format.readFrom(logEntry));
			}
			return true;
		}
	}

	/**
	 * Reads and returns the header of the specified log file.
	 */
	public static LogHeader<? extends LogFormat> getHeader(Path logFile) throws IOException {
		try (InputStream logInput = Files.newInputStream(logFile)) {
			HeaderReader headerReader = new HeaderReader();
			DiskTxLogDataInput.process(logInput, headerReader);
			// Stays null if the reader was never given an entry.
			return headerReader.header;
		}
	}

	private static class HeaderReader implements DiskTxLogDataInput.EntryProcessor {

		LogHeader<?> header;

		@Override
		public <T extends InputStream & DataInput> boolean process(T logEntry) throws IOException {
			// Returning false ends processing, so the records after the header are never parsed.
			header = LogFormats.readHeader(logEntry);
			// stop after header is read
			return false;
		}
	}
}
