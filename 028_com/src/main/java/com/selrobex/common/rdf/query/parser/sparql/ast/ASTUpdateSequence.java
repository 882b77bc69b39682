/*
 * Roots a parsed update request. Each operation is an ASTUpdateContainer child, read in order
 * through getUpdateContainers, and the text of the whole request can be kept with it.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A sequence of update operations, separated by semicolons.
 */
public class ASTUpdateSequence extends SimpleNode {

	public ASTUpdateSequence(final int theId) {
		super(theId);
	}

	public ASTUpdateSequence(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public java.util.List<ASTUpdateContainer> getUpdateContainers() {
		return jjtGetChildren(ASTUpdateContainer.class);
	}

	/**
	 * Null until setSourceString is called. Each container has its own sourceString field,
	 * inherited from ASTOperationContainer, separate from this one.
	 */
	private String sourceString;

	/**
	 * The text that was parsed, when known.
	 */
	public String getSourceString() {
		return sourceString;
	}

	public void setSourceString(final String theSourceString) {
		sourceString = theSourceString;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
