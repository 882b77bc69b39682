/*
 * Builds and runs a path query over a connection. The query string, base and every setting are
 * held by AbstractConnectionReadQuery, and each override here only delegates to it and narrows the
 * return type to PathQuery, so calls can be chained, as in limit(10).timeout(500).execute().
 * execute hands the configured object to the connection's executePaths, so settings have to be
 * made before it is called.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.PathQuery;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

public class PathQueryImpl extends AbstractConnectionReadQuery<PathQueryResult> implements PathQuery {

	/**
	 * Passes the query text and base straight to the base constructor, and nothing is checked
	 * here.
	 */
	public PathQueryImpl(final AbstractConnection theConnection, final String theQueryStr, final String theBase) {
		super(theConnection, theQueryStr, theBase);
	}

	@Override
	public PathQueryResult execute() throws DrasatorException {
		// The whole query object is passed, so the connection gets the string, base, paging,
		// timeout and parameters from this one object, and its result is returned as it comes.
		return mConn.executePaths(this);
	}

	@Override
	public PathQuery dataset(final Dataset theDataset) {
		// Each cast holds only if the base method returns this object or another PathQuery, and
		// otherwise it throws ClassCastException.
		return (PathQuery) super.dataset(theDataset);
	}

	@Override
	public PathQuery offset(final long theOffset) {
		return (PathQuery) super.offset(theOffset);
	}

	@Override
	public PathQuery limit(final long theLimit) {
		return (PathQuery) super.limit(theLimit);
	}

	@Override
	public PathQuery timeout(final long theTimeout) {
		return (PathQuery) super.timeout(theTimeout);
	}

	@Override
	public PathQuery reasoning(final boolean theReasoningType) {
		return (PathQuery) super.reasoning(theReasoningType);
	}

	@Override
	public PathQuery parameter(final String theName, final Value theValue) {
		return (PathQuery) super.parameter(theName, theValue);
	}

	@Override
	public PathQuery parameter(final String theName, final int theValue) {
		// Java picks the overload by static type, so parameter("n", 5) lands here, while reaching
		// the short version needs an explicit (short) 5.
		return (PathQuery) super.parameter(theName, theValue);
	}

	@Override
	public PathQuery parameter(final String theName, final long theValue) {
		return (PathQuery) super.parameter(theName, theValue);
	}

	@Override
	public PathQuery parameter(final String theName, final float theValue) {
		return (PathQuery) super.parameter(theName, theValue);
	}

	@Override
	public PathQuery parameter(final String theName, final double theValue) {
		return (PathQuery) super.parameter(theName, theValue);
	}

	@Override
	public PathQuery parameter(final String theName, final short theValue) {
		return (PathQuery) super.parameter(theName, theValue);
	}

	@Override
	public PathQuery parameter(final String theName, final boolean theValue) {
		return (PathQuery) super.parameter(theName, theValue);
	}

	@Override
	public PathQuery parameter(final String theName, final byte theValue) {
		return (PathQuery) super.parameter(theName, theValue);
	}

	@Override
	public PathQuery parameter(final String theName, final String theValue) {
		return (PathQuery) super.parameter(theName, theValue);
	}

	@Override
	public PathQuery parameter(final String theName, final Date theValue) {
		return (PathQuery) super.parameter(theName, theValue);
	}

	@Override
	public PathQuery parameter(final String theName, final GregorianCalendar theValue) {
		return (PathQuery) super.parameter(theName, theValue);
	}

	@Override
	public PathQuery parameter(final String theName, final URI theURI) {
		return (PathQuery) super.parameter(theName, theURI);
	}

	@Override
	public PathQuery parameter(final String theName, final Object theObj) {
		// This is the catch-all overload. A boxed value such as Integer.valueOf(5) has static type
		// Integer, so it binds here and not to the int version.
		return (PathQuery) super.parameter(theName, theObj);
	}
}
