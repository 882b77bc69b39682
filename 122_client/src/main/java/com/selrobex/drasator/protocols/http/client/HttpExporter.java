/*
 * Gives the shared exporter logic HTTP access to one database. It checks for named graphs with an
 * ASK query and hands the export itself to the connection's HTTP client, either streaming to an
 * output or having the server write it.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.api.impl.AbstractExporter;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;

import java.io.File;
import java.io.OutputStream;
import java.util.Set;

/**
 * Implementation of the {@link Exporter} interface for
 * HTTP client connections.
 */
public final class HttpExporter extends AbstractExporter implements Exporter {

    private final HttpConnection mConnection;

    protected HttpExporter(final HttpConnection theConnection) {
        mConnection = theConnection;
    }

    protected boolean hasContexts() {
        // The empty pattern inside GRAPH matches every named graph, so the answer is true whenever
        // at least one exists.
        return mConnection.ask("ask { graph ?g { } }").execute();
    }

    protected void export(final Set<Resource> theContexts,
                       final RDFFormat theFormat,
                       final OutputStream theOutput,
                       final File theObfConfig)
        throws DrasatorException {
        // The namespaces come from the admin connection, which may be opened here on first use.
        mConnection.getClient().export(theContexts, theFormat, mConnection.namespaces(), theOutput, theObfConfig);
    }

    protected String serverExport(final Set<Resource> theContexts, final RDFFormat theFormat, final File theObfConfig) throws DrasatorException {
        return mConnection.getClient()
                          .serverExport(theContexts, theFormat, theObfConfig);
    }
}
