/*
 * Arithmetic node: the parser stores one Operator, and the operands are the two children.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * An arithmetic operation on its two children.
 */
public class ASTMath extends SimpleNode {

	public ASTMath(final int theId) {
		super(theId);
	}

	public ASTMath(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * The operators, with their SPARQL symbols.
	 */
	public enum Operator {
		Add("+"),
		Subtract("-"),
		Multiply("*"),
		Divide("/");

		/**
		 * The SPARQL spelling, for example "/" for Divide; code that prints expressions needs
		 * getSymbol, not name().
		 */
		private final String mSymbol;

		Operator(final String theSymbol) {
			mSymbol = theSymbol;
		}

		public String getSymbol() {
			return mSymbol;
		}
	}

	private Operator operator;

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(final Operator theOperator) {
		operator = theOperator;
	}

	@Override
	public String toString() {
		// Prints the constant name, for example "(Subtract)", or "(null)" if setOperator has not
		// been called.
		return super.toString() + " (" + operator + ")";
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
