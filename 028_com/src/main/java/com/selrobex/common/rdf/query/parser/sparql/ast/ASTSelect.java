/*
 * Holds the projection of a SELECT: three flags set after construction, and the projection
 * elements as children, which getProjectionElemList reads in order.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The projection of a SELECT: its children are the projection elements.
 */
public class ASTSelect extends SimpleNode {

	public ASTSelect(final int theId) {
		super(theId);
	}

	public ASTSelect(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Each of the three flags defaults to false. No check here ties distinct, reduced and wildcard
	 * to one another.
	 */
	private boolean distinct;

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(final boolean theDistinct) {
		distinct = theDistinct;
	}

	private boolean reduced;

	public boolean isReduced() {
		return reduced;
	}

	public void setReduced(final boolean theReduced) {
		reduced = theReduced;
	}

	private boolean wildcard;

	public boolean isWildcard() {
		return wildcard;
	}

	public void setWildcard(final boolean theWildcard) {
		wildcard = theWildcard;
	}

	/**
	 * Skips children of other types. Returns an unmodifiable list built anew on each call.
	 */
	public java.util.List<ASTProjectionElem> getProjectionElemList() {
		return jjtGetChildren(ASTProjectionElem.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
