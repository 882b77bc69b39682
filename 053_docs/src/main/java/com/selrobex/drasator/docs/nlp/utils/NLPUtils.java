/*
 * Builds small one-sentence documents and spans from plain strings, with every token placed in
 * sentence 0.
 */
package com.selrobex.drasator.docs.nlp.utils;

import com.selrobex.drasator.docs.nlp.Document;
import com.selrobex.drasator.docs.nlp.Span;
import com.selrobex.drasator.docs.nlp.Token;

/**
 * A bunch of utilities for NLP.
 */
public class NLPUtils {

	public static Document doc(final String...theTokens) {
		Document aDoc = new Document(1);
		Token[] aTokens = new Token[theTokens.length];
		for (int i=0; i < theTokens.length; i++) {
			aTokens[i] = new Token(aDoc, 0, theTokens[i]);
		}
		aDoc.set(0, aTokens);
		return aDoc;
	}

	public static Span span(final Document theDocument, final int theIndex) {
		// A span over the single token at theIndex, using an exclusive end; span(String...)
		// instead covers every token.
		return new Span(theDocument, 0, theIndex, theIndex + 1);
	}

	public static Span span(final String...theTokens) {
		return new Span(doc(theTokens), 0, 0, theTokens.length);
	}
}
