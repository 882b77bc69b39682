/*
 * Keeps only the best candidates: the highest rank under Rank's natural ordering and every rank
 * tied with its score, provided that score clears the threshold.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.docs.nlp.CandidateSelector;
import com.selrobex.drasator.docs.nlp.Rank;
import com.google.common.collect.Ordering;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Selects the top ranked candidates as mention-entity mapping.
 */
public class TopThresholdSelector implements CandidateSelector {

	private final double mThreshold;
	
	public TopThresholdSelector(double theThreshold) {
		mThreshold = theThreshold;
	}
	
	@Override
	public List<Rank> apply(List<Rank> theRanks) {
		// Pick top rank that is above the threshold
		if (!theRanks.isEmpty()) {
			Rank aMax = Ordering.natural().max(theRanks);
			// The check is strict, so a best score equal to the threshold yields an empty list;
			// e.g. threshold 0.5 and scores 0.9, 0.9, 0.4 return both 0.9 ranks.
			if (aMax.score() > mThreshold) {
				return theRanks.stream()
						       .filter(aRank -> aRank.score() >= aMax.score())
						       .collect(Collectors.toList());
			}
		}
		return Collections.emptyList();
	}
}
