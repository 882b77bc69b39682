/*
 * Represents a select query bound to a connection. The base class stores the query string, base
 * and every setting, and execute passes this object to the connection's executeSelect. Each
 * override delegates to AbstractConnectionReadQuery and casts the result to SelectQuery, so
 * chained calls such as offset(20).limit(10) keep that interface. The shape matches
 * SelectPlanQueryImpl, and only the connection method that runs the query differs.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.SelectQuery;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.SelectQueryResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

public class SelectQueryImpl extends AbstractConnectionReadQuery<SelectQueryResult> implements SelectQuery {


	public SelectQueryImpl(final AbstractConnection theConnection, final String theQueryStr, final String theBase) {
		super(theConnection, theQueryStr, theBase);
	}

	@Override
	public SelectQueryResult execute() throws DrasatorException {
		// Returns the connection's result directly, and any failure comes back as
		// DrasatorException.
		return mConn.executeSelect(this);
	}

	@Override
	public SelectQuery dataset(final Dataset theDataset) {
		// Each cast succeeds only while the base method returns this object or another
		// SelectQuery.
		return (SelectQuery) super.dataset(theDataset);
	}

	@Override
	public SelectQuery offset(final long theOffset) {
		return (SelectQuery) super.offset(theOffset);
	}

	@Override
	public SelectQuery limit(final long theLimit) {
		return (SelectQuery) super.limit(theLimit);
	}

	@Override
	public SelectQuery timeout(final long theTimeout) {
		return (SelectQuery) super.timeout(theTimeout);
	}

	@Override
	public SelectQuery reasoning(final boolean theReasoningType) {
		// theReasoningType is a plain flag forwarded to the base class, and the cast keeps the
		// SelectQuery type for chaining.
		return (SelectQuery) super.reasoning(theReasoningType);
	}

	@Override
	public SelectQuery schema(final String theSchema) {
		return (SelectQuery) super.schema(theSchema);
	}

	@Override
	public SelectQuery parameter(final String theName, final Value theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final int theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final long theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final float theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final double theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final short theValue) {
		// A short literal needs a cast, as in parameter("n", (short) 7), because without it Java
		// picks the int overload.
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final boolean theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final byte theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final String theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final Date theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final GregorianCalendar theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}

	@Override
	public SelectQuery parameter(final String theName, final URI theURI) {
		// A java.net.URI goes to this overload and not to the Object one, because URI is the more
		// specific static type.
		return (SelectQuery) super.parameter(theName, theURI);
	}

	@Override
	public SelectQuery parameter(final String theName, final Object theObj) {
		return (SelectQuery) super.parameter(theName, theObj);
	}
}
