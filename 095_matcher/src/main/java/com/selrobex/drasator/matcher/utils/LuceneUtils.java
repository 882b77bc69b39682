/*
 * Splits a string into a list of term strings with a Lucene Analyzer. DEFAULT is a shared
 * IdentifierAnalyzer instance that callers can pass to tokenize.
 */
package com.selrobex.drasator.matcher.utils;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LuceneUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(LuceneUtils.class);

	public static Analyzer DEFAULT = new IdentifierAnalyzer();

	/**
	 * Tokenize input string with input analyzer
	 * @param theString input string to tokenize
	 * @param theAnalyzer tokenization component
	 * @return list of tokens
	 */
	public static List<String> tokenize(String theString, Analyzer theAnalyzer) {
		final List<String> aRes = Lists.newArrayList();
		// The field name is null. The stream is closed by try-with-resources, and reset must be
		// called before the first incrementToken.
		try (TokenStream aStream = theAnalyzer.tokenStream(null, new StringReader(theString))) {
			aStream.reset();
			while (aStream.incrementToken()) {
				aRes.add(aStream.getAttribute(CharTermAttribute.class).toString());
			}
		}
		catch (IOException e) {
			// No exception reaches the caller. Terms read before the failure stay in the result,
			// so a failure after two tokens returns a two-element list.
			LOGGER.warn("Problem during string tokenization", e);
		}

		return aRes;
	}
}
