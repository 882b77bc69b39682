/*
 * Base for SNARL read queries that pass their limit, offset and reasoning setting to the client.
 * explain and the boolean query's execute first call assertOpen, then send the query with its
 * current limit, offset and bindings. Execution takes its context from getContext, so a reasoning
 * type set on the query reaches the server as a context property.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.impl.AbstractReadQuery;
import com.selrobex.drasator.protocols.SPECConnectionContext;
import com.selrobex.drasator.protocols.client.SPECClientUtil;
import com.selrobex.drasator.reasoning.api.ReasoningType;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * <p>Abstract query implementation for things like selects and graph which both involve the client sending offset/limit
 * to the server</p>
 *
 */
abstract class SNARLAbstractReadQuery<T> extends AbstractReadQuery<T> {

	private final SNARLConnection mConn;
    private final SNARLClient mClient;
    private final SPECConnectionContext mContext;

    SNARLAbstractReadQuery(final SNARLConnection theOrvilleConnection, final SNARLClient theClient, final SPECConnectionContext theContext, final String theQueryStr, final String theBase) {
		super(theQueryStr, theBase);
        mContext = theContext;
        mConn = theOrvilleConnection;
        mClient = theClient;
    }

	@Override
	public String explain() throws DrasatorException {
		assertOpen();

		try {
			return mClient.explain(mContext, getQueryString(), getBaseURI(), getLimit(), getOffset(), 
			                       getBindings(), mDataset);
		}
		catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		}
	}

    protected void assertOpen() {
        if (!mConn.isOpen()) {
            throw new IllegalStateException("Cannot perform operations on an closed connection");
        }
    }

    /**
     * Returns the stored context unchanged when no reasoning type is set. Otherwise it builds a
     * new context whose properties include a "reasoning" entry holding the type's string form,
     * starting from an empty map when the context has no properties.
     */
    protected SPECConnectionContext getContext() {
        SPECConnectionContext aContext = mContext;
        ReasoningType aQueryReasoningType = getReasoningType();
        if (aQueryReasoningType != null) {
            Map<String, String> aProps = mContext.getProperties();
            if (aProps == null) {
                aProps = Maps.newHashMap();
            }

            aProps.put("reasoning", aQueryReasoningType.toString());
            aContext = aContext.toBuilder().properties(aProps).build();
        }

        return aContext;
    }
}
