/*
 * Supplies the BARC boolean result format, and a new ProtobufBooleanQueryResultParser on each
 * getParser call, so a parser and the handler it holds are never shared between callers.
 */
package com.selrobex.barc.rdf.query.resultio;

import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultParser;
import org.openrdf.query.resultio.BooleanQueryResultParserFactory;

public final class ProtobufBooleanQueryResultParserFactory implements BooleanQueryResultParserFactory {
    /**
     * @{inheritDoc}
     */
    @Override
    public BooleanQueryResultFormat getBooleanQueryResultFormat() {
        return ProtobufBooleanQueryResultFormat.INSTANCE;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public BooleanQueryResultParser getParser() {
        return new ProtobufBooleanQueryResultParser();
    }
}
