package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * [ property list ]: the child is the property list; the variable name stands for the blank node.
 */
public class ASTBlankNodePropertyList extends SimpleNode {

	public ASTBlankNodePropertyList(final int theId) {
		super(theId);
	}

	public ASTBlankNodePropertyList(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private String varName;

	public String getVarName() {
		return varName;
	}

	public void setVarName(final String theVarName) {
		varName = theVarName;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
