/*
 * BASE declaration node that holds its IRI as a string.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * BASE <iri>.
 */
public class ASTBaseDecl extends SimpleNode {

	public ASTBaseDecl(final int theId) {
		super(theId);
	}

	public ASTBaseDecl(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * BaseDeclProcessor overwrites this with the IRI resolved against the base it was given, or
	 * leaves the IRI as it is when there is no base.
	 */
	private String IRI;

	public String getIRI() {
		return IRI;
	}

	public void setIRI(final String theIRI) {
		IRI = theIRI;
	}

	@Override
	public String toString() {
		return super.toString() + " (" + IRI + ")";
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
