package com.selrobex.drasator.query;

import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.QueryExecutionFailure;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * A group of operations that can be performed on all Drasator queries. This is the super-type of all types of queries, including update
 * queries.
 */
public interface Query<T> {
	/**
	 * Return the dataset over which the query will be evaluated.
	 *
	 * @return the dataset over which the query will be evaluated
	 */
	Dataset getDataset();

	/**
	 * Set the dataset to be used by this query.
	 *
	 * @param theDataset the dataset to which future evaluations should be applied
	 * @return this
	 */
	Query<T> dataset(Dataset theDataset);

	/**
	 * Return Drasator's query plan for this query. If {@code theVerbose} is {@code true}, the operations that comprise the query plan will be included, otherwise just the optimized query will be
	 * included. No data will be produced during this process.
	 *
	 * @param theVerbose whether the full operator tree or only the query is required
	 * @return Drasator's query plan
	 */
	String explain(boolean theVerbose) throws QueryExecutionFailure;

	/**
	 * Non-verbose means only the optimized query is returned, not the operator tree.
	 */
	default String explain() throws QueryExecutionFailure {
		return explain(false); // non-Verbose by default
	}

	/**
	 * Execute this query with no special handling when the query ends.
	 *
	 * @return the query result
	 * @throws QueryExecutionFailure
	 */
	default T execute() throws QueryExecutionFailure {
		// The empty handler acts like OnQueryEnd.noop(), so nothing extra runs when the query
		// ends.
		return execute(() -> {});
	}
	
	/**
	 * Execute this query.
	 *
	 * @return the query result
	 * @param handler a handler to run when the query ends. The handler MAY throw exceptions and clients MUST either handle them or have
	 * the execution fail.
	 * @throws QueryExecutionFailure 
	 */
	T execute(OnQueryEnd handler) throws QueryExecutionFailure;

	/**
	 * Set a timeout for this query. If the value is {@link #NO_TIMEOUT}, then no timeout will be set.
	 *
	 * @param theTimeout the timeout
	 * @return this
	 */
	Query<T> timeout(long theTimeout);

	/**
	 * Returns the timeout.
	 *
	 * @return the timeout
	 */
	long getTimeout();

	/**
	 * Sets the monitor.
	 *
	 * @param theMonitor the monitor
	 */
	void setMonitor(ExecutionMonitor theMonitor);

	/**
	 * Returns the running monitor.
	 *
	 * @return the monitor
	 */
	ExecutionMonitor getMonitor();

	/**
	 * Returns the query string.
	 *
	 * @return the query string
	 */
	String getQueryString();

	/**
	 * Return the base IRI for this query.
	 *
	 * @return the base IRI for this query
	 */
	String getBaseIRI();

	/**
	 * Sets the value for the {@code theName} parameter to {@code theValue}.
	 *
	 * @param theName  the parameter name
	 * @param theValue the parameter value
	 * @return this
	 */
	Query<T> parameter(String theName, Value theValue);

	/**
	 * Sets the value for the {@code theName} parameter to {@code theValue}.
	 *
	 * @param theName  the parameter name
	 * @param theValue the parameter value
	 * @return this
	 */
	Query<T> parameter(String theName, int theValue);

	/**
	 * Sets the value for the {@code theName} parameter to {@code theValue}.
	 *
	 * @param theName  the parameter name
	 * @param theValue the parameter value
	 * @return this
	 */
	Query<T> parameter(String theName, long theValue);

	/**
	 * Sets the value for the {@code theName} parameter to {@code theValue}.
	 *
	 * @param theName  the parameter name
	 * @param theValue the parameter value
	 * @return this
	 */
	Query<T> parameter(String theName, float theValue);

	/**
	 * Sets the value for the {@code theName} parameter to {@code theValue}.
	 *
	 * @param theName  the parameter name
	 * @param theValue the parameter value
	 * @return this
	 */
	Query<T> parameter(String theName, double theValue);

	/**
	 * Sets the value for the {@code theName} parameter to {@code theValue}.
	 *
	 * @param theName  the parameter name
	 * @param theValue the parameter value
	 * @return this
	 */
	Query<T> parameter(String theName, short theValue);

	/**
	 * Sets the value for the {@code theName} parameter to {@code theValue}.
	 *
	 * @param theName  the parameter name
	 * @param theValue the parameter value
	 * @return this
	 */
	Query<T> parameter(String theName, boolean theValue);

	/**
	 * Sets the value for the {@code theName} parameter to {@code theValue}.
	 *
	 * @param theName  the parameter name
	 * @param theValue the parameter value
	 * @return this
	 */
	Query<T> parameter(String theName, byte theValue);

	/**
	 * Sets the value for the {@code theName} parameter to {@code theValue}.
	 *
	 * @param theName  the parameter name
	 * @param theValue the parameter value
	 * @return this
	 */
	Query<T> parameter(String theName, String theValue);

	/**
	 * Sets the value for the {@code theName} parameter to {@code theValue}.
	 *
	 * @param theName  the parameter name
	 * @param theValue the parameter value
	 * @return this
	 */
	Query<T> parameter(String theName, Date theValue);

	/**
	 * Sets the value for the {@code theName} parameter to {@code theValue}.
	 *
	 * @param theName  the parameter name
	 * @param theValue the parameter value
	 * @return this
	 */
	Query<T> parameter(String theName, GregorianCalendar theValue);

	/**
	 * Sets the value for the {@code theName} parameter to {@code theValue}.
	 *
	 * @param theName  the parameter name
	 * @param theValue the parameter value
	 * @return this
	 */
	Query<T> parameter(String theName, URI theValue);

	/**
	 * Sets the value for the {@code theName} parameter to {@code theValue}.
	 *
	 * @param theName  the parameter name
	 * @param theValue the parameter value
	 * @return this
	 */
	Query<T> parameter(String theName, Object theValue);

	/**
	 * Returns the parameters that have values set for use in this query.
	 *
	 * @return the parameters and their values
	 */
	Map<String, Value> getParameters();

	/**
	 * Timeout value that instructs no timeout is to be used.
	 */
	public static final long NO_TIMEOUT = -1;
}
