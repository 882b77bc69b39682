/*
 * Turns each candidate into a Rank scored by its largest feature value and keeps the input order;
 * for example, features 0.3 and 0.9 give a score of 0.9.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.docs.nlp.CandidateMention;
import com.selrobex.drasator.docs.nlp.Rank;
import com.selrobex.drasator.docs.nlp.RankingFunction;

import java.util.List;
import java.util.stream.Collectors;

/**
 * <p>Ranking function that scores each candidate by the maximum of its
 * feature values.</p>
 *
 */
public class MaxRanking implements RankingFunction {

	@Override
	public List<Rank> apply(final List<CandidateMention> theCandidates) {
		return theCandidates.stream().map(this::asRank).collect(Collectors.toList());
	}

	/**
	 * A candidate with no features scores 0 instead of failing on the empty max.
	 */
	private Rank asRank(final CandidateMention aCandidate) {
		return new Rank(aCandidate,
		                aCandidate.features()
		                          .stream()
		                          .mapToDouble(Double::doubleValue)
		                          .max()
		                          .orElse(0));
	}

}
