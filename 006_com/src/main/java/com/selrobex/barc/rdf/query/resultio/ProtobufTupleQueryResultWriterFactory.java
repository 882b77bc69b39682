/*
 * Supplies the format and writers for protobuf tuple query results. getTupleQueryResultFormat
 * returns the shared format instance. Each getWriter call wraps the given stream in a new
 * OutputStreamProtobufWriter and a new ProtobufTupleQueryResultWriter, so no two writers share
 * state.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.selrobex.common.protobuf.io.OutputStreamProtobufWriter;

import java.io.OutputStream;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultWriter;
import org.openrdf.query.resultio.TupleQueryResultWriterFactory;

/**
 * <p>Producer of {@link ProtobufTupleQueryResultWriter} resources</p>
 *
 * @see ProtobufTupleQueryResultFormat
 * @see ProtobufTupleQueryResultWriter
 */
public final class ProtobufTupleQueryResultWriterFactory implements TupleQueryResultWriterFactory {
    @Override
    public TupleQueryResultFormat getTupleQueryResultFormat() {
        return ProtobufTupleQueryResultFormat.INSTANCE;
    }

    @Override
    public TupleQueryResultWriter getWriter(final OutputStream theOutputStream) {
        return new ProtobufTupleQueryResultWriter(new OutputStreamProtobufWriter(theOutputStream));
    }
}
