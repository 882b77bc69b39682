package com.selrobex.common.openrdf.query;

import org.openrdf.model.BNode;
import org.openrdf.model.IRI;
import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;
import org.openrdf.query.algebra.QueryRoot;
import org.openrdf.query.algebra.Slice;
import org.openrdf.query.algebra.TupleExpr;
import org.openrdf.query.parser.ParsedQuery;

/**
 * Helpers for Sesame queries: values in SPARQL syntax, and the limit and offset of parsed queries.
 */
public final class SesameQueryUtils {

	private SesameQueryUtils() {
	}

	/**
	 * The value in SPARQL syntax: an IRI in angle brackets, a literal quoted with its language tag or
	 * datatype (none for xsd:string), a blank node as {@code _:id}.
	 */
	public static String getSPARQLQueryString(final Value theValue) {
		if (theValue instanceof BNode) {
			return "_:" + ((BNode) theValue).getID();
		}
		return render(theValue);
	}

	/**
	 * The value in the SPARQL syntax of Jena ARQ, which names a stored blank node as {@code <_:id>};
	 * other values as in {@link #getSPARQLQueryString(Value)}.
	 */
	public static String getARQSPARQLQueryString(final Value theValue) {
		if (theValue instanceof BNode) {
			return "<_:" + ((BNode) theValue).getID() + ">";
		}
		return render(theValue);
	}

	private static String render(final Value theValue) {
		if (theValue instanceof URI) {
			return '<' + escapeIRI(theValue.stringValue()) + '>';
		}
		else if (theValue instanceof Literal) {
			final Literal aLiteral = (Literal) theValue;
			final StringBuilder aBuilder = new StringBuilder().append('"').append(escapeString(aLiteral.getLabel())).append('"');
			if (aLiteral.getLanguage().isPresent()) {
				aBuilder.append('@').append(aLiteral.getLanguage().get());
			}
			else if (aLiteral.getDatatype() != null && !XMLSchema.STRING.equals(aLiteral.getDatatype())) {
				aBuilder.append("^^<").append(escapeIRI(aLiteral.getDatatype().stringValue())).append('>');
			}
			return aBuilder.toString();
		}
		return String.valueOf(theValue);
	}

	private static String escapeString(final String theString) {
		final StringBuilder aBuilder = new StringBuilder(theString.length() + 8);
		for (int i = 0; i < theString.length(); i++) {
			final char c = theString.charAt(i);
			switch (c) {
				case '\\': aBuilder.append("\\\\"); break;
				case '"': aBuilder.append("\\\""); break;
				case '\n': aBuilder.append("\\n"); break;
				case '\r': aBuilder.append("\\r"); break;
				case '\t': aBuilder.append("\\t"); break;
				case '\b': aBuilder.append("\\b"); break;
				case '\f': aBuilder.append("\\f"); break;
				default: aBuilder.append(c);
			}
		}
		return aBuilder.toString();
	}

	private static String escapeIRI(final String theIRI) {
		final StringBuilder aBuilder = new StringBuilder(theIRI.length());
		for (int i = 0; i < theIRI.length(); i++) {
			final char c = theIRI.charAt(i);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				aBuilder.append(String.format("\\u%04X", (int) c));
			}
			else {
				aBuilder.append(c);
			}
		}
		return aBuilder.toString();
	}

	/**
	 * Set the query's limit: on its top slice if it has one, else on a new slice over the query.
	 */
	public static void setLimit(final ParsedQuery theQuery, final int theLimit) {
		topSlice(theQuery).setLimit(theLimit);
	}

	/**
	 * Set the query's offset: on its top slice if it has one, else on a new slice over the query.
	 */
	public static void setOffset(final ParsedQuery theQuery, final int theOffset) {
		topSlice(theQuery).setOffset(theOffset);
	}

	private static Slice topSlice(final ParsedQuery theQuery) {
		TupleExpr aExpr = theQuery.getTupleExpr();
		final boolean aRooted = aExpr instanceof QueryRoot;
		if (aRooted) {
			aExpr = ((QueryRoot) aExpr).getArg();
		}
		if (aExpr instanceof Slice) {
			return (Slice) aExpr;
		}
		final Slice aSlice = new Slice(aExpr);
		theQuery.setTupleExpr(aRooted ? new QueryRoot(aSlice) : aSlice);
		return aSlice;
	}
}
