/*
 * Container for a set of virtual graph mappings that reuses the operation-container base for the
 * prologue and lists the ASTMapping children by type.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * Virtual graph mappings with their prologue.
 */
public class ASTMappings extends ASTOperationContainer {

	public ASTMappings(final int theId) {
		super(theId);
	}

	public ASTMappings(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public java.util.List<ASTMapping> getMappings() {
		// Selects children by class rather than taking all of them.
		return jjtGetChildren(ASTMapping.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
