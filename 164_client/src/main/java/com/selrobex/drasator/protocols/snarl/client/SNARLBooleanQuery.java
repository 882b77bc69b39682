/*
 * Runs a boolean query through the client's ask call. execute checks that the connection is open,
 * then sends the query string, base URI, limit, offset, bindings and dataset with the context from
 * getContext, so a reasoning type set on the query is carried as a context property. The remaining
 * methods re-declare the inherited builder methods with a BooleanQuery return type, so calls can
 * be chained without casting.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.protocols.SPECConnectionContext;
import com.selrobex.drasator.protocols.client.SPECClient;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.reasoning.api.ReasoningType;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

import org.openrdf.model.Value;

final class SNARLBooleanQuery extends SNARLAbstractReadQuery<Boolean> implements BooleanQuery {

    /**
     * Holds the same client that is passed to the superclass, kept here because the superclass
     * field is private. It is typed as the general SPECClient because only ask is needed.
     */
    private final SPECClient<SPECConnectionContext> mClient;

    public SNARLBooleanQuery(final SNARLConnection theConnection, final SNARLClient theClient, final SPECConnectionContext theContext, final String theQueryStr, final String theBase) {
		super(theConnection, theClient, theContext, theQueryStr, theBase);
        mClient = theClient;
    }

	@Override
	public Boolean execute() throws DrasatorException {
		// Fails fast with IllegalStateException on a closed connection, before any context is
		// built or any request is sent.
		assertOpen();

		try {
			return mClient.ask(getContext(), getQueryString(), getBaseURI(), getLimit(), getOffset(),
			                               getBindings(), mDataset);
		}
		catch (ClientException e) {
			// Client failures are rethrown as DrasatorException, so callers of execute() see a
			// single exception type.
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

    /**
     * Each override casts the inherited result to BooleanQuery. If the inherited method returned
     * an object that is not a BooleanQuery, the cast would throw ClassCastException at the call.
     */
    @Override
    public BooleanQuery offset(long theOffset) {
        return (BooleanQuery) super.offset(theOffset);
    }

    @Override
    public BooleanQuery limit(long theLimit) {
        return (BooleanQuery) super.limit(theLimit);
    }

    @Override
    public BooleanQuery reasoning(ReasoningType theReasoningType) {
        return (BooleanQuery) super.reasoning(theReasoningType);
    }

    /**
     * These parameter overloads each bind a named value through the inherited method, one overload
     * per Java type accepted. The Object form takes any other value and leaves its handling to the
     * superclass.
     */
    @Override
    public BooleanQuery parameter(String theName, Value theValue) {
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
    public BooleanQuery parameter(String theName, URI theURI) {
        return (BooleanQuery) super.parameter(theName, theURI);
    }

    @Override
    public BooleanQuery parameter(String theName, Object theObj) {
        return (BooleanQuery) super.parameter(theName, theObj);
    }
}
