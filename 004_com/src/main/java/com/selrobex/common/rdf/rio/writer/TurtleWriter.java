package com.selrobex.common.rdf.rio.writer;

import java.io.OutputStream;
import java.io.Writer;

/**
 * The Turtle writer the product's writers and update writers build on: Sesame's, whose output
 * (the {@code writer} field) and namespace and comment writing subclasses can reach.
 */
public class TurtleWriter extends org.openrdf.rio.turtle.TurtleWriter {

	public TurtleWriter(final OutputStream theOutput) {
		super(theOutput);
	}

	public TurtleWriter(final Writer theWriter) {
		super(theWriter);
	}
}
