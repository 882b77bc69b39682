package com.drasator.stark.io;

import com.selrobex.common.rdf.model.RuleVocab;
import com.selrobex.common.rdf.query.parser.sparql.ASTSPARQLRenderer;
import com.selrobex.common.rdf.query.parser.sparql.BaseDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.PrefixDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.StringEscapesProcessor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfThenQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.query.parser.sparql.ast.TokenMgrError;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.io.trig.TrigParser;
import com.drasator.stark.io.turtle.TurtleParserContext;
import com.drasator.stark.vocabs.RDF;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A RDF parser, similar to the TriG parser, but with
 * support for rules.
 *
 */
public class TrigParserWithRules extends TrigParser {

	/** The maximum length of a rule, in characters. */
	private static final int MAX_RULE_LENGTH = 1024;

	@Override
	protected boolean parseDirective(TurtleParserContext theContext, String directive) throws IOException {
       boolean turtleDirective = directive.startsWith("@");
		// Directives starting with '@' match case-sensitively unless the context allows otherwise.
		// The offset skips the '@'.
		boolean ignoreCase = !turtleDirective || theContext.caseInsensitiveDirectives;
		int matchOffset = turtleDirective ? 1 : 0;

		// Only the bare word "rule", in any case, starts a named rule. "@rule" does not match.
		if (directive.equalsIgnoreCase("rule")) {
			skipWSC(theContext);
			final Resource ruleID = parseRuleID(theContext);
			skipWSC(theContext);
			parseRule(theContext, ruleID);
			return true;
		} else if (directive.regionMatches(ignoreCase, matchOffset, "if ", 0, 2)
				&& (directive.length() == 2 || directive.charAt(2) == '{')) {
			// Only the two letters "if" are compared, so the directive must be exactly "if" or
			// continue with '{'. It is pushed back so parseBlock can read the IF keyword, and the
			// rule gets a fresh blank node as its ID.
			theContext.unread(directive);
			parseRule(theContext, Values.bnode());
			return true;
		} else {
			return super.parseDirective(theContext, directive);
		}
	}

    /**
     * Parses a rule ID.
     *
     * @return The rule ID.
     * @throws IOException if there is no further content to parse.
     * @throws InvalidRDF if the input RDF is not well-formed.
     * @throws RDFHandlerException if the input RDF could not be handled.
     */
    protected Resource parseRuleID(final IOParserContext theContext) throws IOException, InvalidRDF, RDFHandlerException {
		// A rule ID may be an IRI or a blank node. A literal is rejected.
		final Value ruleID = parseValue(theContext);

		if (ruleID instanceof Resource) {
			return (Resource) ruleID;
		} else {
			throw theContext.error("Illegal rule ID: " + ruleID);
		}
	}

    /**
     * Parses and converts an IF-THEN rule.
     *
     * @throws IOException if there is no further content to parse.
     * @throws InvalidRDF if the input RDF is not well-formed.
     * @throws RDFHandlerException if the input RDF could not be handled.
     */
    protected void parseRule(final IOParserContext theContext, final Resource theRuleID) throws IOException, InvalidRDF, RDFHandlerException {
		// Both blocks go into one builder. Whitespace and comments outside the braces are not
		// copied, so the text reads like "IF{...}THEN{...}".
		StringBuilder sb = theContext.resetSB();
        parseBlock(theContext, sb, "IF");
        skipWSC(theContext);
        parseBlock(theContext, sb, "THEN");

        try {
        	String ruleStr = sb.toString();

        	ASTIfThenQueryContainer qc = SyntaxTreeBuilder.parseIfThenQuery(ruleStr);

			// Unescapes all strings
			StringEscapesProcessor.process(qc);

			// BASE and PREFIX declarations that occur before the rule can be inlined in
			// the rule:
			BaseDeclProcessor.process(qc, theContext.mBaseIRI.toString());
			// Base and prefixes declared earlier in the document are resolved inside the rule, so
			// the stored text needs no outer declarations.
			PrefixDeclProcessor.process(qc, toMap(theContext.mNamespaces));

			// Back to string:
			ruleStr = new ASTSPARQLRenderer().render(qc);

			// Output triple with rule:
			theContext.handle(Values.statement(theRuleID, RDF.TYPE, RuleVocab.SPARQLRule));
        	// Each rule produces two triples: its type and the rendered rule text as content.
        	theContext.handle(Values.statement(theRuleID, RuleVocab.content, Values.literal(ruleStr)));
        }
        catch (ParseException | TokenMgrError | VisitorException e) {
        	// Rule syntax errors are reported through the parser's own error at the current
        	// position.
        	throw theContext.error(e.getMessage());
        }
    }

