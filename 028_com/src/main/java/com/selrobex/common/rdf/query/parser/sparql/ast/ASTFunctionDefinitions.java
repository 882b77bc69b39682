/*
 * Container for a batch of stored function definitions that reuses the operation-container base
 * for the shared prologue and lists the definitions by type.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * Stored function definitions with their prologue.
 */
public class ASTFunctionDefinitions extends ASTOperationContainer {

	public ASTFunctionDefinitions(final int theId) {
		super(theId);
	}

	public ASTFunctionDefinitions(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public java.util.List<ASTFunctionDefinition> getFunctionDefinitions() {
		// Selects children by class rather than taking all of them.
		return jjtGetChildren(ASTFunctionDefinition.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
