/*
 * Connection over a SNARL client whose statement source is a one-time source built from the
 * context's parser options. When pending changes are cleaned up, it first closes every pending
 * change that is a statement source and then runs the superclass cleanup.
 */
package com.selrobex.drasator.protocols.snarl.pack.client;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.impl.SPECConnection;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.client.SPECClient;
import com.selrobex.drasator.protocols.snarl.client.SNARLClient;

public class PackSNARLConnection extends SPECConnection implements Connection {

    /**
     * @see SPECConnection#SPECConnection(String, Views, SPECClient, com.selrobex.drasator.protocols.SPECMessageContext, com.selrobex.common.rdf.StatementSource)
     */
    protected PackSNARLConnection(final String theServerURL,
                                  final Views<Connection> theViews,
                                  final SPECClient<SPECMessageContext> theClient,
                                  final SPECMessageContext theContext) throws DrasatorException {
        // The parser configuration is read from theContext's options, so theContext must not be
        // null here.
        super(theServerURL, theViews, theClient, theContext, StreamStatementSources.oneTime(getDefaultParserConfig(theContext.getOptions())));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SNARLClient getClient() {
        // Casts the client given at construction, so a client that is not a SNARLClient fails here
        // with ClassCastException.
        return (SNARLClient) super.getClient();
    }

    @Override
    protected void cleanupPendingChanges() {
        // Only changes whose payload is a StatementSource are closed; all other changes go
        // untouched to the superclass cleanup.
        for (final Change aChange : mPendingChanges) {
            if (aChange.getChange() instanceof StatementSource) {
                try {
                    ((StatementSource) aChange.getChange()).close();
                } catch (Exception e) {
                    // A failing close is logged and skipped, so the remaining sources are still
                    // closed and the superclass cleanup still runs.
                    LOGGER.warn("There was an error closing a statement source, message was: " + e.getMessage());
                }
            }
        }
        super.cleanupPendingChanges();
    }

}
