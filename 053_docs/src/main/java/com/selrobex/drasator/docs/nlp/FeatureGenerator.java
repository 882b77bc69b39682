package com.selrobex.drasator.docs.nlp;

import java.util.function.Consumer;

/**
 * A generator of extra features for a mention candidate.
 *
 */
public interface FeatureGenerator extends Consumer<CandidateMention> {
}
