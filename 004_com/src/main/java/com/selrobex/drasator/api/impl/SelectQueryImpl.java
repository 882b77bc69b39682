/*
 * Select query bound to an AbstractConnection, with execution returning rows of bindings. The
 * constructor passes the query text and base to the shared read-query superclass, which stores the
 * settings that later builder calls change. execute() hands this object to the connection's
 * executeSelect to produce the SelectQueryResult. Each override calls the superclass and casts the
 * result back to SelectQuery, so chained calls keep access to execute with its select result type;
 * this depends on the inherited method returning a SelectQuery.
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
	/**
	 * Query text and base are stored by the superclass, which also exposes the connection as
	 * mConn.
	 */
	public SelectQueryImpl(AbstractConnection theConnection, String theQueryStr, String theBase) {
		super(theConnection, theQueryStr, theBase);
	}

	@Override
    public SelectQueryResult execute() throws DrasatorException {
		return mConn.executeSelect(this);
	}

	@Override
	public SelectQuery dataset(Dataset theDataset) {
		// Narrows the return type only; the work is done in the superclass.
		return (SelectQuery) super.dataset(theDataset);
	}

	@Override
	public SelectQuery offset(long theOffset) {
		return (SelectQuery) super.offset(theOffset);
	}

	@Override
	public SelectQuery limit(long theLimit) {
		return (SelectQuery) super.limit(theLimit);
	}

	@Override
	public SelectQuery timeout(long theTimeout) {
		return (SelectQuery) super.timeout(theTimeout);
	}

	@Override
	public SelectQuery reasoning(boolean theReasoningType) {
		return (SelectQuery) super.reasoning(theReasoningType);
	}

	@Override
	public SelectQuery parameter(String theName, Value theValue) {
		// Java chooses among these overloads at compile time by static type: a java.sql.Timestamp
		// goes to the Date overload, and a literal 2.0f goes to float.
		return (SelectQuery) super.parameter(theName, theValue);
	}
	@Override
	public SelectQuery parameter(String theName, int theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	@Override
	public SelectQuery parameter(String theName, long theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	@Override
	public SelectQuery parameter(String theName, float theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	@Override
	public SelectQuery parameter(String theName, double theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	@Override
	public SelectQuery parameter(String theName, short theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	@Override
	public SelectQuery parameter(String theName, boolean theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	@Override
	public SelectQuery parameter(String theName, byte theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	@Override
	public SelectQuery parameter(String theName, String theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	@Override
	public SelectQuery parameter(String theName, Date theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	@Override
	public SelectQuery parameter(String theName, GregorianCalendar theValue) {
		return (SelectQuery) super.parameter(theName, theValue);
	}
	@Override
	public SelectQuery parameter(String theName, URI theURI) {
		return (SelectQuery) super.parameter(theName, theURI);
	}
	@Override
	public SelectQuery parameter(String theName, Object theObj) {
		// Used for any argument not matched more closely above, including boxed values such as a
		// Long, because unboxing is considered only after subtyping.
		return (SelectQuery) super.parameter(theName, theObj);
	}
}
