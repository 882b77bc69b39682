package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.io.MultiOutputStream;
import com.selrobex.drasator.cli.CliException;

import io.airlift.command.Option;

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
	public static final String DRASATOR_LOG_FILE = SystemUtil.getProperty("DRASATOR_LOG", "drasator.log");
	public static final String SERVER_START_LOG_MARKER = "+++++SUCCESS+++++";
	public static final String DEFAULT_BIND_ADDRESS = "0.0.0.0";

	/** Flag to start this application in the foreground. */
	@Option(name = { "--foreground" }, description = "Flag to start this application in the foreground.", title = "foreground", arity = 0)
	public boolean mIsForeground = false;

	protected void printMarker() throws CliException {
		// Read from the environment, not system properties; when unset, no marker is written.
		String serverStartLogFileName = System.getenv().get(SERVER_START_LOG_FILE_PROPERTY);
		if (serverStartLogFileName != null) {
			File serverStartLogFile = new File(serverStartLogFileName);
			// The file must already exist and is overwritten with the marker; write failures are
			// only logged.
			if (!serverStartLogFile.exists()) {
				throw new CliException(get("server.error.logfilenotexists", serverStartLogFile));
			}
			try (FileWriter fw = new FileWriter(serverStartLogFile)) {
				fw.write(SERVER_START_LOG_MARKER);
			} catch (IOException e) {
				LOGGER.error("The server start log file could not be saved.");
			}
		}
	}

	protected static class OutputRedirection {
		private static final String NO_LOG_FILE = "-";

		private final OutputStream mLogFile;

		/**
		 * Set by the (home, log file) form only: output is held in memory until start() opens the log file.
		 */
		private final String mHome;
		private final String mLogFileName;
		private PrintStream mRealSysOut;
		private ByteArrayOutputStream mTempOut;

		/**
		 * Holds what is printed in memory until {@link #start()} opens the log file (relative to the home unless
		 * absolute). When the log file is "-", System.out is left untouched and start and stop do nothing.
		 */
		public OutputRedirection(final String theHome, final String theLogFile) {
			mLogFile = null;
			mHome = theHome;
			mLogFileName = theLogFile;
			if (isRedirectionDisabled()) {
				return;
			}
			mRealSysOut = System.out;
			mTempOut = new ByteArrayOutputStream();
			System.setOut(new PrintStream(mTempOut));
		}

		private boolean isRedirectionDisabled() {
			return mLogFileName == null || mLogFileName.equals(NO_LOG_FILE);
		}

		/**
		 * Sends stdout, stderr and the console logger to the log file, and writes there (and on the real stdout)
		 * what was printed since construction.
		 */
		public void start() throws FileNotFoundException {
			if (isRedirectionDisabled()) {
				return;
			}
			File aLogFile = new File(mLogFileName);
			if (!aLogFile.isAbsolute()) {
				aLogFile = new File(mHome, mLogFileName);
			}
			final PrintStream aStream = new PrintStream(new FileOutputStream(aLogFile, true));
			System.setOut(aStream);
			System.setErr(aStream);
			redirectConsoleLogger(aStream);
			flush();

			try {
				mRealSysOut.println("LOG_FILE=" + aLogFile.getCanonicalPath());
			}
			catch (IOException e) {
				LOGGER.debug("Cannot resolve the log file path {}", aLogFile, e);
			}
		}

		/**
		 * Swaps every ConsoleHandler of the root java.util.logging logger for a StreamHandler on the log stream.
		 */
		private void redirectConsoleLogger(final OutputStream theStream) {
			final java.util.logging.Logger aLogger = java.util.logging.Logger.getLogger("");
			for (Handler aHandler : aLogger.getHandlers()) {
				if (aHandler instanceof ConsoleHandler) {
					aLogger.removeHandler(aHandler);
					final StreamHandler aNewHandler = new StreamHandler(theStream, aHandler.getFormatter());
					aNewHandler.setErrorManager(aHandler.getErrorManager());
					aNewHandler.setFilter(aHandler.getFilter());
					aNewHandler.setLevel(aHandler.getLevel());
					aLogger.addHandler(aNewHandler);
				}
			}
		}

		/**
		 * Restores stdout; stderr keeps writing to the log.
		 */
		public void stop() {
			if (isRedirectionDisabled()) {
				return;
			}
			flush();
			System.setOut(mRealSysOut);
		}

		private void flush() {
			final String aStartMsg = new String(mTempOut.toByteArray());
			mTempOut.reset();
			System.out.println(aStartMsg);
			mRealSysOut.print(aStartMsg);
		}

		public OutputRedirection(final String home) {
			mHome = null;
			mLogFileName = null;
			mLogFile = createLogFile(home);
			// If the log cannot be opened, System.out is left unchanged and redirectAll does
			// nothing.
			if (mLogFile != null) {
				final PrintStream aRealSysOut = System.out;
				final PrintStream aMultiplexingOut =
						new PrintStream(MultiOutputStream.create(aRealSysOut, mLogFile));
				System.setOut(aMultiplexingOut);
			}
		}

		private OutputStream createLogFile(final String home) {
			final File aLogFile = new File(home, DRASATOR_LOG_FILE);
			try {
				// Append mode keeps earlier log content across starts.
				return new FileOutputStream(aLogFile, true);
			} catch (FileNotFoundException e) {
				LOGGER.error("Cannot enable logging to {}: " + e.getMessage(), aLogFile, e);
				return null;
			}
		}

		public void redirectAll() {
			if (mLogFile != null) {
				// Flush first so text still buffered in the console-and-log stream is written
				// before output switches to the log file alone.
				System.out.flush();
				// From here on, stdout and stderr both go only to the log file, not the console.
				final PrintStream mRedirectStream = new PrintStream(mLogFile);
				System.setOut(mRedirectStream);
				System.setErr(mRedirectStream);
			}
		}
	}
}
