package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * An RDF collection, ( term ... ); the variable name stands for the head of the list.
 */
public class ASTCollection extends SimpleNode {

	public ASTCollection(final int theId) {
		super(theId);
	}

	public ASTCollection(final SyntaxTreeBuilder theParser, final int theId) {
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
