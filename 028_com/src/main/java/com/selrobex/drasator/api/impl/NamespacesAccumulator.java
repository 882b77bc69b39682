package com.selrobex.drasator.api.impl;

import com.selrobex.common.rdf.rio.RDFStreamBuilder;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.Statement;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.RDFHandlerException;

import javax.annotation.Nonnull;

/**
 * Accumulates namespaces from an {@link com.selrobex.common.rdf.rio.RDFStreamBuilder} using a simple RDFHandler
 * instance. Parsing is stopped at the first statement, so only the namespaces declared before it are processed,
 * rather than dealing with events for the entire file.
 *
 *
 */
public class NamespacesAccumulator {
    /**
     * These fields hold per-call state, so concurrent calls on one instance would share them.
     */
    private boolean mFinished = false;
    private int mImportCount = 0;
    private NamespaceAdder mNamespaceAdder;

    public NamespacesAccumulator(NamespaceAdder theNamespaceAdder) {
        mNamespaceAdder = theNamespaceAdder;
    }

    /**
     * Accumulates namespaces using the passed in {@link RDFStreamBuilder}
     * @param theRDFStreamBuilder
     * @return The number of accumulated namespaces.
     * @throws DrasatorException
     */
    public int accumulateNamespaces(RDFStreamBuilder theRDFStreamBuilder) {
        try {
            // Both values are reset so one instance can be reused for several inputs.
            mFinished = false;
            mImportCount = 0;
            // TODO: a filtered RDFHandler would allow us to only parse the N first statements
            // which would be more appropriate as namespaces are expected at the beginning of a file
            theRDFStreamBuilder.parse(new AbstractRDFHandler() {

                @Override
                public void namespace(@Nonnull String prefix, @Nonnull String uri) throws RDFHandlerException {
                    try {
                        // A namespace is counted only when the adder returns true.
                        if (mNamespaceAdder.add(prefix, uri)) {
                            ++mImportCount;
                        }
                    } catch (Exception e) {
                        throw new RDFHandlerException(String.format("Failed to import namespace for prefix %s", prefix));
                    }
                }

                @Override
                public void handle(@Nonnull Statement theStmt) throws RDFHandlerException {
                    // The flag is set before throwing so the catch can tell this deliberate stop
                    // apart from a real failure.
                    mFinished = true;
                    // Throwing is the only way to stop parsing at the first statement.
                    throw new RDFHandlerException("Importing namespaces finished");
                }
            });
        }
        catch (Exception e) {
            // Any exception after the first statement is swallowed and the count is returned.
            // Input with no statements parses to the end and returns normally.
            if (! mFinished) {
                throw new DrasatorException(e);
            }
            // otherwise the context of finishing importing namespaces caused
            // an exception to be thrown
        }
        return mImportCount;
    }

    @FunctionalInterface
    public interface NamespaceAdder {
        boolean add(String thePrefix, String theUri);
    }
}
