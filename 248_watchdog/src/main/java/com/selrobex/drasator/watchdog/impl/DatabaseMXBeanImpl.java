package com.selrobex.drasator.watchdog.impl;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.event.DatabaseConnectionEvent;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.watchdog.DatabaseMXBean;
import com.google.common.base.Throwables;
import com.google.common.eventbus.Subscribe;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide information about a database
 */
public final class DatabaseMXBeanImpl implements DatabaseMXBean {

	/**
	 * Logger
	 */
	private static Logger LOGGER = LoggerFactory.getLogger(DatabaseMXBeanImpl.class);

	/**
	 * The database
	 */
	private final String mDb;

	private final AtomicLong mOpenConnections = new AtomicLong();
	private final AtomicLong mOpenTransactions = new AtomicLong();
	private final AtomicLong mRunningQueries = new AtomicLong();
	private final AtomicLong mTotalQueryTime = new AtomicLong();
	private final AtomicLong mTotalQueries = new AtomicLong();

	/**
	 * The kernel instance.
	 */
	private final Kernel mKernel;

	/**
	 * {@code Subject} used for executing requests against the Kernel
	 */
	private final Subject mKernelAccess;

	public DatabaseMXBeanImpl(Kernel theKernel, String theDb) {
		mDb = theDb;
		mKernel = theKernel;
		// One super user subject is created here and reused, so monitoring reads do not depend on
		// the caller's own permissions. The close of a kernel connection logs out the subject that
		// opened it: this one ignores the logout, as it serves the next read too.
		mKernelAccess = ShiroUtils.withoutLogout(ShiroUtils.createSuperUser(theKernel.getSecurityManager()));
	}

	/**
	 * Increment the number of open connections on the database
	 */
	public void connectionOpened() {
		mOpenConnections.incrementAndGet();
	}

	/**
	 * Decrement the number of open connections on the database
	 */
	public void connectionClosed() {
		mOpenConnections.decrementAndGet();
	}

	/**
	 * Increment the number of running transactions on the database
	 */
	public void transactionStarted() {
		mOpenTransactions.incrementAndGet();
	}

	/**
	 * Decrement the number of running transactions on the database
	 */
	public void transactionFinished() {
		mOpenTransactions.decrementAndGet();
	}

	/**
	 * Each call must be paired with one finishQuery call, or the running count drifts.
	 */
	public void startQuery() {
		mRunningQueries.incrementAndGet();
	}

	public void finishQuery(long theRuntime) {
		mRunningQueries.decrementAndGet();
		mTotalQueries.incrementAndGet();
		mTotalQueryTime.addAndGet(theRuntime);
	}

	@Subscribe
	public void handleDatabaseTxEvent(DatabaseConnectionEvent theTxEvent) {
		// The event's counts replace the stored values rather than adding to them, so a missed
		// event is corrected by the next one.
		mOpenTransactions.set(theTxEvent.getOpenTransactions());
		mOpenConnections.set(theTxEvent.getOpenConnections());
	}

	/**
	 * @return the number of currently open connections
	 */
	public long getOpenConnections() {
		return mOpenConnections.get();
	}

	/**
	 * @return the number of read and write transactions currently open on the database
	 */
	public long getOpenTransactions() {
		return mOpenTransactions.get();
	}

	/**
	 * Return the size of the database
	 *
	 * @return the size of the database
	 */
	public long getSize() {
		DatabaseConnection aConn = null;
		try {
			aConn = getConnection();

			return aConn.size();
		}
		catch (DrasatorAuthenticationException e) {
			LOGGER.error("Authentication error: ", e);
			// Security failures are rethrown instead of being reported as a size of 0.
			throw Throwables.propagate(e);
		}
		catch (DrasatorAuthorizationException e) {
			LOGGER.error("Authorization exception: ", e);
			throw Throwables.propagate(e);
		}
		catch (DrasatorException e) {
			LOGGER.error("Exception while getting size for DB: " + mDb, e);
		}
		finally {
			// Runs on every path, including rethrown security errors. close() swallows its own
			// failure so it cannot hide the original exception.
			close(aConn);
		}

		// Reached only after the last catch has logged its exception; callers then see 0 rather
		// than an error.
		return 0;
	}

	/**
	 * Close the connection, safely, ensuring no exception is thrown
	 *
	 * @param theConnection the connection to close
	 */
	private static void close(final DatabaseConnection theConnection) {
		if (theConnection != null) {
			try {
				theConnection.close();
			}
			catch (final Exception e) {
				LOGGER.debug("There was an unexpected error while closing the database connection", e);
			}
		}
	}

	public String getStatus() {
		try {
			return isOnline() ? "Online" : "Offline";
		}
		catch (DrasatorException e) {
			LOGGER.error("Exception while getting online status for DB: " + mDb, e);
		}

		// "N/A" keeps a failed lookup distinct from a database that is really offline.
		return "N/A";
	}

	public long getRunningQueries() {
		return mRunningQueries.get();
	}

	public double getAverageQueryTime() {
		// The zero guard avoids 0/0. For example, 3 queries totalling 900 give 300.0.
		return mTotalQueries.get() == 0 ? 0 : (double) mTotalQueryTime.get() / (double) mTotalQueries.get();
	}

	public double getQueriesPerSecond() {
		// This is the inverse of the average time: an average of 250 gives 4.0. An average of zero
		// reports 0 instead of infinity.
		return Double.compare(getAverageQueryTime(), 0.0d) == 0 ? 0.0d : 1000d/getAverageQueryTime();
	}

	/**
	 * Return whether or not the database is online
	 *
	 * @return whether or not the database is online
	 * @throws DrasatorException if there was any error while communicating with the kernel
	 */
	private boolean isOnline() throws DrasatorException {
		// Kernel calls act as the subject bound to the current thread. The super user is bound
		// here and unbound in finally, so that identity does not stay on the caller's thread
		// afterwards.
		ThreadContext.bind(mKernelAccess);
		try {
			return getKernel().getOptions(mDb, Collections.singleton(DatabaseOptions.ONLINE)).get(DatabaseOptions.ONLINE);
		}
		finally {
			ThreadContext.unbindSubject();
		}
	}

	/**
	 * @return the kernel instance
	 */
	private Kernel getKernel() {
		return mKernel;
	}

	/**
	 * Creates a connection to the database using the super user's identity.
	 *
	 * @return a connection to the database for the super user
	 * @throws DrasatorException if there is a problem communicating with the kernel
	 */
	private DatabaseConnection getConnection() throws DrasatorException {
		ThreadContext.bind(mKernelAccess);
		try {
			return getKernel().getConnection(mDb, null, false, true);
		}
		finally {
			ThreadContext.unbindSubject();
		}
	}
}
