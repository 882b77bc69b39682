/*
 * Creates a BARC boolean result writer for a raw OutputStream by wrapping the stream in an
 * OutputStreamProtobufWriter.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.common.protobuf.io.OutputStreamProtobufWriter;

import java.io.OutputStream;

import org.openrdf.query.resultio.BooleanQueryResultFormat;
import org.openrdf.query.resultio.BooleanQueryResultWriter;
import org.openrdf.query.resultio.BooleanQueryResultWriterFactory;

public final class ProtobufBooleanQueryResultWriterFactory implements BooleanQueryResultWriterFactory {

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
    public BooleanQueryResultWriter getWriter(final OutputStream out) {
        // Uses the one-argument constructor, so the packet id comes from Cores.uid() and cannot be
        // chosen through this factory.
        return new ProtobufBooleanQueryResultWriter(new OutputStreamProtobufWriter(out));
    }
}
