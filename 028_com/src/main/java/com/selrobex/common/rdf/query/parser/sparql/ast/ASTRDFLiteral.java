package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A literal: its label (an ASTString child), an optional language tag, or a datatype (an IRI or prefixed name child).
 */
public class ASTRDFLiteral extends SimpleNode {

	public ASTRDFLiteral(final int theId) {
		super(theId);
	}

	public ASTRDFLiteral(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private String lang;

	public String getLang() {
		return lang;
	}

	public void setLang(final String theLang) {
		lang = theLang;
	}

	public ASTString getLabel() {
		return jjtGetChild(ASTString.class);
	}

	/**
	 * The datatype IRI, or null; null too while the datatype is a prefixed name.
	 */
	public ASTIRI getDatatype() {
		return jjtGetChild(ASTIRI.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
