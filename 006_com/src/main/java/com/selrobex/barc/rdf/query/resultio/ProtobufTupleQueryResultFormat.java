/*
 * Holds the shared Sesame format descriptor for plain BARC tuple results, with its MIME type,
 * UTF-8 charset and file extension.
 */
package com.selrobex.barc.rdf.query.resultio;

import com.google.common.base.Charsets;

import org.openrdf.query.resultio.TupleQueryResultFormat;

public final class ProtobufTupleQueryResultFormat {
    public static final TupleQueryResultFormat INSTANCE = new TupleQueryResultFormat("PB Tuple Format", "application/x-binary-protobuf-tuple", Charsets.UTF_8, "pbt");

    /**
     * Private, so INSTANCE is the only use of this class.
     */
    private ProtobufTupleQueryResultFormat(){
        // utility
    }
}
