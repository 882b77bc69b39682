/*
 * Runs a SPARQL ASK query over the HTTP connection. Callers chain limit, offset, parameter and
 * reasoning calls, then execute reads those settings back and sends them in one executeAsk call.
 * The overrides only narrow the base return type to BooleanQuery, so a chain keeps the
 * ASK-specific interface.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.reasoning.api.ReasoningType;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

import org.openrdf.model.Value;
import org.openrdf.query.MalformedQueryException;

/**
 * <p>
 * Implementation for SPARQL ASK queries.
 * </p>
 * 
 */
final class HttpBooleanQuery extends HttpAbstractReadQuery<Boolean> implements BooleanQuery {

	HttpBooleanQuery(final HttpConnection theConnection, final String theQueryStr, final String theBaseURI) throws MalformedQueryException {
		super(theConnection, theQueryStr, theBaseURI);
	}

	public Boolean execute() throws DrasatorException {
		// Comes first so that a closed connection fails with IllegalStateException before any
		// request is built.
		assertOpen();

		// The transaction id is read on each execute, so the query runs in whatever transaction
		// the connection holds at that moment. getOptions may pass null here when no reasoning
		// type is set.
		return mConnection.executeAsk(mConnection.getTxId(), getQueryString(), getBaseURI(), getLimit(), getOffset(), getBindings(), mDataset, getOptions());
	}

	public BooleanQuery offset(final long theOffset) {
		// The cast assumes the base offset returns an object implementing BooleanQuery; otherwise
		// it throws ClassCastException.
		return (BooleanQuery) super.offset(theOffset);
	}

	public BooleanQuery limit(final long theLimit) {
		return (BooleanQuery) super.limit(theLimit);
	}

	public BooleanQuery parameter(final String theName,final Value theValue) {
		// The overload is chosen at compile time. parameter("x", 5) picks the int version and a
		// char argument widens to int, but a boxed Integer matches the Object version, because
		// Java tries exact and widening matches before boxing.
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	public BooleanQuery parameter(final String theName, final int theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	public BooleanQuery parameter(final String theName, final long theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	public BooleanQuery parameter(final String theName, final float theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	public BooleanQuery parameter(final String theName,final double theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	public BooleanQuery parameter(final String theName,final short theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	public BooleanQuery parameter(final String theName,final boolean theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	public BooleanQuery parameter(final String theName,final byte theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	public BooleanQuery parameter(final String theName,final String theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	public BooleanQuery parameter(final String theName,final Date theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	public BooleanQuery parameter(final String theName,final GregorianCalendar theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	public BooleanQuery parameter(final String theName,final URI theURI) {
		return (BooleanQuery) super.parameter(theName, theURI);
	}

	public BooleanQuery parameter(final String theName,final Object theObj) {
		// Catch-all for argument types that have no overload of their own, boxed numbers included.
		return (BooleanQuery) super.parameter(theName, theObj);
	}

	public BooleanQuery reasoning(final ReasoningType theReasoningType) {
		// Takes effect at the next execute or explain, since getOptions reads the reasoning type
		// only then.
		return (BooleanQuery) super.reasoning(theReasoningType);
	}
}
