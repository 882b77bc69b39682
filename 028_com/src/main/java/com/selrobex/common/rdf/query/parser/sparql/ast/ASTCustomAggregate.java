package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A call of an aggregate function named by an IRI: "agg:prefix:local(...)", or any IRI with DISTINCT among the arguments. The children are the arguments.
 */
public class ASTCustomAggregate extends ASTAggregate {

	public ASTCustomAggregate(final int theId) {
		super(theId);
	}

	public ASTCustomAggregate(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private String URI;

	/**
	 * The IRI of the aggregate function; null while it is given as a prefixed name.
	 */
	public String getURI() {
		return URI;
	}

	public void setURI(final String theURI) {
		URI = theURI;
	}

	private String QName;

	/**
	 * The prefixed name of the aggregate function, until the prefixes are resolved.
	 */
	public String getQName() {
		return QName;
	}

	public void setQName(final String theQName) {
		QName = theQName;
	}

	/**
	 * Takes the function name from the first child, an IRI or a prefixed name, and removes that child.
	 */
	void takeNameFromFirstChild() {
		final Node aName = jjtGetChild(0);
		if (aName instanceof ASTIRI) {
			URI = ((ASTIRI) aName).getValue();
		}
		else {
			QName = ((ASTQName) aName).getValue();
		}
		children.remove(0);
	}

	@Override
	public String toString() {
		return super.toString() + " (" + (URI != null ? URI : QName) + ")";
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
