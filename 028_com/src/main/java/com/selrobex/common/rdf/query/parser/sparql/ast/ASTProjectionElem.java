package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A projected variable, or an expression and its alias: (expression AS ?alias).
 */
public class ASTProjectionElem extends SimpleNode {

	public ASTProjectionElem(final int theId) {
		super(theId);
	}

	public ASTProjectionElem(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean hasAlias() {
		return jjtGetNumChildren() > 1;
	}

	/**
	 * The name of the alias variable, or null.
	 */
	public String getAlias() {
		return hasAlias() ? ((ASTVar) jjtGetChild(jjtGetNumChildren() - 1)).getName() : null;
	}

	/**
	 * The projected expression, or the variable.
	 */
	public Node getExpr() {
		return jjtGetChild(0);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
