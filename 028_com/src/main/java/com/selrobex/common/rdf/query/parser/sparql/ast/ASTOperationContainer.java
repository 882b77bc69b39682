package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A parsed text: a query, an update, a rule, function definitions or mappings, with its prologue.
 */
public abstract class ASTOperationContainer extends SimpleNode {

	public ASTOperationContainer(final int theId) {
		super(theId);
	}

	public ASTOperationContainer(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public ASTBaseDecl getBaseDecl() {
		return jjtGetChild(ASTBaseDecl.class);
	}

	public java.util.List<ASTPrefixDecl> getPrefixDeclList() {
		return jjtGetChildren(ASTPrefixDecl.class);
	}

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
}
