package com.selrobex.drasator.docs.nlp;

import java.util.List;
import java.util.function.Function;

/**
 * A function that ranks a set of candidate mentions to a list of values.
 *
 */
public interface RankingFunction extends Function<List<CandidateMention>, List<Rank>> {
}
