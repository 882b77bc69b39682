/*
 * Runs a SPARQL update over a SNARL client and returns the client's Boolean answer. It extends
 * SNARLAbstractQuery rather than the read-query base. execute checks that the query is open, then
 * sends the query text, base URI, bindings and dataset to the client's update call. It returns
 * that answer directly, with no result tracking on the connection. The parameter overloads forward
 * to the base class and narrow the returned type to UpdateQuery.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.protocols.SPECConnectionContext;
import com.selrobex.drasator.protocols.client.SPECClient;
import com.selrobex.drasator.protocols.client.SPECClientUtil;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;

import org.openrdf.model.Value;

/**
 *
 * <p/>
 * A prepared SNARL UPDATE query
 *
 */
final class SNARLUpdateQuery extends SNARLAbstractQuery<Boolean> implements UpdateQuery {

    private final SPECClient<SPECConnectionContext> mClient;
    /**
     * Stored here and passed to update directly, where the read queries read the context back
     * through getContext.
     */
    private final SPECConnectionContext mContext;

    public SNARLUpdateQuery(final SNARLConnection theConnection, final SNARLClient theClient, final SPECConnectionContext theContext, final String theQueryStr, final String theBase) {
        super(theConnection, theClient, theContext, theQueryStr, theBase);
        mContext=theContext;
        mClient = theClient;
    }

    @Override
    public Boolean execute() throws DrasatorException {
        assertOpen();
        try {
            // No limit or offset is sent; the Boolean is returned exactly as the client gives it.
            return mClient.update(mContext, getQueryString(), getBaseURI(), getBindings(), mDataset);
        }
        catch (Exception e) {
            throw SPECClientUtil.toDrasatorException(e);
        }
    }

    @Override
    public UpdateQuery parameter(final String theName, final Value theValue) {
        // Each parameter overload forwards the name and value to the base class unchanged and only
        // narrows the returned type, so chained calls stay on UpdateQuery.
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
