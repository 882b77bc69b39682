/*
 * Resource list of a DESCRIBE, whose children are the described terms; the wildcard flag marks
 * DESCRIBE *.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The resources of a DESCRIBE: variables and IRIs, or the wildcard.
 */
public class ASTDescribe extends SimpleNode {

	public ASTDescribe(final int theId) {
		super(theId);
	}

	public ASTDescribe(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Defaults to false, so only a call to setWildcard(true) from the parser marks DESCRIBE *.
	 */
	private boolean wildcard;

	public boolean isWildcard() {
		return wildcard;
	}

	public void setWildcard(final boolean theWildcard) {
		wildcard = theWildcard;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
