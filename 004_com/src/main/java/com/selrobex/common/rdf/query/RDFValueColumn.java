/*
 * Turns RDF values into display strings for a word-wrapping table column, with the Turtle writer
 * doing the serialization. IRIs lose their angle brackets. Statements are shown as braced triples,
 * preceded by their context when it is not the default graph.
 */
package com.selrobex.common.rdf.query;

import com.brsanthu.dataexporter.model.CellDetails;
import com.selrobex.common.dataexporter.WordWrapStringColumn;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

public class RDFValueColumn extends WordWrapStringColumn {

	private final TurtleValueWriter mValueWriter;

	public RDFValueColumn(String name, final TurtleValueWriter theValueWriter) {
		super(name);
		mValueWriter = theValueWriter;
	}

	public String format(CellDetails cellDetails) {
		return format(cellDetails.getCellValue());
	}

	public String format(final Object value) {
    	if (value instanceof Literal) {
    		return mValueWriter.write((Literal)value);
    	} else if (value instanceof IRI) {
    		final String str = mValueWriter.write((IRI)value);
    		// A bracketed IRI such as "<urn:a>" loses its first and last characters and becomes
    		// "urn:a". Any other output, such as a prefixed name, is returned unchanged.
    		if (str.charAt(0) == '<') {
    			return str.substring(1, str.length() - 1);
    		}
    		else {
    			return str;
    		}
    	} else if (value instanceof Statement) {
    		final Statement stmt = (Statement) value;
    		// Each part is formatted through this same method, so IRIs inside a statement are also
    		// unbracketed.
    		String str = String.format("{ %s %s %s }",
    		                    format(stmt.subject()),
    		                    format(stmt.predicate()),
    		                    format(stmt.object()));
    		if (!Values.isDefaultGraph(stmt.context())) {
    			str = format(stmt.context()) + " " + str;
    		}
    		return str;
    	} else {
    		// Blank nodes and any other values fall back to toString.
    		return value.toString();
    	}
	}


}
