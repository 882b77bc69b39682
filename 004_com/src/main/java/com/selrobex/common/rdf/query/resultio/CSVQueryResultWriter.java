/*
 * Gives the SPARQL CSV writer a public constructor over a byte stream and exposes its matching
 * result format as a constant.
 */
package com.selrobex.common.rdf.query.resultio;

import java.io.OutputStream;

import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.text.csv.SPARQLResultsCSVWriter;

/**
 * Writes tuple results as SPARQL 1.1 CSV.
 */
public class CSVQueryResultWriter extends SPARQLResultsCSVWriter {

	public static final TupleQueryResultFormat FORMAT = TupleQueryResultFormat.CSV;

	public CSVQueryResultWriter(final OutputStream theOut) {
		super(theOut);
	}
}
