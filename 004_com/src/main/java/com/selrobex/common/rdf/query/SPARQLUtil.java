package com.selrobex.common.rdf.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.Dataset;

/**
 * Utilities for SPARQL query strings: telling the kind of a query from its text, reading the
 * prefixes its prologue declares, and writing values, bindings and datasets into query strings.
 */
public final class SPARQLUtil {

	/**
	 * The kinds of query. CONSTRUCT and DESCRIBE queries both give a {@link #GRAPH}; {@link #DESCRIBE}
	 * is for renderers that need to tell them apart. {@link #PLAN} is the text form of a query plan
	 * (it starts with {@code QueryPlan}), {@link #PATH} a {@code PATHS} query.
	 */
	public enum QueryType {
		SELECT, GRAPH, ASK, PATH, UPDATE, DESCRIBE, PLAN, GENERIC
	}

	private static final String[] UPDATE_KEYWORDS = { "INSERT", "DELETE", "LOAD", "CLEAR", "CREATE", "DROP", "COPY", "MOVE", "ADD", "WITH" };

	private SPARQLUtil() {
	}

	/**
	 * The kind of the query, from the first keyword after its prologue (comments, BASE and PREFIX
	 * declarations). Keywords are matched without regard to case.
	 *
	 * @throws IllegalArgumentException if the text starts with no query keyword
	 */
	public static QueryType getType(final String theQuery) {
		final Scanner aScanner = new Scanner(theQuery);
		aScanner.skipPrologue(null);
		final String aKeyword = aScanner.word().toUpperCase(Locale.ROOT);

		switch (aKeyword) {
			case "SELECT":
				return QueryType.SELECT;
			case "CONSTRUCT":
			case "DESCRIBE":
				return QueryType.GRAPH;
			case "ASK":
				return QueryType.ASK;
			case "PATHS":
				return QueryType.PATH;
			case "QUERYPLAN":
				return QueryType.PLAN;
			default:
				for (String aUpdate : UPDATE_KEYWORDS) {
					if (aUpdate.equals(aKeyword)) {
						return QueryType.UPDATE;
					}
				}
				throw new IllegalArgumentException("Unable to determine the query type of: " + theQuery);
		}
	}

	/**
	 * The namespaces declared with PREFIX in the query's prologue, in the order declared.
	 */
	public static Iterable<Namespace> getNamespaces(final String theQuery) {
		final List<Namespace> aNamespaces = new ArrayList<>();
		new Scanner(theQuery).skipPrologue(aNamespaces);
		return aNamespaces;
	}

	/**
	 * The query with its offset, limit and bindings; see {@link #getString(String, long, long, Map, Dataset)}.
	 */
	public static String getString(final String theQuery, final long theOffset, final long theLimit,
	                               final Map<String, ? extends Value> theBindings) {
		return getString(theQuery, theOffset, theLimit, theBindings, null);
	}

	/**
	 * The query as it would run with the given offset, limit (each ignored when negative), bindings
	 * and dataset: the dataset's graphs as FROM and FROM NAMED clauses before the WHERE clause, the
	 * offset and limit appended, and the bindings as a trailing VALUES clause.
	 */
	public static String getString(final String theQuery, final long theOffset, final long theLimit,
	                               final Map<String, ? extends Value> theBindings, final Dataset theDataset) {
		final StringBuilder aBuilder = new StringBuilder(theQuery);

		if (theDataset != null) {
			final StringBuilder aFrom = new StringBuilder();
			for (Value aGraph : theDataset.defaultGraphs()) {
				aFrom.append("FROM ").append(toSPARQL(aGraph)).append('\n');
			}
			for (Value aGraph : theDataset.namedGraphs()) {
				aFrom.append("FROM NAMED ").append(toSPARQL(aGraph)).append('\n');
			}
			if (aFrom.length() > 0) {
				final int aWhere = new Scanner(theQuery).whereClauseStart();
				if (aWhere >= 0) {
					aBuilder.insert(aWhere, aFrom);
				}
			}
		}

		if (theOffset >= 0) {
			aBuilder.append("\nOFFSET ").append(theOffset);
		}
		if (theLimit >= 0) {
			aBuilder.append("\nLIMIT ").append(theLimit);
		}

		if (theBindings != null && !theBindings.isEmpty()) {
			aBuilder.append("\nVALUES (");
			final StringBuilder aRow = new StringBuilder();
			for (Map.Entry<String, ? extends Value> aBinding : theBindings.entrySet()) {
				aBuilder.append('?').append(aBinding.getKey()).append(' ');
				aRow.append(aBinding.getValue() == null ? "UNDEF" : toSPARQL(aBinding.getValue())).append(' ');
			}
			aBuilder.setLength(aBuilder.length() - 1);
			aRow.setLength(aRow.length() - 1);
			aBuilder.append(") { (").append(aRow).append(") }");
		}

		return aBuilder.toString();
	}

