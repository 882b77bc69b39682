package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CliException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.StreamHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAppStartCommand extends AbstractDrasatorCommand<Void> {
	private static Logger LOGGER = LoggerFactory.getLogger(AbstractAppStartCommand.class);
	public static final String SERVER_START_LOG_FILE_PROPERTY = "SERVER_START_LOG";
	public static final String SERVER_START_LOG_MARKER = "+++++SUCCESS+++++";
	/**
	 * Bind server to all available network addresses.
	 */
	public static final String DEFAULT_BIND_ADDRESS = "0.0.0.0";

	/**
	 * Prints a string at the end of the start process to indicate successful
	 * start of the server.
	 * <p>
	 * The line is saved in a file to allow server scripts to know that the
	 * server process has completely started and ready.
	 */
	protected void printMarker() throws CliException {
		// The file name comes from the process environment, not a system property. When the
		// variable is unset, no marker is written at all.
		String serverStartLogFileName = System.getenv().get(SERVER_START_LOG_FILE_PROPERTY);
		if (serverStartLogFileName != null) {
			File serverStartLogFile = new File(serverStartLogFileName);
			// The file must already exist, so the marker is only written where the caller prepared
			// a file. A missing file fails the start with a CliException.
			if (!serverStartLogFile.exists()) {
				throw new CliException(get("server.error.logfilenotexists", serverStartLogFile));
			} else {
				try {
					// FileWriter opens without append, so the file ends up holding only the
					// marker. A write failure is only logged and does not fail the start.
					final FileWriter fw = new FileWriter(serverStartLogFile);
					fw.write(SERVER_START_LOG_MARKER);
					fw.flush();
					fw.close();
				} catch (final IOException e) {
					LOGGER.error("The server start log file could not be saved.");
				}
			}
		}
	}

	/**
	 * Redirects sys out to the provided log file.
	 */
	public static class OutputRedirection {
		private static final String NO_LOG_FILE = "-";
		private PrintStream mRealSysOut;
		private ByteArrayOutputStream mTempOut;
		private final String mHome;
		private final String mLogFile;

		/**
		 * When the log file is "-", System.out is left untouched and start and stop do nothing.
		 */
		public OutputRedirection(String theHome, String theLogFile) {
			mHome = theHome;
			mLogFile = theLogFile;
			if (isRedirectionDisabled()) {
				return;
			}
			this.mRealSysOut = System.out;
			// store output in memory until the stream is ready
			mTempOut = new ByteArrayOutputStream();
			// Anything printed between construction and start() is held in this buffer.
			final PrintStream aTempOut = new PrintStream(mTempOut);
			System.setOut(aTempOut);
		}

		private boolean isRedirectionDisabled() {
			return mLogFile.equals(NO_LOG_FILE);
		}

		public void start() throws FileNotFoundException {
			if (isRedirectionDisabled()) {
				return;
			}
			// allow absolute path
			File aLogFile = new File(mLogFile);
			// A relative log path resolves against the home directory. The file is opened in
			// append mode.
			if (!aLogFile.isAbsolute()) {
				aLogFile = new File(mHome, mLogFile);
			}
			final PrintStream aStream = new PrintStream(new FileOutputStream(aLogFile, true));
			System.setOut(aStream);
			// Both stdout and stderr go to the log from here on.
			System.setErr(aStream);
			redirectConsoleLogger(aStream);
			// Replays the buffered startup output into the log and onto the original stdout.
			flush();

			try {
				// The resolved path is reported on the original stdout, not in the log. If the
				// canonical path cannot be computed, nothing is printed.
				mRealSysOut.println("LOG_FILE=" + aLogFile.getCanonicalPath());
			} catch (IOException e) {
			}
		}

		/**
		 * Swaps every ConsoleHandler on the root java.util.logging logger for a StreamHandler on
		 * the log stream. Formatter, filter, level and error manager are carried over, and other
		 * handlers are left in place.
		 */
		private void redirectConsoleLogger(OutputStream theStream) {
			java.util.logging.Logger logger = java.util.logging.Logger.getLogger(""); //get the top Logger
			Handler[] handlers = logger.getHandlers();
			for (Handler handler : handlers) {
				if (handler instanceof ConsoleHandler) {
					logger.removeHandler(handler);
					StreamHandler newHandler = new StreamHandler(theStream, handler.getFormatter());
					newHandler.setErrorManager(handler.getErrorManager());
					newHandler.setFilter(handler.getFilter());
					newHandler.setLevel(handler.getLevel());
					logger.addHandler(newHandler);
				}
			}
		}

		public void stop() {
			if (isRedirectionDisabled()) {
				return;
			}
			flush();
			// Only stdout is restored. stderr keeps writing to the log stream.
			System.setOut(mRealSysOut);
		}

		private void flush() {
			// The buffer is reset after each call, so captured output is emitted only once,
			// decoded with the platform default charset.
			String aStartMsg = new String(mTempOut.toByteArray());
			mTempOut.reset();
			System.out.println(aStartMsg);
			mRealSysOut.print(aStartMsg);
		}
	}
}
