/*
 * Node for LOAD, with a SILENT flag and IRI children read by position: the source comes first and
 * the target graph second.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * LOAD [SILENT] iri [INTO GRAPH iri]; children are the source and the target graph.
 */
public class ASTLoad extends ASTUpdate {

	public ASTLoad(final int theId) {
		super(theId);
	}

	public ASTLoad(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private boolean silent;

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(final boolean theSilent) {
		silent = theSilent;
	}

	public ASTIRI getSourceGraph() {
		return (ASTIRI) jjtGetChild(0);
	}

	public ASTIRI getDestinationGraph() {
		// Checks the child count before reading, so a LOAD without a target returns null instead
		// of failing: one child gives null, and two children give child 1.
		return jjtGetNumChildren() > 1 ? (ASTIRI) jjtGetChild(1) : null;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
