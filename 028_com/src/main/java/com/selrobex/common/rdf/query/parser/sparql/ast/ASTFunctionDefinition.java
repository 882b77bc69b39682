package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A stored function definition, FUNCTION name(?arg, ...) { expression }: child 0 is the signature, a function call whose first child is the name and the others the parameters; child 1 is the body.
 */
public class ASTFunctionDefinition extends ASTQuery {

	public ASTFunctionDefinition(final int theId) {
		super(theId);
	}

	public ASTFunctionDefinition(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public ASTSelect getSelect() {
		return jjtGetChild(ASTSelect.class);
	}

	public ASTFunctionCall getSignature() {
		return (ASTFunctionCall) jjtGetChild(0);
	}

	public Node getBody() {
		return jjtGetChild(1);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
