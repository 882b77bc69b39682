/*
 * Runs each wrapped extractor on the same document and concatenates their spans in the order the
 * extractors were given; overlapping or repeated spans from different extractors are all kept.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.docs.nlp.Document;
import com.selrobex.drasator.docs.nlp.MentionExtractor;
import com.selrobex.drasator.docs.nlp.Span;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <p>Extractor that overlays other extractors.</p>
 *
 */
public class MultipleMentionExtractor implements MentionExtractor {

	private final MentionExtractor[] mExtractors;

	public MultipleMentionExtractor(final MentionExtractor... theExtractors) {
		mExtractors = theExtractors;
	}

	@Override
	public List<Span> apply(final Document theDocument) {
		// With no extractors, the result is an empty list.
		return Stream.of(mExtractors)
		             .map(x -> x.apply(theDocument))
		             .flatMap(Collection::stream)
		             .collect(Collectors.toList());
	}

}
