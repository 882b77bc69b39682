package com.selrobex.common.rdf.query.parser.sparql;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openrdf.model.Namespace;
import org.openrdf.query.MalformedQueryException;
import org.openrdf.query.parser.ParsedGraphQuery;
import org.openrdf.query.parser.ParsedQuery;
import org.openrdf.query.parser.ParsedUpdate;
import org.openrdf.query.parser.QueryParser;

/**
 * Parses SPARQL into the Sesame query algebra, with namespaces that queries may use without declaring
 * them, and parses rules, IF { pattern } THEN { template }, as the CONSTRUCT queries they stand for.
 * The parsing itself is Sesame's.
 */
public class SPARQLParser implements QueryParser {

	private static final Pattern PREFIX_DECL = Pattern.compile("(?i)\\bPREFIX\\s+([^:\\s]*):");

	private final Map<String, String> mNamespaces = new LinkedHashMap<>();

	private final org.openrdf.query.parser.sparql.SPARQLParser mParser = new org.openrdf.query.parser.sparql.SPARQLParser();

	public SPARQLParser() {
		this(Collections.<Namespace>emptyList());
	}

	/**
	 * @param theNamespaces the namespaces that queries may use without declaring them
	 */
	public SPARQLParser(final Iterable<? extends Namespace> theNamespaces) {
		for (Namespace aNamespace : theNamespaces) {
			mNamespaces.put(aNamespace.getPrefix(), aNamespace.getName());
		}
	}

	@Override
	public ParsedQuery parseQuery(final String theQuery, final String theBaseURI) throws MalformedQueryException {
		return mParser.parseQuery(withNamespaces(theQuery), theBaseURI);
	}

	@Override
	public ParsedUpdate parseUpdate(final String theUpdate, final String theBaseURI) throws MalformedQueryException {
		return mParser.parseUpdate(withNamespaces(theUpdate), theBaseURI);
	}

	/**
	 * Parses a rule, [prologue] IF { pattern } THEN { template }, as CONSTRUCT { template } WHERE { pattern }.
	 */
	public ParsedGraphQuery parseRule(final String theRule, final String theBaseURI) throws MalformedQueryException {
		final int aIf = findKeyword(theRule, 0, "IF");
		if (aIf < 0) {
			throw new MalformedQueryException("A rule must have the form IF { ... } THEN { ... }");
		}
		final int[] aIfBlock = findBlock(theRule, aIf + 2);
		final int aThen = findKeyword(theRule, aIfBlock[1], "THEN");
		if (aThen < 0) {
			throw new MalformedQueryException("THEN { ... } is missing after the IF block of the rule");
		}
		final int[] aThenBlock = findBlock(theRule, aThen + 4);
		if (!theRule.substring(aThenBlock[1]).trim().isEmpty()) {
			throw new MalformedQueryException("Unexpected text after the THEN block of the rule: " + theRule.substring(aThenBlock[1]).trim());
		}

		final String aQuery = theRule.substring(0, aIf)
		                      + "CONSTRUCT " + theRule.substring(aThenBlock[0], aThenBlock[1])
		                      + "\nWHERE " + theRule.substring(aIfBlock[0], aIfBlock[1]);

		final ParsedQuery aParsed = parseQuery(aQuery, theBaseURI);
		if (!(aParsed instanceof ParsedGraphQuery)) {
			throw new MalformedQueryException("A rule must have the form IF { ... } THEN { ... }");
		}
		return (ParsedGraphQuery) aParsed;
	}

	/**
	 * The text with PREFIX declarations, put before it, for the namespaces it does not declare itself.
	 */
	private String withNamespaces(final String theText) {
		if (mNamespaces.isEmpty()) {
			return theText;
		}
		final Map<String, String> aUndeclared = new LinkedHashMap<>(mNamespaces);
		final Matcher aMatcher = PREFIX_DECL.matcher(theText);
		while (aMatcher.find()) {
			aUndeclared.remove(aMatcher.group(1));
		}
		final StringBuilder aText = new StringBuilder();
		aUndeclared.forEach((thePrefix, theName) -> aText.append("PREFIX ").append(thePrefix).append(": <").append(theName).append(">\n"));
		return aText.append(theText).toString();
	}

	/**
	 * The index of the keyword where it stands as a word outside strings, IRIs, comments and braces,
	 * from the given index; -1 if it does not.
	 */
	private static int findKeyword(final String theText, final int theFrom, final String theKeyword) {
		int aDepth = 0;
		for (int i = theFrom; i < theText.length(); i++) {
			final char c = theText.charAt(i);
			if (c == '"' || c == '\'' || c == '<' || c == '#') {
				i = skip(theText, i);
			}
			else if (c == '{') {
				aDepth++;
			}
			else if (c == '}') {
				aDepth--;
			}
			else if (aDepth == 0
			         && theText.regionMatches(true, i, theKeyword, 0, theKeyword.length())
			         && (i == 0 || !Character.isLetterOrDigit(theText.charAt(i - 1)))
			         && (i + theKeyword.length() == theText.length() || !Character.isLetterOrDigit(theText.charAt(i + theKeyword.length())))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The start (the opening brace) and the end (after the closing brace) of the block that starts
	 * at the first non-blank character from the given index.
	 */
	private static int[] findBlock(final String theText, final int theFrom) throws MalformedQueryException {
		int aStart = theFrom;
		while (aStart < theText.length() && Character.isWhitespace(theText.charAt(aStart))) {
			aStart++;
		}
		if (aStart == theText.length() || theText.charAt(aStart) != '{') {
			throw new MalformedQueryException("Expected \"{\" at " + theText.substring(Math.min(aStart, theText.length())).trim().toUpperCase(Locale.ROOT));
		}
		int aDepth = 0;
		for (int i = aStart; i < theText.length(); i++) {
			final char c = theText.charAt(i);
			if (c == '"' || c == '\'' || c == '<' || c == '#') {
				i = skip(theText, i);
			}
			else if (c == '{') {
				aDepth++;
			}
			else if (c == '}' && --aDepth == 0) {
				return new int[] { aStart, i + 1 };
			}
		}
		throw new MalformedQueryException("A closing \"}\" is missing in the rule");
	}

	/**
	 * The index of the last character of the string, IRI or comment that starts at the given index.
	 * A "<" that does not start an IRI (a comparison) is a character of its own.
	 */
	private static int skip(final String theText, final int theStart) {
		final char c = theText.charAt(theStart);
		if (c == '#') {
			final int aEnd = theText.indexOf('\n', theStart);
			return aEnd < 0 ? theText.length() - 1 : aEnd;
		}
		if (c == '<') {
			for (int i = theStart + 1; i < theText.length(); i++) {
				final char d = theText.charAt(i);
				if (d == '>') {
					return i;
				}
				if (Character.isWhitespace(d) || d == '<' || d == '"' || d == '{' || d == '}') {
					return theStart;
				}
			}
			return theStart;
		}
		for (int i = theStart + 1; i < theText.length(); i++) {
			final char d = theText.charAt(i);
			if (d == '\\') {
				i++;
			}
			else if (d == c) {
				return i;
			}
		}
		return theText.length() - 1;
	}
}
