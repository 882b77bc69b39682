package com.selrobex.drasator.docs.nlp;

import java.util.List;
import java.util.function.Function;

/**
 * A service for selecting and ranking a set of candidate mentions.
 *
 */
public interface CandidateSelector extends Function<List<Rank>, List<Rank>> {
}
