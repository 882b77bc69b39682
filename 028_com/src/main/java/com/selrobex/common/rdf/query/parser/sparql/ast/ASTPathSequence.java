/*
 * Groups the steps of a sequence path as children and lists them in order through getPathElements.
 * Children that are not ASTPathElt are skipped.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A sequence of path steps, a/b/c.
 */
public class ASTPathSequence extends SimpleNode {

	public ASTPathSequence(final int theId) {
		super(theId);
	}

	public ASTPathSequence(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Returns an unmodifiable list built anew on each call, and an empty list, not null, when
	 * there are no steps.
	 */
	public java.util.List<ASTPathElt> getPathElements() {
		return jjtGetChildren(ASTPathElt.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
