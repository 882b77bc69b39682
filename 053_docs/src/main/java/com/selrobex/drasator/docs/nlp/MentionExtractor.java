package com.selrobex.drasator.docs.nlp;

import java.util.List;
import java.util.function.Function;

/**
 * A function to identify, from a set of parsed tokens, the spans of mentions.
 *
 */
public interface MentionExtractor extends Function<Document, List<Span>> {
}
