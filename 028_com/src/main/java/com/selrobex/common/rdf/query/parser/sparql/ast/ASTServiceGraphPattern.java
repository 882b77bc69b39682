/*
 * Records whether a SERVICE call was marked SILENT, and routes visitors to the
 * ASTServiceGraphPattern overload of visit.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * SERVICE [SILENT] iri { pattern }.
 */
public class ASTServiceGraphPattern extends SimpleNode {

	public ASTServiceGraphPattern(final int theId) {
		super(theId);
	}

	public ASTServiceGraphPattern(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * False unless setSilent(true) is called.
	 */
	private boolean silent;

	public boolean isSilent() {
		return silent;
	}

	public void setSilent(final boolean theSilent) {
		silent = theSilent;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
