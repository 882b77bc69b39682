/*
 * Gives the SPARQL TSV writer a public constructor over a byte stream and exposes its matching
 * result format as a constant.
 */
package com.selrobex.common.rdf.query.resultio;

import java.io.OutputStream;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.text.tsv.SPARQLResultsTSVWriter;

/**
 * Writes tuple results as SPARQL 1.1 TSV.
 */
public class TSVQueryResultWriter extends SPARQLResultsTSVWriter {

	public static final TupleQueryResultFormat FORMAT = TupleQueryResultFormat.TSV;

	public TSVQueryResultWriter(final OutputStream theOut) {
		super(theOut);
	}
}
