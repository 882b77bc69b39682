/*
 * Wraps a virtual graph admin connection under a fixed node id, so that virtual graphs can be
 * added, replaced or removed on that endpoint. The add method parses its text inputs before it
 * calls the connection, and close passes through to that connection, so this registry ends the
 * connection's life.
 */
package com.selrobex.drasator.pack.virtual;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.pack.replication.RemoteEndpoint;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.drasator.stark.Statement;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.Set;

public final class RemoteVirtualGraphRegistry implements Closeable, RemoteEndpoint {
    /**
     * Delegate admin connection
     */
    private final VirtualGraphAdminConnection mConnection;
    /**
     * Node id handed in by the caller and returned unchanged by getNodeId.
     */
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

        final Set<Statement> aMappings;
        try {
            // Both inputs are parsed before the connection is called, so a properties or Turtle
            // parse error becomes a DrasatorException and leaves the graph untouched.
            aProps.load(new StringReader(theProps));
            // Relative IRIs in the Turtle mappings resolve against the base "urn:".
            aMappings = RDFParsers.read(theMappings, RDFFormats.TURTLE, ParserOptions.baseIRI("urn:"));
        }
        catch (IOException | InvalidRDF e) {
            throw new DrasatorException(e);
        }

        // When theOverwrite is true the existing graph is updated; otherwise the graph is added.
        if (theOverwrite) {
            mConnection.updateGraph(theName, aProps, aMappings);
        }
        else {
            mConnection.addGraph(theName, aProps, aMappings);
        }
    }

    @Override
    public void close() throws IOException {
        mConnection.close();
    }
}
