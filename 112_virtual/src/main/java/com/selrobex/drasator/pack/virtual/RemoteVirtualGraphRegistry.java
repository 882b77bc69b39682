package com.selrobex.drasator.pack.virtual;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.RemoteEndpoint;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;
import org.openrdf.rio.helpers.AbstractRDFHandler;

/**
 * Virtual graph admin operations for one node, sent through a delegate connection. Closing this
 * registry closes that delegate connection.
 */
public final class RemoteVirtualGraphRegistry implements Closeable, RemoteEndpoint {
    /**
     * Delegate admin connection
     */
    private final VirtualGraphAdminConnection mConnection;
    private final String mId;

    public RemoteVirtualGraphRegistry(final String theId, final VirtualGraphAdminConnection theConnection) {
        mId = theId;
        mConnection = theConnection;
    }


    @Override
    public String getNodeId() {
        return mId;
    }

    public boolean remove(final String theName) {
        return mConnection.removeGraph(theName);
    }

    public void add(final String theName,
                    final String theProps,
                    final String theMappings,
                    final boolean theOverwrite) throws DrasatorException {
        final Properties aProps = new Properties();

        final RDFParser aRDFParser = Rio.createParser(RDFFormat.TURTLE);

        final ImmutableList.Builder<Statement> aBuilder = ImmutableList.builder();

        aRDFParser.setRDFHandler(new ListHandler(aBuilder));

        // Both the properties and the mappings are read before the connection is used, so a read
        // failure never reaches addGraph or updateGraph.
        try {
            aProps.load(new StringReader(theProps));
            // Relative IRIs in the Turtle mappings resolve against "urn:".
            aRDFParser.parse(new StringReader(theMappings), "urn:");
        }
        catch (IOException e) {
            throw new DrasatorException(e);
        }

        ImmutableList<Statement> list = aBuilder.build();

        // With overwrite, an existing graph of this name is updated rather than added.
        if (theOverwrite) {
            mConnection.updateGraph(theName, aProps, list);
        }
        else {
            mConnection.addGraph(theName, aProps, list);
        }
    }

    @Override
    public void close() throws IOException {
        mConnection.close();
    }

    /**
     * Collects every parsed statement, in parse order, into the caller's builder.
     */
    private static class ListHandler extends AbstractRDFHandler {

        private final ImmutableList.Builder<Statement> mStatements;

        private ListHandler(final ImmutableList.Builder<Statement> theStatements) {
            mStatements = theStatements;
        }

        @Override
        public void handleStatement(final Statement st) throws RDFHandlerException {
            mStatements.add(st);
        }
    }
}
