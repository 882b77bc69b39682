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
 * <p>A representation of a query.
 */
public interface Query<T> {

	/**
	 * Sentinel for getTimeout() meaning no timeout is set. It is negative so that zero stays
	 * distinct.
	 */
	public static final long NO_TIMEOUT = -1L;

	Dataset getDataset();

	/**
	 * Setters return a Query so calls can be chained. The returned object need not be this
	 * instance, as the delegating wrappers show.
	 */
	Query<T> dataset(Dataset theDatasets);

	String explain() throws QueryExecutionFailure;

	T execute() throws QueryExecutionFailure;

	/**
	 * The plan as {@link #explain()} gives it; this query's plan has a single form, verbose or not.
	 */
	default String explain(boolean theVerbose) throws QueryExecutionFailure {
		return explain();
	}

	/**
	 * Runs this query with its operators profiled, reads its results, and renders the profile over the executed
	 * plan. A query this can't run without changing data (an update) is explained instead.
	 */
	default String profile() throws QueryExecutionFailure {
		return explain();
	}

	/**
	 * Executes this query, then runs the handler, also when the execution fails.
	 */
	default T execute(OnQueryEnd theHandler) throws QueryExecutionFailure {
		try {
			return execute();
		}
		finally {
			theHandler.handle();
		}
	}

	void setMonitor(ExecutionMonitor theMonitor);

	ExecutionMonitor getMonitor();

	Query<T> timeout(long theTimeout);

	long getTimeout();

	String getQueryString();

	String getBaseIRI();

	Query<T> parameter(String theName, Value theValue);

	Query<T> parameter(String theName, int theValue);

	Query<T> parameter(String theName, long theValue);

	Query<T> parameter(String theName, float theValue);

	Query<T> parameter(String theName, double theValue);

	Query<T> parameter(String theName, short theValue);

	Query<T> parameter(String theName, boolean theValue);

	Query<T> parameter(String theName, byte theValue);

	Query<T> parameter(String theName, String theValue);

	Query<T> parameter(String theName, Date theValue);

	Query<T> parameter(String theName, GregorianCalendar theValue);

	Query<T> parameter(String theName, URI theURI);

	/**
	 * Catch-all for argument types with no dedicated overload. Java resolves overloads without
	 * unboxing first, so a boxed Integer lands here, not in the int overload.
	 */
	Query<T> parameter(String theName, Object theObj);

	Map<String, Value> getParameters();

	/**
	 * Sets a hint for the whole query, as "#pragma name value" at the top of the query text would.
	 */
	Query<T> hint(String theName, String theValue);

	/**
	 * The hints set with {@link #hint(String, String)}.
	 */
	Map<String, String> getHints();
}
