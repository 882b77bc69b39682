package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.rdf.rio.RDFStream;
import com.drasator.stark.Resource;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Abstract implementation of {@link RDFStream} which wraps a consumer
 * taking in a {@link RDFHandler}
 */
public abstract class ParsedFileToRdfStream implements RDFStream {
    private final Consumer<RDFHandler> mParseAndEmit;

    /**
     * @param parseAndEmit a consumer of a RDFHandler which will parse an
     *                     input source and emit RDF statements through
     *                     the provided handler.
     */
    protected ParsedFileToRdfStream(final Consumer<RDFHandler> parseAndEmit) {
        mParseAndEmit = parseAndEmit;
    }

    /**
     * end() is called only if the consumer returns normally; an exception from it skips end().
     */
    public void parse(final RDFHandler rdfHandler) throws InvalidRDF, RDFHandlerException {
        rdfHandler.start();
        mParseAndEmit.accept(rdfHandler);
        rdfHandler.end();
    }

    // no op
    public Resource getContext() {
        // These streams carry no context, so getContext returns null and hasContext returns false.
        return null;
    }

    // no op
    public boolean hasContext() {
        return false;
    }

    // no op
    public long length() {
        // No size is reported; both length and estimatedCount are 0.
        return 0;
    }

    // no op
    public long estimatedCount() {
        return 0;
    }

    // no op
    public void close() throws IOException { }
}
