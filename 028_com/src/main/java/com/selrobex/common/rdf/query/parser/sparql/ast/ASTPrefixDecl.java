/*
 * Pairs a prefix label, stored as a string, with the IRI child it stands for. toString adds the
 * label so tree dumps show which prefix a node declares.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * PREFIX p: <iri>; the child is the IRI.
 */
public class ASTPrefixDecl extends SimpleNode {

	public ASTPrefixDecl(final int theId) {
		super(theId);
	}

	public ASTPrefixDecl(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private String prefix;

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(final String thePrefix) {
		prefix = thePrefix;
	}

	/**
	 * Returns the first ASTIRI child, or null when the node has none.
	 */
	public ASTIRI getIRI() {
		return jjtGetChild(ASTIRI.class);
	}

	@Override
	public String toString() {
		return super.toString() + " (" + prefix + ")";
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
