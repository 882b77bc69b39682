package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.docs.nlp.Span;
import com.selrobex.drasator.docs.nlp.Token;
import com.google.common.base.CharMatcher;

import java.util.function.Function;

/**
 * <p>Removes a trailing single-character token that is a bracket, quotation
 * mark or dash from spans of more than one token.</p>
 *
 */
public class OpenNLPMentionFixer implements Function<Span, Span> {

	/**
	 * Quotation marks, apostrophes, backticks, guillemets and related
	 * ornaments.
	 */
	private static final String QUOTATION_MARKS =
			 "\""  // regular double quotation mark (also apostrophe and backtick)
			+ "\'"
			+ "\u0060"
			+ "\u00ab" // left and right guillemets
			+ "\u2039"
			+ "\u00bb"
			+ "\u203a"
			+ "\u201e" // low and high quotation marks
			+ "\u201a"
			+ "\u201c"
			+ "\u201f"
			+ "\u2018"
			+ "\u201b"
			+ "\u201d"
			+ "\u2019"
			+ "\u275b" // heavy quotation mark ornaments
			+ "\u275c"
			+ "\u275d"
			+ "\u275e"
			+ "\u276e" // heavy angles
			+ "\u276f"
			+ "\u301d" // quotation marks
			+ "\u301e"
			+ "\u301f"
			+ "\uff02";

	/** Straight, curly and fullwidth brackets */
	private static final String BRACKETS =
			    "\u0028"
			  + "\u0029"
			  + "\u005b"
			  + "\u005d"
			  + "\u007b"
			  + "\u007d"
			  + "\uff08"
			  + "\uff09"
			  + "\uff3b"
			  + "\uff3d"
			  + "\uff5b"
			  + "\uff5d"
			  + "\uff5f"
			  + "\uff60";

	/**
	 * Hyphens, dashes and minus signs
	 */
	private static final String DASHES =
			"\u002d" // hyphens and dashes
			+ "\u007e"
			+ "\u058a"
			+ "\u2010"
			+ "\u2011"
			+ "\u2012"
			+ "\u2013"
			+ "\u2014"
			+ "\u2015"
			+ "\u207b" // superscript and subscript minus
			+ "\u208b"
			+ "\u2212"
			+ "\ufe58" // small dash
			+ "\ufe63"
			+ "\uff0d"
			+ "\u005f"; // low line

	/**
	 * Every constant is a string of single characters, so one matcher tests membership in all
	 * three sets.
	 */
	private static final CharMatcher MATCHER =
			CharMatcher.anyOf(QUOTATION_MARKS + BRACKETS + DASHES);


	@Override
	public Span apply(final Span theSpan) {
		// Single-token spans are never trimmed, so a mention can never become empty.
		if (theSpan.size() > 1) {
			final Token aLast = theSpan.last();
			// Only a final token of exactly one character is checked: ["New", "York", ")"] becomes
			// ["New", "York"].
			if (aLast.length() == 1) {
				final char aChar = aLast.text().charAt(0);
				if (MATCHER.matches(aChar)) {
					// Removes just one token. A span ending in two such tokens keeps the earlier
					// one.
					return theSpan.subspan(0, theSpan.size() - 1);
				}
			}
		}
		return theSpan;
	}

}
