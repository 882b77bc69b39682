package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A block of triple patterns. The parser puts triples straight into scopes; this node is for trees built by code.
 */
public class ASTBasicGraphPattern extends SimpleNode {

	public ASTBasicGraphPattern(final int theId) {
		super(theId);
	}

	public ASTBasicGraphPattern(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
