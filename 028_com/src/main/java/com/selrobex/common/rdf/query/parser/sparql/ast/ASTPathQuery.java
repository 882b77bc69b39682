package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A path query, PATHS ... START ... END ... VIA ...: children are the path spec, the dataset clauses, the start and end terminals, then the VIA pattern, variable or path, and an optional MAX LENGTH.
 */
public class ASTPathQuery extends ASTQuery {

	public ASTPathQuery(final int theId) {
		super(theId);
	}

	public ASTPathQuery(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public ASTPathSpec getPathSpec() {
		return jjtGetChild(ASTPathSpec.class);
	}

	public ASTVia getViaClause() {
		return jjtGetChild(ASTVia.class);
	}

	public ASTMaxLength getMaxLength() {
		return jjtGetChild(ASTMaxLength.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
