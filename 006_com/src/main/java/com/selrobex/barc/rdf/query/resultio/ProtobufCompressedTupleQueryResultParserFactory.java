/*
 * Supplies the BARC compressed tuple format, and a new compressed parser on each getParser call.
 */
package com.selrobex.barc.rdf.query.resultio;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParser;
import org.openrdf.query.resultio.TupleQueryResultParserFactory;

/**
 <p>A parser factory for creating BARC compressed tuple parsers</p>
 *
 *
 */
public final class ProtobufCompressedTupleQueryResultParserFactory implements TupleQueryResultParserFactory {
    /**
     * @{inheritDoc}
     */
    @Override
    public TupleQueryResultFormat getTupleQueryResultFormat() {
        // The same format object the compressed writer reports, so parsers and writers of this
        // encoding are matched through it.
        return ProtobufCompressedTupleQueryResultFormat.INSTANCE;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public TupleQueryResultParser getParser() {
        return new ProtobufCompressedTupleQueryResultParser();
    }
}
