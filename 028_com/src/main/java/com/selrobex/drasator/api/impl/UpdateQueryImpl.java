/*
 * Represents an update query that yields no result: execute runs it through the connection's
 * executeUpdate and returns null. It extends AbstractConnectionQuery rather than the read-query
 * base and keeps its own timeout field here. Parameter and reasoning settings go to the base
 * class, and every setter returns this object for chaining.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.UpdateQuery;
import com.drasator.stark.Value;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

public final class UpdateQueryImpl extends AbstractConnectionQuery<Void> implements UpdateQuery {

	/**
	 * Starts at NO_TIMEOUT and changes only through timeout(long), which stores any long as given,
	 * including zero or a negative value.
	 */
	private long mTimeout = NO_TIMEOUT;

	public UpdateQueryImpl(final AbstractConnection theConnection, final String theQueryStr, final String theBase) {
		super(theConnection, theQueryStr, theBase);
	}

	@Override
	public long timeout() {
		// Returns the stored value, so a timeout set through the chaining setter can be read back.
		return mTimeout;
	}

	@Override
	public UpdateQuery timeout(final long theTimeout) {
		mTimeout = theTimeout;
		return this;
	}

	@Override
	public UpdateQuery reasoning(final boolean theReasoningFlag) {
		// Returns this directly instead of casting the base result, so the UpdateQuery type holds
		// whatever the base method returns.
		super.reasoning(theReasoningFlag);
		return this;
	}

	@Override
	public Void execute() throws DrasatorException {
		// The update yields no value; failures surface only as DrasatorException from the
		// connection.
		mConn.executeUpdate(this);
		return null;
	}

	@Override
	public UpdateQuery parameter(final String theName, final Value theValue) {
		// Each parameter overload casts the base result, which works only if the base method
		// returns this object or another UpdateQuery.
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(final String theName, final int theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(final String theName, final long theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(final String theName, final float theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(final String theName, final double theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(final String theName, final short theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(final String theName, final boolean theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(final String theName, final byte theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(final String theName, final String theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(final String theName, final Date theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(final String theName, final GregorianCalendar theValue) {
		return (UpdateQuery) super.parameter(theName, theValue);
	}

	@Override
	public UpdateQuery parameter(final String theName, final URI theURI) {
		return (UpdateQuery) super.parameter(theName, theURI);
	}

	@Override
	public UpdateQuery parameter(final String theName, final Object theObj) {
		return (UpdateQuery) super.parameter(theName, theObj);
	}
}
