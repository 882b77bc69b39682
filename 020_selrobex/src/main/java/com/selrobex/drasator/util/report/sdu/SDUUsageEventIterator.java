package com.selrobex.drasator.util.report.sdu;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterators;
import com.selrobex.common.base.AutoCloser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterator that reads SDU usage events from one or more log files sequentially.
 * Files are processed in the order given (rotated files oldest-first, then the active file)
 * and events are parsed lazily as {@link #hasNext()}/{@link #next()} are called.
 * <p>
 * Each {@link SDUUsageEvent} can be a source of sensitive information due to the query
 * text, username, ip address, etc
 */
public class SDUUsageEventIterator implements Iterator<SDUUsageEvent>, Closeable {

	private static final Logger LOGGER = LoggerFactory.getLogger(SDUUsageEventIterator.class);
	private static final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Buffer for early termination: events beyond endTime + this value stop processing.
	 */
	private static final long EARLY_TERMINATION_BUFFER_MS = 5 * 60 * 1000; // 5 minutes

	/**
	 * Maximum number of parse failure warnings to log per file.
	 * Suppresses repeated warnings for malformed files to avoid log spam.
	 */
	private static final int MAX_PARSE_WARNINGS_PER_FILE = 5;

	/** Tracks a log file plus its cached time range to avoid redundant scans. */
	private static class OpenLogFile implements Closeable {
		final Path path;
		final BufferedReader reader;
		SDULogFileMetadata.FileTimeRange timeRange; // lazily computed

		OpenLogFile(Path thePath, BufferedReader theReader) {
			path = thePath;
			reader = theReader;
		}

		SDULogFileMetadata.FileTimeRange getTimeRange() {
			if (timeRange == null) {
				timeRange = SDULogFileMetadata.getFileTimeRange(path);
			}
			return timeRange;
		}

		@Override
		public void close() throws IOException {
			reader.close();
		}
	}

	private final List<OpenLogFile> mOpenLogFiles;
	private final Long mStartTime;
	private final Long mEndTime;
	private final Long mEndTimeThreshold;  // endTime + buffer, for early termination
	private final Iterator<SDUUsageEvent> mConcatenatedFileIterator;
	private boolean mExhausted = false;

	/**
	 * Creates a new iterator over the specified log files.
	 *
	 * @param theLogFiles  list of log file paths (should be sorted with rotated files in order,
	 *                     then the active file last)
	 * @param theStartTime optional start time in epoch millis (inclusive)
	 * @param theEndTime   optional end time in epoch millis (inclusive)
	 */
	public SDUUsageEventIterator(List<Path> theLogFiles, Long theStartTime, Long theEndTime) {
		mStartTime = theStartTime;
		mEndTime = theEndTime;
		// Pre-compute threshold for early termination (endTime + buffer)
		mEndTimeThreshold = theEndTime != null ? theEndTime + EARLY_TERMINATION_BUFFER_MS : null;

		// Pre-open all files
		mOpenLogFiles = new ArrayList<>(theLogFiles.size());
		// Files are opened before iteration starts. The list exists before the loop, so if one
		// open fails, the files already opened are closed before the exception is rethrown.
		try {
			for (Path logFile : theLogFiles) {
				BufferedReader reader = openFile(logFile);
				mOpenLogFiles.add(new OpenLogFile(logFile, reader));
				LOGGER.debug("Pre-opened SDU usage log file: {}", logFile);
			}
		} catch (IOException e) {
			closeAllFiles();
			throw new UncheckedIOException("Error opening SDU usage log files", e);
		}

		// Iterators.concat asks for the next file only once the current one is used up, so skip
		// and stop decisions are made lazily, one file at a time.
		mConcatenatedFileIterator = Iterators.concat(createFileIterators());
	}

	/**
	 * Compression is chosen only by the ".gz" suffix, and every file is read as UTF-8.
	 */
	private static BufferedReader openFile(Path theLogFile) throws IOException {
		boolean isCompressed = theLogFile.getFileName().toString().endsWith(".gz");
		InputStream inputStream = Files.newInputStream(theLogFile);
		if (isCompressed) {
			try {
				inputStream = new GZIPInputStream(inputStream);
			} catch (IOException e) {
				AutoCloser.closeSuppressedBy(e, inputStream);
				throw e;
			}
		}
		return new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
	}

	private Iterator<Iterator<SDUUsageEvent>> createFileIterators() {
		return new Iterator<>() {
			private int mIndex = 0;
			private OpenLogFile mNextFile = null;

			@Override
			public boolean hasNext() {
				// mExhausted is shared with SingleFileIterator and close(). Once early termination
				// or close() sets it, no further files are handed out.
				if (mExhausted) {
					return false;
				}

				// A file found by an earlier hasNext() is kept here, so repeated hasNext() calls
				// do not advance mIndex and skip files.
				if (mNextFile != null) {
					return true;
				}

				mNextFile = findNextFile();
				return mNextFile != null;
			}

			@Override
			public Iterator<SDUUsageEvent> next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				OpenLogFile file = mNextFile;
				mNextFile = null;
				return new SingleFileIterator(file);
			}

			private OpenLogFile findNextFile() {
				while (mIndex < mOpenLogFiles.size()) {
					// mIndex advances before the checks, so a skipped or closed file is never
					// visited again.
					OpenLogFile openFile = mOpenLogFiles.get(mIndex++);
					// A null first or last timestamp means the range is unknown, and that check is
					// bypassed so the file is read line by line.
					SDULogFileMetadata.FileTimeRange timeRange = openFile.getTimeRange();

					// File entirely before start time - skip
					if (timeRange.getLastTimestamp() != null && mStartTime != null
						&& timeRange.getLastTimestamp() < mStartTime) {
						LOGGER.debug("Skipping file {} - all events before start time (last={}, start={})",
							openFile.path, timeRange.getLastTimestamp(), mStartTime);
						closeQuietly(openFile);
						continue;
					}

					// File entirely after end threshold - stop iteration entirely
					// Use threshold (endTime + buffer) to align with per-line early termination
					if (timeRange.getFirstTimestamp() != null && mEndTimeThreshold != null
						&& timeRange.getFirstTimestamp() > mEndTimeThreshold) {
						LOGGER.debug("Stopping at file {} - all remaining events after end time (first={}, end={})",
							openFile.path, timeRange.getFirstTimestamp(), mEndTime);
						closeQuietly(openFile);
						// This relies on the files being in time order. Files after this one are
						// left open until close() releases them.
						mExhausted = true;
						return null;
					}

					LOGGER.debug("Processing SDU usage log file: {}", openFile.path);
					return openFile;
				}

				return null;
			}
		};
	}

	@Override
	public boolean hasNext() {
		// close() also sets mExhausted, so hasNext() is false after close even though the
		// concatenated iterator was never drained.
		if (mExhausted) {
			return false;
		}
		return mConcatenatedFileIterator.hasNext();
	}

	@Override
	public SDUUsageEvent next() {
		if (!hasNext()) {
			throw new NoSuchElementException("No more SDU usage events");
		}
		return mConcatenatedFileIterator.next();
	}

	@Override
	public void close() throws IOException {
		closeAllFiles();
		mExhausted = true;
	}

	private void closeAllFiles() {
		for (OpenLogFile openFile : mOpenLogFiles) {
			closeQuietly(openFile);
		}
	}

	/**
	 * Close failures are only logged, so one bad file does not stop the others from being closed.
	 */
	private void closeQuietly(OpenLogFile theFile) {
		try {
			theFile.close();
		} catch (IOException e) {
			LOGGER.warn("Error closing SDU usage log file: {}", theFile.path, e);
		}
	}

	/**
	 * Both bounds are inclusive, and a null bound means that side is open.
	 */
	private boolean isWithinTimeRange(long theEpochTime) {
		if (mStartTime != null && theEpochTime < mStartTime) {
			return false;
		}
		return mEndTime == null || theEpochTime <= mEndTime;
	}

	/** Returns true if all events in the file fall within the requested time range. */
	private boolean isFileFullyWithinRange(SDULogFileMetadata.FileTimeRange theTimeRange) {
		// This compares against mEndTime, not the buffered threshold. A file ending inside the
		// buffer still gets per-line checks.
		if (mStartTime == null && mEndTime == null) {
			return true; // No filter - all events included
		}
		if (theTimeRange.getFirstTimestamp() == null || theTimeRange.getLastTimestamp() == null) {
			return false; // Unknown range - must check per-line
		}
		boolean afterStart = mStartTime == null || theTimeRange.getFirstTimestamp() >= mStartTime;
		boolean beforeEnd = mEndTime == null || theTimeRange.getLastTimestamp() <= mEndTime;
		return afterStart && beforeEnd;
	}

	/** Reads a single log file, applying time filters and parsing events lazily. */
	private class SingleFileIterator implements Iterator<SDUUsageEvent> {
		private final OpenLogFile mFile;
		private final boolean mSkipTimestampCheck;  // true if file fully within range
		private int mParseFailures = 0;
		private SDUUsageEvent mNextEvent = null;
		private boolean mFileExhausted = false;

		SingleFileIterator(final OpenLogFile theFile) {
			mFile = theFile;
			// If the file is entirely within the time range, skip per-line timestamp checks
			mSkipTimestampCheck = isFileFullyWithinRange(theFile.getTimeRange());
			if (mSkipTimestampCheck) {
				LOGGER.debug("File {} is fully within time range - skipping per-line timestamp checks", theFile.path);
			}
		}

		@Override
		public boolean hasNext() {
			// mExhausted is checked first, so early termination stops this file and every later
			// one.
			if (mExhausted || mFileExhausted) {
				return false;
			}

			if (mNextEvent != null) {
				return true;
			}

			mNextEvent = fetchNextEvent();
			return mNextEvent != null;
		}

		@Override
		public SDUUsageEvent next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			SDUUsageEvent event = mNextEvent;
			mNextEvent = null;
			return event;
		}

		private SDUUsageEvent fetchNextEvent() {
			try {
				String line;
				while ((line = mFile.reader.readLine()) != null) {
					// Blank lines are skipped without counting as parse failures.
					if (line.isBlank()) {
						continue;
					}

					// Only perform timestamp checks if file is partially within range
					if (!mSkipTimestampCheck && (mStartTime != null || mEndTime != null)) {
						// A line with no extractable epoch is not filtered by time and goes
						// straight to the JSON parser.
						Long epochTime = SDULogFileMetadata.extractEpoch(line);
						if (epochTime != null) {
							// Early termination: event is beyond endTime + buffer
							// Since files are sorted by time, all subsequent events will also be out of range
							if (mEndTimeThreshold != null && epochTime > mEndTimeThreshold) {
								LOGGER.debug("Early termination in {}: event time {} past end threshold",
									mFile.path, epochTime);
								// The reader stays open here and is released by close().
								mExhausted = true;
								mFileExhausted = true;
								return null;
							}
							// Events between mEndTime and the threshold are dropped but reading
							// continues. This tolerates lines up to 5 minutes (300000 ms) out of
							// order.
							if (!isWithinTimeRange(epochTime)) {
								continue;
							}
						}
					}

					try {
						return objectMapper.readValue(line, SDUUsageEvent.class);
					} catch (JsonProcessingException e) {
						// Failures are counted for the whole file, but only the first five are
						// logged. For example, 12 failures give 5 warnings plus a summary of 7
						// more. The summary is only reached when the file is read to its end, not
						// on early termination.
						mParseFailures++;
						if (mParseFailures <= MAX_PARSE_WARNINGS_PER_FILE) {
							LOGGER.warn("Failed to parse SDU usage log line in {}: {}", mFile.path, line, e);
						}
						// Continue to next line
					}
				}

				// If we hit the warning limit, log a summary
				if (mParseFailures > MAX_PARSE_WARNINGS_PER_FILE) {
					LOGGER.warn("Suppressed {} additional parse failure warnings in {}",
						mParseFailures - MAX_PARSE_WARNINGS_PER_FILE, mFile.path);
				}

				// The reader is not closed here. close() releases every file.
				mFileExhausted = true;
				return null;
			} catch (IOException e) {
				// Iterator methods cannot throw checked exceptions, so read errors surface as
				// UncheckedIOException.
				throw new UncheckedIOException("Error reading SDU usage log file: " + mFile.path, e);
			}
		}
	}
}
