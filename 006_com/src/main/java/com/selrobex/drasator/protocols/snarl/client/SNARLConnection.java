/*
 * Provides the SNARL connection type on top of the shared SPECConnection, choosing how statement
 * sources are handled based on whether its client is embedded. An embedded client gets reusable
 * TriG-backed sources, while a remote client gets one-time sources. For a remote client, those
 * sources are closed when pending changes are cleaned up.
 */
package com.selrobex.drasator.protocols.snarl.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.impl.SPECConnection;
import com.selrobex.drasator.protocols.SPECMessageContext;

import org.openrdf.rio.RDFFormat;

public final class SNARLConnection extends SPECConnection implements Connection {

	SNARLConnection(String theServerURL, Views<Connection> theViews, SNARLClient theClient, SPECMessageContext theContext) throws DrasatorException {
		// Both statement-source choices take their parser configuration from the context's
		// options; only an embedded client gets reusable TriG sources.
		super(theServerURL,
		      theViews,
		      theClient,
		      theContext,
		      theClient.isEmbeddedClient() ?
		              StreamStatementSources.reusable(RDFFormat.TRIG, getDefaultParserConfig(theContext.getOptions())) :
		              StreamStatementSources.oneTime(getDefaultParserConfig(theContext.getOptions())));
	}

	@Override
	public SNARLClient getClient() {
		// The cast holds because the constructor accepts only a SNARLClient.
		return (SNARLClient) super.getClient();
	}

	@Override
	protected void cleanupPendingChanges() {
		// close all the statement sources if doing remote communication
		if (!getClient().isEmbeddedClient()) {
			// Only changes that are statement sources are closed; a failure to close one is logged
			// and the loop continues with the rest.
			for (Change aChange : mPendingChanges) {
				if (aChange.getChange() instanceof StatementSource) {
					try {
						((StatementSource) aChange.getChange()).close();
					}
					catch (Exception e) {
						// we tried but something went wrong, we'll just move on with life
						LOGGER.warn("There was an error closing a statement source, message was: " + e.getMessage());
					}
				}
			}
		}

		// The superclass cleanup runs for both embedded and remote clients, after any closing done
		// above.
		super.cleanupPendingChanges();
	}
}
