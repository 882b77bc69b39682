package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A GROUP BY key: an expression and its optional alias variable.
 */
public class ASTGroupCondition extends SimpleNode {

	public ASTGroupCondition(final int theId) {
		super(theId);
	}

	public ASTGroupCondition(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * The name of the key: the alias, the variable when the key is one, or else a name made from the
	 * place of the key in the GROUP BY clause.
	 */
	public String getName() {
		final Node aLast = jjtGetChild(jjtGetNumChildren() - 1);
		if (aLast instanceof ASTVar) {
			return ((ASTVar) aLast).getName();
		}
		final int aIndex = parent == null ? 0 : parent.jjtGetChildren().indexOf(this);
		return "group_key_" + aIndex;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
