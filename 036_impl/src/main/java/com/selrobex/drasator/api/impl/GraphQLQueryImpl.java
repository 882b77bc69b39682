/*
 * Holds one GraphQL query string together with the executor that runs it and the settings around
 * it: an id, a schema name, a timeout, a reasoning flag, bound variables and hints. Each fluent
 * setter changes this object's state and returns the same instance, so calls can be chained.
 * Running or explaining the query passes the whole object to the executor, which reads the
 * settings back through the accessors. All state is plain, unsynchronized per-instance fields.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.graphql.GraphQLQuery;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;

import graphql.ExecutionResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.annotation.Nonnull;

public class GraphQLQueryImpl implements GraphQLQuery {

	/**
	 * The connection to use for executing the query.
	 */
	protected final GraphQLExecutor  mConn;

	/**
	 * Starts as an empty string, so getID returns a non-null value until id is given null.
	 */
	private String mID = "";

	/**
	 * The query to be executed.
	 */
	protected final String mQuery;

    /**
     * The bound variables passed along with the query.
     */
    protected final Map<String, Object> mBindings;

    /**
     * A map of hints to be consumed by the query.
     */
    protected final Map<String, String> mHints;

    /**
     * A flag indicating whether reasoning should be turned on or off
     */
    protected boolean mReasoning;

	/**
	 * Stays null until schema(String) is called; schema() returns it as set.
	 */
	protected String mSchema;

    /**
     * The amount of time the query should execute until it times out.
     */
    private long mTimeout;

	/**
	 * Create a new GraphQL query
	 *
	 * @param theConnection a non-{@code null} executor used to run the query
	 * @param theQueryStr a non-{@code null} query string to be executed
	 */
	public GraphQLQueryImpl(final GraphQLExecutor theConnection, final String theQueryStr) {
        // Both maps are hash maps, so setting an existing name again replaces its earlier value.
        mBindings = Maps.newHashMap();
        mHints = Maps.newHashMap();
        mReasoning = false;
        // The timeout starts at -1 until timeout(long) is called; it is handed to the executor
        // only through timeout().
        mTimeout = -1;
        // The constructor does not check either argument for null; a null executor fails only when
        // execute or explain is called.
        mQuery = theQueryStr;
        mConn = theConnection;
	}

	/**
	 * The return type is Query rather than GraphQLQuery, so a chain that starts with id loses
	 * access to the GraphQL-specific setters.
	 */
	public Query<ExecutionResult> id(final String theID) {
		mID = theID;
		return this;
	}

	public String getID() {
		return mID;
	}

	public String queryString() {
		return mQuery;
	}

	@Override
    public GraphQLQuery schema(String theSchemaName) {
	    mSchema = theSchemaName;
	    return this;
	}

    public String getSchema() {
        return null;
    }

    @Override
    public String schema() {
        return mSchema;
	}

    public long timeout() {
        return mTimeout;
    }

    @Override
    public GraphQLQuery timeout(final long theTimeout) {
        mTimeout = theTimeout;
        return this;
    }

    @Override
    public GraphQLQuery dataset(Dataset theDataset) {
        // This always throws, whatever the argument, so this query can never carry a dataset.
        throw new UnsupportedOperationException("GraphQL dataset cannot be modified");
    }

    @Override
	public ExecutionResult execute() throws DrasatorException {
		// The executor receives this object and reads the query string, variables, hints, timeout
		// and other settings from it.
		return mConn.execute(this);
	}

	public String explain(final Options theOptions) throws DrasatorException {
        // The options argument is not passed on, so this returns the same text as
        // explain(boolean).
        return mConn.explain(this);
	}

	/**
	 * The executor's explanation has no cost form: both forms give the same text.
	 */
	@Override
	public String explain(final boolean theCost) throws DrasatorException {
		return mConn.explain(this);
	}

    @Override
    public GraphQLQuery reasoning(final boolean theReasoning) {
        mReasoning = theReasoning;
        return this;
    }

    public boolean isReasoningEnabled() {
        return mReasoning;
    }

    public Map<String, Value> parameters() {
        // This always returns an empty map; values stored with the parameter overloads appear only
        // in variables().
        return ImmutableMap.of();
    }

    @Override
    public Map<String, Object> variables() {
        // Returns the live map, not a copy, so changes made through it alter the bindings the
        // executor sees.
        return mBindings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQLQuery parameter(final String theName, final Value theValue) {
        // Each overload stores its value boxed under the name. For example, parameter("n", 1)
        // followed by parameter("n", 2L) leaves a Long of 2 under "n".
        mBindings.put(theName, theValue);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQLQuery parameter(final String theName, final int theValue) {
        mBindings.put(theName, theValue);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQLQuery parameter(final String theName, final long theValue) {
        mBindings.put(theName, theValue);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQLQuery parameter(final String theName, final float theValue) {
        mBindings.put(theName, theValue);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQLQuery parameter(final String theName, final double theValue) {
        mBindings.put(theName, theValue);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQLQuery parameter(final String theName, final short theValue) {
        mBindings.put(theName, theValue);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQLQuery parameter(final String theName, final boolean theValue) {
        mBindings.put(theName, theValue);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQLQuery parameter(final String theName, final byte theValue) {
        mBindings.put(theName, theValue);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQLQuery parameter(final String theName, final String theValue) {
        mBindings.put(theName, theValue);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQLQuery parameter(final String theName, final Date theValue) {
        mBindings.put(theName, theValue);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQLQuery parameter(final String theName, final GregorianCalendar theValue) {
        mBindings.put(theName, theValue);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphQLQuery parameter(final String theName, final URI theValue) {
        mBindings.put(theName, theValue);
        return this;
    }

    @Override
    public GraphQLQuery parameter(final String theName, final Object theValue) {
        mBindings.put(theName, theValue);
        return this;
    }

    @Nonnull
    public GraphQLQuery hint(@Nonnull final String theName, final String theValue) {
        // A null value removes the hint instead of storing it: hint("x", null) clears any earlier
        // "x", so the map never holds null values.
        if (theValue == null) {
            mHints.remove(theName);
        }
        else {
            mHints.put(theName, theValue);
        }

        return this;
    }

    public Map<String, String> hints() {
        // Returns a snapshot, so later hint calls do not change a map that was already returned.
        return ImmutableMap.copyOf(mHints);
    }
}
