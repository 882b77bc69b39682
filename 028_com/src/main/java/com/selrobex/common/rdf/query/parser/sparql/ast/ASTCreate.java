/*
 * Node for CREATE GRAPH, holding the SILENT flag and reading the graph IRI as its first child.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * CREATE [SILENT] GRAPH iri; the child is the graph IRI.
 */
public class ASTCreate extends ASTUpdate {

	public ASTCreate(final int theId) {
		super(theId);
	}

	public ASTCreate(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private boolean silent;

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(final boolean theSilent) {
		silent = theSilent;
	}

	public ASTIRI getGraph() {
		// Casts child 0, so the first child must be an ASTIRI or a ClassCastException is thrown.
		return (ASTIRI) jjtGetChild(0);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
