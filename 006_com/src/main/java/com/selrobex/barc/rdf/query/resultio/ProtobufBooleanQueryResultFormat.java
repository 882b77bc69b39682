package com.selrobex.barc.rdf.query.resultio;

import com.google.common.base.Charsets;

import org.openrdf.query.resultio.BooleanQueryResultFormat;

/**
 * The format of boolean (ASK) query results written as protobuf.
 */
public final class ProtobufBooleanQueryResultFormat {
    /**
     * The boolean parser, its factory and the boolean writer all use this instance.
     */
    public static final BooleanQueryResultFormat INSTANCE = new BooleanQueryResultFormat("PB Boolean Format", "application/x-binary-protobuf-boolean", Charsets.UTF_8, "pbb");

    private ProtobufBooleanQueryResultFormat(){
        // utility
    }
}
