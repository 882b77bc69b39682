/*
 * Node for the COPY update: a SILENT flag plus two graph children read by position, source first
 * and destination second.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * COPY [SILENT] graph TO graph; children are the source and the destination.
 */
public class ASTCopy extends ASTUpdate {

	public ASTCopy(final int theId) {
		super(theId);
	}

	public ASTCopy(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private boolean silent;

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(final boolean theSilent) {
		silent = theSilent;
	}

	public ASTGraphOrDefault getSourceGraph() {
		// Positional lookup: the parser must append the source before the destination, or the two
		// getters return them swapped.
		return (ASTGraphOrDefault) jjtGetChild(0);
	}

	public ASTGraphOrDefault getDestinationGraph() {
		return (ASTGraphOrDefault) jjtGetChild(1);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
