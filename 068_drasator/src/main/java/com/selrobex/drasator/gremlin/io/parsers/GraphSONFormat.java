/*
 * Declares the GraphSON format for RIO: UTF-8 text, file extension graphson, without namespace or
 * context support.
 */
package com.selrobex.drasator.gremlin.io.parsers;

import com.google.common.base.Charsets;

import org.openrdf.rio.RDFFormat;

/**
 * GraphSON RIO format.
 */
public class GraphSONFormat extends RDFFormat 
{
    public GraphSONFormat() {
        super("GraphSON", "application/graph+json", Charsets.UTF_8, "graphson", false, false);
    }
}
