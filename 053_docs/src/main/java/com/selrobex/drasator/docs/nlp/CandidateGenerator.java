package com.selrobex.drasator.docs.nlp;

import java.util.List;
import java.util.function.Function;

/**
 * A function to map from a span of text to a list of candidate entity mentions.
 *
 */
public interface CandidateGenerator extends Function<Span, List<CandidateMention>> {
}
