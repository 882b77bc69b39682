package com.selrobex.barc.rdf.query.resultio;

import com.google.common.base.Charsets;

import org.openrdf.query.resultio.TupleQueryResultFormat;

/**
 * The format of tuple query results written as protobuf with a dictionary of the namespaces and language tags, so
 * that each value carries only ids and local parts.
 */
public final class ProtobufCompressedTupleQueryResultFormat {
    /**
     * The compressed tuple parser, its factory and the compressed tuple writer all use this instance.
     */
    public static final TupleQueryResultFormat INSTANCE = new TupleQueryResultFormat("PB Compressed Tuple Format", "application/x-binary-protobuf-compressed-tuple", Charsets.UTF_8, "pbct");

    private ProtobufCompressedTupleQueryResultFormat(){
        // utility
    }
}
