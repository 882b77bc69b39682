package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A number, with its datatype IRI (xsd:integer, xsd:decimal or xsd:double).
 */
public class ASTNumericLiteral extends SimpleNode {

	public ASTNumericLiteral(final int theId) {
		super(theId);
	}

	public ASTNumericLiteral(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(final String theValue) {
		value = theValue;
	}

	private String datatype;

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(final String theDatatype) {
		datatype = theDatatype;
	}

	/**
	 * Removes the sign of the number and returns the operation it stands for: "+1" is an addition
	 * and "-1" a subtraction of 1.
	 */
	ASTMath.Operator takeSign() {
		final boolean aNegative = value.startsWith("-");
		if (aNegative || value.startsWith("+")) {
			value = value.substring(1);
		}
		return aNegative ? ASTMath.Operator.Subtract : ASTMath.Operator.Add;
	}

	@Override
	public String toString() {
		return super.toString() + " (" + value + ")";
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
