package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * Thrown by a visitor of the SPARQL syntax tree that cannot go on. It is unchecked: plan builders
 * call visit methods from code that declares only the product's own exceptions.
 */
public class VisitorException extends RuntimeException {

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