	/**
	 * An update removing every statement that matches the statement: a null subject, predicate or
	 * object matches anything, and a statement in a named graph is removed from that graph only.
	 */
	public static String buildRemoveQuery(final Statement theStatement) {
		final String aPattern = (theStatement.subject() == null ? "?s" : toSPARQL(theStatement.subject())) + ' '
		                        + (theStatement.predicate() == null ? "?p" : toSPARQL(theStatement.predicate())) + ' '
		                        + (theStatement.object() == null ? "?o" : toSPARQL(theStatement.object())) + " .";

		if (theStatement.context() != null && !Values.isDefaultGraph(theStatement.context())) {
			return "DELETE WHERE { GRAPH " + toSPARQL(theStatement.context()) + " { " + aPattern + " } }";
		}
		else {
			return "DELETE WHERE { " + aPattern + " }";
		}
	}

	/**
	 * The value in SPARQL syntax: an IRI in angle brackets, a blank node as {@code _:id}, a literal
	 * as a quoted string with its language tag or datatype (none for xsd:string).
	 */
	public static String toSPARQL(final Value theValue) {
		if (theValue instanceof IRI) {
			return '<' + escapeIRI(theValue.toString()) + '>';
		}
		else if (theValue instanceof BNode) {
			return "_:" + ((BNode) theValue).id();
		}
		else if (theValue instanceof Literal) {
			final Literal aLiteral = (Literal) theValue;
			final StringBuilder aBuilder = new StringBuilder().append('"').append(escapeString(aLiteral.label())).append('"');
			if (aLiteral.lang().isPresent()) {
				aBuilder.append('@').append(aLiteral.lang().get());
			}
			else if (aLiteral.datatype() != Datatype.STRING) {
				aBuilder.append("^^<").append(escapeIRI(aLiteral.datatypeIRI().toString())).append('>');
			}
			return aBuilder.toString();
		}
		else {
			return theValue.toString();
		}
	}

