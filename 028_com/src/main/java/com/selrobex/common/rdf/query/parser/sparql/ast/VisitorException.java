package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * Thrown by a visitor of the SPARQL syntax tree that cannot go on.
 */
public class VisitorException extends Exception {

	private static final long serialVersionUID = 1L;

	public VisitorException() {
		super();
	}

	public VisitorException(final String theMessage) {
		super(theMessage);
	}

	public VisitorException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	public VisitorException(final Throwable theCause) {
		super(theCause);
	}
}
