/*
 * Stores the bare name of a function written without a prefix, and appends it to toString so tree
 * dumps show which function a node names.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The name of a function written without a prefix, as stored functions are.
 */
public class ASTUnprefixedFunctionName extends SimpleNode {

	public ASTUnprefixedFunctionName(final int theId) {
		super(theId);
	}

	public ASTUnprefixedFunctionName(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Kept exactly as set. It is null until setFunctionName is called, which toString prints as
	 * (null).
	 */
	private String functionName;

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(final String theFunctionName) {
		functionName = theFunctionName;
	}

	@Override
	public String toString() {
		return super.toString() + " (" + functionName + ")";
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
