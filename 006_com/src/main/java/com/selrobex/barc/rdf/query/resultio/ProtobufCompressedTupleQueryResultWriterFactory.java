/*
 * Creates compressed tuple writers for a raw OutputStream by wrapping the stream in an
 * OutputStreamProtobufWriter.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.common.protobuf.io.OutputStreamProtobufWriter;

import java.io.OutputStream;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.query.resultio.TupleQueryResultWriterFactory;

/**
 <p>A writer factory for returning BARC compressed tuple writers</p>
 *
 *
 */
public final class ProtobufCompressedTupleQueryResultWriterFactory implements TupleQueryResultWriterFactory {

    /**
     * @{inheritDoc}
     */
    @Override
    public TupleQueryResultFormat getTupleQueryResultFormat() {
        return ProtobufCompressedTupleQueryResultFormat.INSTANCE;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public TupleQueryResultWriter getWriter(OutputStream out) {
        // The one-argument constructor takes its id from Cores.uid(), and there is no way to
        // supply an id through this factory.
        return new ProtobufCompressedTupleQueryResultWriter(new OutputStreamProtobufWriter(out));
    }
}
