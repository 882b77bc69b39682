/*
 * Graph (construct-style) query bound to an AbstractConnection. The constructor passes the query
 * text and base to the shared read-query superclass, which holds the query settings. execute()
 * passes this object to the connection's executeGraph, which returns the GraphQueryResult. Each
 * builder override delegates to the superclass and casts the result, so a chain of calls keeps the
 * GraphQuery type; the cast holds only while the inherited method returns a GraphQuery.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.GraphQuery;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.GraphQueryResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

public class GraphQueryImpl extends AbstractConnectionReadQuery<GraphQueryResult> implements GraphQuery {
	/**
	 * The superclass keeps the connection as mConn, which execute uses.
	 */
	public GraphQueryImpl(AbstractConnection theConnection, String theQueryStr, String theBase) {
		super(theConnection, theQueryStr, theBase);
	}

	@Override
    public GraphQueryResult execute() throws DrasatorException {
		return mConn.executeGraph(this);
	}

	@Override
	public GraphQuery dataset(Dataset theDataset) {
		// Each override below returns the superclass result with a narrower type, so a call such
		// as limit(10).offset(5) still returns a GraphQuery.
		return (GraphQuery) super.dataset(theDataset);
	}

	@Override
	public GraphQuery offset(long theOffset) {
		return (GraphQuery) super.offset(theOffset);
	}

	@Override
	public GraphQuery limit(long theLimit) {
		return (GraphQuery) super.limit(theLimit);
	}

	@Override
	public GraphQuery timeout(long theTimeout) {
		return (GraphQuery) super.timeout(theTimeout);
	}

	@Override
	public GraphQuery reasoning(boolean theReasoningType) {
		return (GraphQuery) super.reasoning(theReasoningType);
	}

	@Override
	public GraphQuery parameter(String theName, Value theValue) {
		// Overload resolution picks the most specific primitive overload: a char argument widens
		// to int, and 5L goes to long.
		return (GraphQuery) super.parameter(theName, theValue);
	}
	@Override
	public GraphQuery parameter(String theName, int theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	@Override
	public GraphQuery parameter(String theName, long theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	@Override
	public GraphQuery parameter(String theName, float theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	@Override
	public GraphQuery parameter(String theName, double theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	@Override
	public GraphQuery parameter(String theName, short theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	@Override
	public GraphQuery parameter(String theName, boolean theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	@Override
	public GraphQuery parameter(String theName, byte theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	@Override
	public GraphQuery parameter(String theName, String theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	@Override
	public GraphQuery parameter(String theName, Date theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	@Override
	public GraphQuery parameter(String theName, GregorianCalendar theValue) {
		return (GraphQuery) super.parameter(theName, theValue);
	}
	@Override
	public GraphQuery parameter(String theName, URI theURI) {
		return (GraphQuery) super.parameter(theName, theURI);
	}
	@Override
	public GraphQuery parameter(String theName, Object theObj) {
		// Boxed arguments reach this overload, because subtyping is tried before unboxing; an
		// Integer comes here, not to the int overload.
		return (GraphQuery) super.parameter(theName, theObj);
	}
}
