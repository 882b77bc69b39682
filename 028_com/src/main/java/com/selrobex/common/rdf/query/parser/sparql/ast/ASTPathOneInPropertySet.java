/*
 * Marks one member of a negated property set as inverse or not, and routes visitors to the
 * ASTPathOneInPropertySet overload of visit.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * An IRI of a negated property set, possibly inverse.
 */
public class ASTPathOneInPropertySet extends SimpleNode {

	public ASTPathOneInPropertySet(final int theId) {
		super(theId);
	}

	public ASTPathOneInPropertySet(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * False unless setInverse(true) is called, so members are forward by default.
	 */
	private boolean inverse;

	public boolean isInverse() {
		return inverse;
	}

	public void setInverse(final boolean theInverse) {
		inverse = theInverse;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
