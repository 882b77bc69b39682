package com.selrobex.drasator.watchdog;

/**
 * <p>
 * An interface for a JMX bean that contains common metrics for use to monitor whether or not a
 * Drasator database is behaving correctly.  Each database in Drasator will have its own bean for
 * which you can retrieve monitoring data using a JMX client such as jconsole.
 * </p>
 */
public interface DatabaseMXBean {

	/**
	 * Returns the number of open connections to this database.
	 *
	 * @return the number of open connections to this database
	 */
	public long getOpenConnections();

	/**
	 * Returns the number of open transactions to this database.
	 *
	 * @return the number of transactions against this database
	 * @see #getOpenConnections()
	 */
	public long getOpenTransactions();

	/**
	 * Returns the size of this database.
	 *
	 * @return the size of this database
	 */
	public long getSize();

	/**
	 * Returns the status of this database.
	 *
	 * @return the status of this database
	 */
	public String getStatus();

	/**
	 * Returns the number of queries currently running against this database.
	 *
	 * @return the number of queries currently running against this database
	 */
	public long getRunningQueries();

	/**
	 * Returns the average time for queries.
	 *
	 * @return the average time for queries
	 */
	public double getAverageQueryTime();

	/**
	 * Returns the average number of queries began per second.
	 *
	 * @return the average number of queries began per second
	 */
	public double getQueriesPerSecond();
}
