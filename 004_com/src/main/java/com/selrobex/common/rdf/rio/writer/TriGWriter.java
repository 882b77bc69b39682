package com.selrobex.common.rdf.rio.writer;

import java.io.OutputStream;
import java.io.Writer;

/**
 * The TriG writer used where the product writes TriG: Sesame's.
 */
public class TriGWriter extends org.openrdf.rio.trig.TriGWriter {

	public TriGWriter(final OutputStream theOutput) {
		super(theOutput);
	}

	public TriGWriter(final Writer theWriter) {
		super(theWriter);
	}
}
