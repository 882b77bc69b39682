package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTString;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;

/**
 * Resolves the escapes of the string literals of a syntax tree: \t \b \n \r \f \" \' \\ and the code
 * point escapes \\uXXXX and \\UXXXXXXXX. The lexer admits no other escape.
 */
public final class StringEscapesProcessor {

	private StringEscapesProcessor() {
	}

	public static void process(final Node theNode) {
		if (theNode instanceof ASTString) {
			final ASTString aString = (ASTString) theNode;
			aString.setValue(unescape(aString.getValue()));
		}
		for (int i = 0; i < theNode.jjtGetNumChildren(); i++) {
			process(theNode.jjtGetChild(i));
		}
	}

	static String unescape(final String theText) {
		if (theText.indexOf('\\') < 0) {
			return theText;
		}
		final StringBuilder aBuilder = new StringBuilder(theText.length());
		for (int i = 0; i < theText.length(); i++) {
			final char c = theText.charAt(i);
			if (c != '\\' || i + 1 == theText.length()) {
				aBuilder.append(c);
				continue;
			}
			final char aEscaped = theText.charAt(++i);
			switch (aEscaped) {
				case 't': aBuilder.append('\t'); break;
				case 'b': aBuilder.append('\b'); break;
				case 'n': aBuilder.append('\n'); break;
				case 'r': aBuilder.append('\r'); break;
				case 'f': aBuilder.append('\f'); break;
				case 'u':
					aBuilder.appendCodePoint(Integer.parseInt(theText.substring(i + 1, i + 5), 16));
					i += 4;
					break;
				case 'U':
					aBuilder.appendCodePoint(Integer.parseInt(theText.substring(i + 1, i + 9), 16));
					i += 8;
					break;
				default:
					// \" \' \\ stand for the character itself
					aBuilder.append(aEscaped);
			}
		}
		return aBuilder.toString();
	}
}
