/*
 * Supplies the plain BARC tuple format, and a new ProtobufTupleQueryResultParser on each getParser
 * call.
 */
package com.selrobex.barc.rdf.query.resultio;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParser;
import org.openrdf.query.resultio.TupleQueryResultParserFactory;

public final class ProtobufTupleQueryResultParserFactory implements TupleQueryResultParserFactory {

    /**
     * @{inheritDoc}
     */
    @Override
    public TupleQueryResultFormat getTupleQueryResultFormat() {
        // INSTANCE from ProtobufTupleQueryResultFormat, the same object the plain writer reports.
        return ProtobufTupleQueryResultFormat.INSTANCE;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public TupleQueryResultParser getParser() {
        return new ProtobufTupleQueryResultParser();
    }
}
