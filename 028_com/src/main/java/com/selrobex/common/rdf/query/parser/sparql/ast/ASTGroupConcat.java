package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * GROUP_CONCAT([DISTINCT] expression [; SEPARATOR = "..."]); the separator is the second child.
 */
public class ASTGroupConcat extends ASTAggregate {

	public ASTGroupConcat(final int theId) {
		super(theId);
	}

	public ASTGroupConcat(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * The separator string node, or null.
	 */
	public ASTString getSeparator() {
		return jjtGetNumChildren() > 1 ? (ASTString) jjtGetChild(1) : null;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
