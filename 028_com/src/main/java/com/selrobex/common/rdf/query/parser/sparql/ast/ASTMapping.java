package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A virtual graph mapping: MAPPING [iri] FROM model { source query } TO { template } WHERE { binds }. The template triples and the where clause are children.
 */
public class ASTMapping extends SimpleNode {

	public ASTMapping(final int theId) {
		super(theId);
	}

	public ASTMapping(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	private String sourceModelId;

	/**
	 * The model of the source, as written: SQL, JSON, CSV, ...
	 */
	public String getSourceModelId() {
		return sourceModelId;
	}

	public void setSourceModelId(final String theSourceModelId) {
		sourceModelId = theSourceModelId;
	}

	private String sourceQuery;

	/**
	 * The source query, the text between the braces after FROM.
	 */
	public String getSourceQuery() {
		return sourceQuery;
	}

	public void setSourceQuery(final String theSourceQuery) {
		sourceQuery = theSourceQuery;
	}

	private int beginLine;

	/**
	 * The line of the MAPPING keyword.
	 */
	public int getBeginLine() {
		return beginLine;
	}

	public void setBeginLine(final int theBeginLine) {
		beginLine = theBeginLine;
	}

	public ASTWhereClause getWhereClause() {
		return jjtGetChild(ASTWhereClause.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
