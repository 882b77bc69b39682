package com.selrobex.drasator.watchdog.impl;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityUtils;
import com.selrobex.drasator.watchdog.DatabaseMXBean;
import com.google.common.base.Throwables;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of {@link DatabaseMXBean}</p>
 */
public final class DatabaseMXBeanImpl implements DatabaseMXBean {

	private static Logger LOGGER = LoggerFactory.getLogger(DatabaseMXBeanImpl.class);

	/** The database we're monitoring */
	private final String mDb;

	/** number of open connections */
	private final AtomicLong mOpenConnections = new AtomicLong();

	/** number of open transactions */
	private final AtomicLong mOpenTransactions = new AtomicLong();

	/** number of active queries */
	private final AtomicLong mRunningQueries = new AtomicLong();

	/** Total query time -- this time is used to calculate the average running time of a query */
	private final AtomicLong mTotalQueryTime = new AtomicLong();

	/** Total query count -- this is used to calculate the average running time of a query */
	private final AtomicLong mTotalQueries = new AtomicLong();

	/** The kernel which manages the database we're monitoring */
	private final Kernel mKernel;

	/** A super user which monitors the database */
	private final Subject mKernelAccess;

	/**
	 * Create a new {@link DatabaseMXBeanImpl} monitoring the {@code theDb} database
	 *
	 * @param theKernel the kernel which manages the database; must not be {@code null}
	 * @param theDb     the database to monitor
	 */
	public DatabaseMXBeanImpl(Kernel theKernel, String theDb) {
		mDb = theDb;
		mKernel = theKernel;
		// Created once per bean; the kernel lookups below run as this subject by binding it to the
		// calling thread.
		mKernelAccess = DrasatorSecurityUtils.createSuperUser(theKernel.getSecurityManager());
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
	 * Mark the start of a query; this increments the number of running queries on the database
	 */
	public void startQuery() {
		mRunningQueries.incrementAndGet();
	}

	/**
	 * Mark a query as finished and update the running time
	 *
	 * @param theRuntime how long the query took to execute, in milliseconds
	 */
	public void finishQuery(long theRuntime) {
		// Each finishQuery should follow exactly one startQuery, or the running count drifts and
		// can drop below zero.
		mRunningQueries.decrementAndGet();
		mTotalQueries.incrementAndGet();
		// The runtime is in milliseconds and feeds getAverageQueryTime; a query that never
		// finishes adds nothing to either total.
		mTotalQueryTime.addAndGet(theRuntime);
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
	 * {@inheritDoc}
	 */
	@Override
	public long getOpenConnections() {
		return mOpenConnections.get();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getOpenTransactions() {
		return mOpenTransactions.get();
	}

	/**
	 * @return the size of the database
	 */
	@Override
	public long getSize() {
		// Starts as null so the finally block closes only a connection that was actually opened.
		DatabaseConnection aConn = null;
		try {
			aConn = getConnection();
			return aConn.size();
		}
		catch (DrasatorAuthenticationException e) {
			LOGGER.error("Authentication error: ", e);
			throw Throwables.propagate(e);
		}
		catch (DrasatorAuthorizationException e) {
			LOGGER.error("Authorization exception: ", e);
			throw Throwables.propagate(e);
		}
		catch (DrasatorException e) {
			LOGGER.error("Exception while getting size for DB: " + mDb, e);
			return 0;
		}
		catch (DatabaseException e) {
			LOGGER.error("Exception while getting size for DB: " + mDb, e);
			return 0;
		}
		finally {
			close(aConn);
			ThreadContext.unbindSubject();
		}
	}

	/**
	 * Close failures are logged at debug level only, so they never replace the size or exception
	 * already produced by getSize.
	 */
	private static void close(DatabaseConnection theConnection) {
		if (theConnection != null) {
			try {
				theConnection.close();
			}
			catch (Exception e) {
				LOGGER.debug("There was an unexpected error while closing the database connection", e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getStatus() {
		try {
			// Only a DrasatorException maps to "N/A"; any other exception from the lookup reaches
			// the caller.
			return isOnline() ? "Online" : "Offline";
		}
		catch (DrasatorException e) {
			LOGGER.error("Exception while getting online status for DB: " + mDb, e);
			return "N/A";
		}
	}

	@Override
	public long getRunningQueries() {
		return mRunningQueries.get();
	}

	@Override
	public double getAverageQueryTime() {
		// With no finished queries this returns 0 instead of dividing by zero; 3000 ms over 4
		// queries gives 750.
		return mTotalQueries.get() == 0 ? 0 : (double) mTotalQueryTime.get() / mTotalQueries.get();
	}

	/**
	 * @return the queries per second that this database can serve; 1000 divided by the average query time
	 */
	@Override
	public double getQueriesPerSecond() {
		// An average of 250 ms gives 4.0 queries per second; an average of 0 gives 0 instead of
		// infinity.
		return Double.compare(getAverageQueryTime(), 0) == 0 ? 0 : (double) 1000 / getAverageQueryTime();
	}

	private boolean isOnline() throws DrasatorException {
		// Unbound in the finally block so the super-user subject does not stay attached to this
		// thread after the lookup.
		ThreadContext.bind(mKernelAccess);
		try {
			return getKernel().getOptions(mDb, Collections.singleton(DatabaseOptions.ONLINE)).get(DatabaseOptions.ONLINE).booleanValue();
		}
		finally {
			ThreadContext.unbindSubject();
		}
	}

	private Kernel getKernel() {
		return mKernel;
	}

	private DatabaseConnection getConnection() throws DrasatorException {
		ThreadContext.bind(mKernelAccess);
		return getKernel().getConnection(mDb, null, ReasoningType.NONE, true);
	}
}
