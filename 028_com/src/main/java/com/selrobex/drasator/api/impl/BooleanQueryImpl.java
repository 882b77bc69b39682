/*
 * Runs ASK queries through the connection inherited from AbstractConnectionReadQuery and reduces
 * the result to a single Boolean. The other methods only narrow the return type of inherited
 * setters to BooleanQuery, so chained calls keep the boolean-query interface. Each one casts the
 * value returned by its super call, and that value is this object.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.BooleanQuery;
import com.drasator.stark.Value;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.Dataset;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

public class BooleanQueryImpl extends AbstractConnectionReadQuery<Boolean> implements BooleanQuery {

	public BooleanQueryImpl(AbstractConnection theConnection, String theQueryStr, String theBase) {
		super(theConnection, theQueryStr, theBase);
	}

	@Override
	public Boolean execute() throws DrasatorException {
		// executeAsk receives this query object itself, with its current settings.
		// Try-with-resources closes the result even if hasNext or next throws.
		try (BooleanQueryResult aResult = mConn.executeAsk(this)) {
			// An empty result yields false instead of an error; otherwise only the first value is
			// read.
			return aResult.hasNext() && aResult.next();
		}
	}

	@Override
	public BooleanQuery dataset(final Dataset theDataset) {
		return (BooleanQuery) super.dataset(theDataset);
	}

	@Override
	public BooleanQuery offset(long theOffset) {
		// offset, limit and timeout are stored by AbstractReadQuery, which returns this, so the
		// cast to BooleanQuery always succeeds.
		return (BooleanQuery) super.offset(theOffset);
	}

	@Override
	public BooleanQuery limit(long theLimit) {
		return (BooleanQuery) super.limit(theLimit);
	}

	@Override
	public BooleanQuery timeout(long theTimeout) {
		return (BooleanQuery) super.timeout(theTimeout);
	}

	@Override
	public BooleanQuery reasoning(boolean theReasoningType) {
		return (BooleanQuery) super.reasoning(theReasoningType);
	}

	@Override
	public BooleanQuery schema(String theSchema) {
		return (BooleanQuery) super.schema(theSchema);
	}

	@Override
	public BooleanQuery parameter(String theName, Value theValue) {
		// AbstractQuery's typed overloads forward to parameter(String, Value) by virtual dispatch.
		// They therefore pass through this override before the value reaches the bindings map.
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(String theName, int theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(String theName, long theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(String theName, float theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(String theName, double theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(String theName, short theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(String theName, boolean theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(String theName, byte theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(String theName, String theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(String theName, Date theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

	@Override
	public BooleanQuery parameter(String theName, GregorianCalendar theValue) {
		return (BooleanQuery) super.parameter(theName, theValue);
	}

    @Override
    public BooleanQuery parameter(final String theName, final URI theURI) {
        return (BooleanQuery) super.parameter(theName, theURI);
    }

	@Override
	public BooleanQuery parameter(String theName, Object theObj) {
		// AbstractQuery picks the target from the runtime type, and the overloads it calls resolve
		// to this class's overrides. Each of those casts and returns this.
		return (BooleanQuery) super.parameter(theName, theObj);
	}
}