	/**
	 * The string escaped for a double-quoted SPARQL string: backslash, quotes and the control
	 * characters with short escapes.
	 */
	public static String escapeString(final String theString) {
		final StringBuilder aBuilder = new StringBuilder(theString.length() + 8);
		for (int i = 0; i < theString.length(); i++) {
			final char c = theString.charAt(i);
			switch (c) {
				case '\\': aBuilder.append("\\\\"); break;
				case '"': aBuilder.append("\\\""); break;
				case '\'': aBuilder.append("\\'"); break;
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

	/**
	 * The IRI with the characters an IRIREF can't hold (space, {@code <>"{}|^`\} and control
	 * characters) written as \\u escapes.
	 */
	public static String escapeIRI(final String theIRI) {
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
	 * Reads a query's text token by token, passing over comments, and IRIs and strings whole.
	 */
	private static final class Scanner {

		private final String mText;

		private int mPos = 0;

		Scanner(final String theText) {
			mText = theText;
		}

		private void skipSpace() {
			while (mPos < mText.length()) {
				final char c = mText.charAt(mPos);
				if (Character.isWhitespace(c)) {
					mPos++;
				}
				else if (c == '#') {
					while (mPos < mText.length() && mText.charAt(mPos) != '\n') {
						mPos++;
					}
				}
				else {
					break;
				}
			}
		}

		/**
		 * The next run of letters, digits, '_', '-' and ':' (empty if none), moving past it.
		 */
		String word() {
			skipSpace();
			final int aStart = mPos;
			while (mPos < mText.length()) {
				final char c = mText.charAt(mPos);
				if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == ':') {
					mPos++;
				}
				else {
					break;
				}
			}
			return mText.substring(aStart, mPos);
		}

		/**
		 * The next IRI in angle brackets, without them, moving past it; null if the next token isn't one.
		 */
		private String iri() {
			skipSpace();
			if (mPos < mText.length() && mText.charAt(mPos) == '<') {
				final int aEnd = mText.indexOf('>', mPos);
				if (aEnd > 0) {
					final String aIRI = mText.substring(mPos + 1, aEnd);
					mPos = aEnd + 1;
					return aIRI;
				}
			}
			return null;
		}

		/**
		 * Move past the BASE and PREFIX declarations, collecting the prefixes if a list is given.
		 */
		void skipPrologue(final List<Namespace> theNamespaces) {
			while (true) {
				final int aMark = mPos;
				final String aWord = word();
				if (aWord.equalsIgnoreCase("BASE")) {
					iri();
				}
				else if (aWord.equalsIgnoreCase("PREFIX")) {
					final String aPrefix = word();
					final String aIRI = iri();
					if (theNamespaces != null && aIRI != null && aPrefix.endsWith(":")) {
						theNamespaces.add(Values.namespace(aPrefix.substring(0, aPrefix.length() - 1), aIRI));
					}
				}
				else {
					mPos = aMark;
					skipSpace();
					return;
				}
			}
		}

		/**
		 * Move past a string, IRI or comment starting here, if any; true if one was passed.
		 */
		private boolean skipToken() {
			final char c = mText.charAt(mPos);
			if (c == '"' || c == '\'') {
				final boolean aLong = mText.startsWith(String.valueOf(c) + c + c, mPos);
				mPos += aLong ? 3 : 1;
				while (mPos < mText.length()) {
					final char d = mText.charAt(mPos);
					if (d == '\\') {
						mPos += 2;
					}
					else if (aLong ? mText.startsWith(String.valueOf(c) + c + c, mPos) : d == c) {
						mPos += aLong ? 3 : 1;
						return true;
					}
					else {
						mPos++;
					}
				}
				return true;
			}
			else if (c == '<' && mText.indexOf('>', mPos) > 0 && mText.substring(mPos, mText.indexOf('>', mPos)).matches("<[^\\s<>\"{}|^`]*")) {
				mPos = mText.indexOf('>', mPos) + 1;
				return true;
			}
			else if (c == '#') {
				skipSpace();
				return true;
			}
			return false;
		}

		/**
		 * Where the query's WHERE clause starts (the WHERE keyword, or the '{' of the group pattern
		 * when the keyword is left out); dataset clauses go right before it. A CONSTRUCT template
		 * is passed over. -1 if there is none.
		 */
		int whereClauseStart() {
			skipPrologue(null);
			final String aForm = word();
			boolean aSkipTemplate = aForm.equalsIgnoreCase("CONSTRUCT");
			while (mPos < mText.length()) {
				if (skipToken()) {
					continue;
				}
				final char c = mText.charAt(mPos);
				if (c == '{') {
					if (aSkipTemplate) {
						aSkipTemplate = false;
						skipBlock();
						continue;
					}
					return mPos;
				}
				if (Character.isLetter(c)) {
					final int aStart = mPos;
					final String aWord = word();
					if (aWord.equalsIgnoreCase("WHERE")) {
						return aStart;
					}
					continue;
				}
				mPos++;
			}
			return -1;
		}

		private void skipBlock() {
			int aDepth = 0;
			while (mPos < mText.length()) {
				if (skipToken()) {
					continue;
				}
				final char c = mText.charAt(mPos++);
				if (c == '{') {
					aDepth++;
				}
				else if (c == '}' && --aDepth == 0) {
					return;
				}
			}
		}
	}
}
