/*
 * A do-nothing RDFStream to extend: parse and close do nothing, and it reports no context, the
 * name EMPTY, zero bytes read and zero length, so subclasses override only what they actually
 * supply.
 */
package com.selrobex.common.rdf.rio;

import java.io.IOException;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParseException;

/**
 * <p/>
 * Base stream implementation, does nothing.
 */
public class RDFStreamBase implements RDFStream {

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // NO OPS
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parse(RDFHandler theHandler) throws IOException, RDFParseException, RDFHandlerException {
        // NO OPS
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasContext() {
        // Matches the null context returned below; a subclass that supplies a context must
        // override both methods.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "EMPTY";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Resource getContext() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long bytesRead() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length() {
        return 0;
    }
}
