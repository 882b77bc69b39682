package com.selrobex.drasator.api;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.google.common.collect.ImmutableMap;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Defines the API for Queries
 *
 */
public interface Query<T> {

	/**
	 * -1 marks the absence of a timeout. timeout() returns it by default, and timeout(long)
	 * accepts it to clear one.
	 */
	static final long NO_TIMEOUT = -1L;

	/**
	 * Perform and return the result of executing the query.
	 *
	 * @return the result for executing the query
	 * @throws DrasatorException
	 */
	T execute() throws DrasatorException;

	/**
	 * Set the variable <code>name</code> to the value <code>value</code>
	 * @param name the name of the variable to bind
	 * @param value the value to bind to the variable
	 * @return a reference to the object
	 */
	Query<T> parameter(final String name, final Value value);

	/**
	 * Set the variable <code>name</code> to the typed value <code>value</code>
	 * @param name the name of the variable to bind
	 * @param value the value to bind to the variable
	 * @return a reference to the object
	 */
	Query<T> parameter(final String name, final int value);

	/**
	 * Set the variable <code>name</code> to the typed value <code>value</code>
	 * @param name the name of the variable to bind
	 * @param value the value to bind to the variable
	 * @return a reference to the object
	 */
	Query<T> parameter(final String name, final long value);

	/**
	 * Set the variable <code>name</code> to the typed value <code>value</code>
	 * @param name the name of the variable to bind
	 * @param value the value to bind to the variable
	 * @return a reference to the object
	 */
	Query<T> parameter(final String name, final float value);

	/**
	 * Set the variable <code>name</code> to the typed value <code>value</code>
	 * @param name the name of the variable to bind
	 * @param value the value to bind to the variable
	 * @return a reference to the object
	 */
	Query<T> parameter(final String name, final double value);

	/**
	 * Set the variable <code>name</code> to the typed value <code>value</code>
	 * @param name the name of the variable to bind
	 * @param value the value to bind to the variable
	 * @return a reference to the object
	 */
	Query<T> parameter(final String name, final short value);

	/**
	 * Set the variable <code>name</code> to the typed value <code>value</code>
	 * @param name the name of the variable to bind
	 * @param value the value to bind to the variable
	 * @return a reference to the object
	 */
	Query<T> parameter(final String name, final boolean value);

	/**
	 * Set the variable <code>name</code> to the typed value <code>value</code>
	 * @param name the name of the variable to bind
	 * @param value the value to bind to the variable
	 * @return a reference to the object
	 */
	Query<T> parameter(final String name, final byte value);

	/**
	 * Set the variable <code>name</code> to the typed value <code>value</code>
	 * @param name the name of the variable to bind
	 * @param value the value to bind to the variable
	 * @return a reference to the object
	 */
	Query<T> parameter(final String name, final String value);

	/**
	 * Set the variable <code>name</code> to the typed value <code>value</code>
	 * @param name the name of the variable to bind
	 * @param value the value to bind to the variable
	 * @return a reference to the object
	 */
	Query<T> parameter(final String name, final Date value);

	/**
	 * Set the variable <code>name</code> to the typed value <code>value</code>
	 * @param name the name of the variable to bind
	 * @param value the value to bind to the variable
	 * @return a reference to the object
	 */
	Query<T> parameter(final String name, final GregorianCalendar value);

	/**
	 * Set the variable <code>name</code> to the typed value <code>value</code>
	 * @param name the name of the variable to bind
	 * @param value the value to bind to the variable
	 * @return a reference to the object
	 */
	Query<T> parameter(final String name, final URI value);

	/**
	 * Set the variable <code>name</code> to the value <code>value</code>. If a more explicit type is
	 * needed, use one of the explicitly typed methods.
	 * @param name the name of the variable to bind
	 * @param value the value to bind to the variable
	 * @return a reference to the object
	 */
	Query<T> parameter(final String name, final Object value);

	/**
	 * By default the map is empty and immutable. Implementations that do not override report no
	 * bindings even after parameter calls, and callers cannot add to it.
	 */
	default Map<String, Value> parameters() {
		return ImmutableMap.of();
	}

	/**
	 * Explains how the query will be executed, optionally including the cost
	 *
	 * @param cost to include the cost in the explanation
     */
	String explain(boolean cost) throws DrasatorException;
	/**
	 * Explains how the query will be executed, with {@link ExplainOptions} (verbose plan, or a profile of a run of the query)
	 */
	default String explain(Options theOptions) throws DrasatorException {
		return explain(theOptions.is(ExplainOptions.VERBOSE));
	}

	/**
	 * Sets a query hint for the whole query, as "#pragma name value" at the top of the query text would.
	 */
	Query<T> hint(String theName, String theValue);

	/**
	 * The hints set with {@link #hint(String, String)}, in the order they were set.
	 */
	default Map<String, String> hints() {
		return ImmutableMap.of();
	}

	/**
	 * Explains how the query will be executed
     */
	default String explain() throws DrasatorException {
		// Shorthand for an explanation without cost.
		return explain(false);
	}

	/**
	 * Sets the {@link Dataset} to use for query evaluation
	 *
	 * @param dataset the dataset to use
	 * @return the current {@link Query} object
	 */
	Query<T> dataset(Dataset dataset);

	/**
	 * Returns the {@link Dataset} used for query evaluation.
	 *
	 * <p/>
	 *
	 * The default return value is {@link Datasets#NO_DATASET}.
	 */
	default Dataset dataset() {
		// Implementations that keep the Dataset passed to dataset(Dataset) must override this, or
		// NO_DATASET is still reported.
		return Datasets.NO_DATASET;
	}

	/**
	 * Specifies whether or not reasoning should be enabled.
	 *
	 * @param enabled whether or not to use reasoning
	 * @return a reference to the current object
	 */
	Query<T> reasoning(final boolean enabled);

	/**
	 * Determines if reasoning is enabled for queries to the store
	 *
	 * @return <code>true</code> is reasoning is enabled within this query, <code>false</code> otherwise
	 */
	boolean isReasoningEnabled();

	Query<T> schema(final String schema);

	String getSchema();

	/**
	 * Returns the currently configured timeout value
	 * @return the timeout value for the query or {@link #NO_TIMEOUT} if no timeout is configured
	 */
	default long timeout() {
		// This default ignores timeout(long). An implementation that stores a timeout must
		// override it to report that value.
		return NO_TIMEOUT;
	}

	/**
	 * Specify a timeout for the query, overriding any default values set for the database or connection
	 * @param timeout the timeout in milliseconds, or {@link #NO_TIMEOUT}
	 * @return a reference to the current query object
	 */
	Query<T> timeout(long timeout);

	/**
	 * Redeclared so implementations give a readable form. The query text itself comes from
	 * queryString().
	 */
	@Override
	String toString();

	String queryString();

	default String baseURI() {
		// Fixed base URI used unless an implementation overrides this.
		return "tag:drasator:api:";
	}
}
