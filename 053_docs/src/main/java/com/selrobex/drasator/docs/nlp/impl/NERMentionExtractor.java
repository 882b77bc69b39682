package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.docs.nlp.Document;
import com.selrobex.drasator.docs.nlp.MentionExtractor;
import com.selrobex.drasator.docs.nlp.Span;
import com.selrobex.drasator.docs.nlp.Token;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * <p>Extract mentions as spans of possibly multiple tokens annotated with
 * the same named entity tag.</p>
 *
 */
public class NERMentionExtractor implements MentionExtractor {

	private final Set<String> mTags;

	public NERMentionExtractor(final String... theTags) {
		// An empty tag set accepts every NER tag.
		mTags = Sets.newHashSet(theTags);
	}

	@Override
	public List<Span> apply(final Document theDocument) {
		final List<Span> aMentions = Lists.newArrayList();
		for (int aSentenceID = 0; aSentenceID < theDocument.size(); aSentenceID++) {
			final Token[] aSentence = theDocument.sentence(aSentenceID);
			final Set<String> aSeen = Sets.newHashSet();
			for (int i = 0; i < aSentence.length; i++) {
				final Token aToken = aSentence[i];
				int aIndex = 0;
				// "ner_span" and "ner" are parallel lists on each token. aIndex pairs the n-th
				// span hash with the n-th tag.
				for (final String aSpan : aToken.<String>get("ner_span")) {
					final String aNer = aToken.<String>get("ner").get(aIndex);
					if ((mTags.isEmpty()) || mTags.contains(aNer)) {
						// aSeen holds the sentence's span hashes, so each span is emitted once,
						// starting at its first token.
						if (!aSeen.contains(aSpan)) {
							int j;
							// j ends as an exclusive end: a span over tokens 2 to 4 yields
							// Span(doc, s, 2, 5).
							for (j = i + 1; j < aSentence.length; j++) { // advance past the last token of the span
								if (!aSentence[j].<String>get("ner_span").contains(aSpan)) {
									break;
								}
							}
							final Span aMention = new Span(theDocument, aSentenceID, i, j);
							aMention.put("ner", aNer);
							aMentions.add(aMention);
							aSeen.add(aSpan);
						}
					}
					aIndex++;
				}
			}
		}
		return aMentions;
	}

}