	/**
	 * When two namespaces share a prefix, the later one wins.
	 */
	private Map<String, String> toMap(NamespacesImpl theNamespaces) {
		Map<String, String> aMap = new HashMap<>();
		theNamespaces.forEach(ns -> {
			String s = aMap.put(ns.prefix(), ns.iri());
		});
		return aMap;
	}


	/**
	 * Copies a keyword, then a brace-balanced block, into sb. Braces inside strings do not count.
	 * '#' comments outside strings and possible IRIs are dropped.
	 */
	protected void parseBlock(final IOParserContext theContext, StringBuilder sb, String blockName)
			throws IOException, InvalidRDF
	{
		parseKeyword(theContext, sb, blockName);

		skipWSC(theContext);

		parseKeyword(theContext, sb, "{");

		int curlyBracketCount = 1;
		// closingChar holds the quote of the open string and is -1 outside strings. maybeInIri is
		// set after '<', so a '#' inside an IRI is not taken as a comment.
		int closingChar = -1;
		boolean longString = false;
		boolean maybeInIri = false;

		while (curlyBracketCount > 0) {
			int c = theContext.readCodePoint();

			if (c == -1) {
				throw theContext.error("Missing '}' for " + blockName);
			} else if (closingChar == -1 && !maybeInIri && c == '#') {
				processComment(theContext);
			} else {
				sb.append((char) c);

				// The limit covers IF and THEN together, because sb is shared.
				if (sb.length() > MAX_RULE_LENGTH) {
					throw theContext.error("Rule length exceeds " + MAX_RULE_LENGTH);
				}

				if (c == '\n') {
					theContext.mLineNumber++;
					maybeInIri = false;
				} else if (closingChar != -1) {
					// Check if we're done with the current string
					if (c == '\\') {
						c = appendEscaped(theContext, sb);
					} else if (c == closingChar) {
						// Inside a triple-quoted string, one quote does not close it, so the next
						// two characters are checked.
						if (longString) {
							// Check for three repeated characters
							int next = theContext.readCodePoint();
							int afterNext = theContext.readCodePoint();

							if (c == next && c == afterNext) {
								sb.append((char) c);
								sb.append((char) c);
							} else {
								// Not the end of the long string, push back the extra chars
								// and continue
								theContext.unread(afterNext);
								theContext.unread(next);
								// Skips the IRI checks below. c is a quote here in any case.
								continue;
							}
						}

						closingChar = -1;
						longString = false;
					}
				} else if (c == '<') {
					maybeInIri = true;
				} else if (c == '"' || c == '\'') {
					// Three equal quotes open a long string, and all three are copied.
					closingChar = c;

					// Check for three repeated characters
					int next = theContext.readCodePoint();
					int afterNext = theContext.readCodePoint();

					if (c == next && c == afterNext) {
						longString = true;
						sb.append((char) next);
						sb.append((char) afterNext);
					} else {
						// not a long string, pushing back extra chars
						theContext.unread(afterNext);
						theContext.unread(next);
					}
				} else if (c == '{') {
					++curlyBracketCount;
					maybeInIri = false;
				} else if (c == '}') {
					--curlyBracketCount;
					maybeInIri = false;
				} else if (c == '\\') {
					// The escaped character is copied without inspection, so an escaped quote or
					// brace leaves the string and nesting state unchanged.
					c = appendEscaped(theContext, sb);
					maybeInIri = false;
				}

				// Codes up to 20 and the listed punctuation end a possible IRI.
				if (c <= 20) {
					maybeInIri = false;
				} else {
					switch (c) {
						case ' ':
						case '"':
						case '>':
						case '^':
						case '`':
						case '|':
							maybeInIri = false;
							break;
					}
				}
			}
		}
	}

	/**
	 * Copies the character after a backslash into sb, uninspected, and returns it.
	 */
	private static int appendEscaped(final IOParserContext theContext, final StringBuilder sb) throws IOException {
		final int c = theContext.readCodePoint();
		if (c == -1) {
			throw new EOFException();
		}
		sb.append((char) c);
		return c;
	}

    /**
     * Compares the upper-cased input with expected, so expected must be written in upper case,
     * while the input's own case is copied. Expecting "THEN" and reading "THX" reports "THX".
     */
    protected void parseKeyword(final IOParserContext theContext, StringBuilder sb, String expected)
			throws IOException, InvalidRDF, RDFHandlerException {
		int n = expected.length();

		for(int i = 0; i < n; i++) {
			final int c = theContext.readCodePoint();
			if(Character.toUpperCase(c) != expected.charAt(i)) {
				throw theContext.error("Expecting '"+expected+"' but found '" +
						expected.substring(0, i) + ((char)c) + "'");
			}

			sb.append((char)c);
		}
	}

}
