/*
 * Node for IRI or URI calls, carrying the base IRI string alongside the argument child.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * IRI(expression) or URI(expression); the base IRI resolves relative IRIs.
 */
public class ASTIRIFunc extends SimpleNode {

	public ASTIRIFunc(final int theId) {
		super(theId);
	}

	public ASTIRIFunc(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Null until setBaseURI is called; the node does no resolving itself and only carries the
	 * string.
	 */
	private String baseURI;

	public String getBaseURI() {
		return baseURI;
	}

	public void setBaseURI(final String theBaseURI) {
		baseURI = theBaseURI;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
