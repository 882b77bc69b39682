/*
 * Declares the Gryo format for RIO, with file extension kryo, UTF-8 charset and no namespace or
 * context support, tagged with BinaryRDFFormat.
 */
package com.selrobex.drasator.gremlin.io.parsers;

import com.selrobex.common.rdf.rio.BinaryRDFFormat;
import com.google.common.base.Charsets;

import org.openrdf.rio.RDFFormat;

/**
 * Gryo file format.
 */
public class GryoRDFFormat extends RDFFormat implements BinaryRDFFormat 
{
    public GryoRDFFormat() {
        super("Gryo", "application/graph+kryo", Charsets.UTF_8, "kryo", false, false);
    }
}
