/*
 * Builds Drasator connections that talk to the server over HTTP. The first create opens a new
 * client and logs in to the database named in the options. If anything fails before the connection
 * exists, it closes that client again. The second create wraps a client and message context that
 * are already connected, with no views. cleanupPendingChanges closes any pending statement sources
 * before handing over to the parent's cleanup.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.impl.SPECConnection;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClientUtil;

import java.net.URL;

/**
 * A Drasator connection object created by a {@link HttpDriver}.
 *
 * @see HttpDriver
 */
public final class HttpConnection extends SPECConnection implements Connection {

	/**
	 * Creates a new instance.
	 */
	private HttpConnection(final String theServer, final Views<Connection> theViews, final HttpClient theClient, final SPECMessageContext theContext, final Options theOptions) throws DrasatorException {
		// Statements are read through a one-time statement source built from the parser settings
		// found in the options.
		super(theServer, theViews, theClient, theContext, StreamStatementSources.oneTime(getDefaultParserConfig(theOptions)));
	}

	/**
	 * Create a connection that uses the specified urls and views.
	 *
	 * @return a connection
	 */
	static HttpConnection create(final Views<Connection> theViews, final URL theURL, final String theUsername, final String thePassphrase, final Options theOptions) throws DrasatorException {
		// Each connection gets its own HttpClient, which logs in to the database named in the
		// options. A ClientException is converted to a DrasatorException.
		HttpClient aClient = null;
		// Set only once the connection object exists, so the finally block closes the client on
		// every failure, including exceptions that are not ClientException.
		boolean aCreated = false;
		try {
			aClient = new HttpClientImpl(theURL, theOptions);

			SPECMessageContext aCxt = aClient.connect(theOptions.get(ConnectionConfiguration.DATABASE), theUsername, thePassphrase.toCharArray(), theOptions);

			final HttpConnection aConnection = new HttpConnection(theURL.toExternalForm(), theViews, aClient, aCxt, theOptions);
			aCreated = true;
			return aConnection;
		} catch (ClientException e) {
			throw SPECClientUtil.toDrasatorException(e);
		} finally {
			if (!aCreated && aClient != null) {
				try {
					aClient.close();
				}
				catch (Exception e) {
					LOGGER.warn("There was an error closing the client, message was: " + e.getMessage());
				}
			}
		}
	}

	static HttpConnection create(final HttpClient theClient, final SPECMessageContext theContext, final Options theOptions) throws DrasatorException {
		// The server name comes from the client's own URL.
		return new HttpConnection(theClient.getURL(), Views.<Connection>empty(), theClient, theContext, theOptions);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpClient getClient() {
		// Both factories pass an HttpClient to the parent, so the cast holds.
		return (HttpClient) super.getClient();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void cleanupPendingChanges() {
		// Only changes holding a StatementSource are closed. A failure to close one is logged, and
		// the loop goes on with the rest.
		for(Change aChange : mPendingChanges) {
			if (aChange.getChange() instanceof StatementSource) {
				try {
					((StatementSource) aChange.getChange()).close();
				}
				catch(Exception e) {
					LOGGER.warn("There was an error closing a statement source, message was: " + e.getMessage());
				}
			}
		}

		super.cleanupPendingChanges();
	}
}
