package com.selrobex.drasator.docs.nlp;

import com.google.common.base.Joiner;
import com.google.common.primitives.Doubles;

/**
 * A ranked mention.
 *
 */
public class Rank extends Annotated implements Comparable<Rank> {

	private final CandidateMention mCandidate;
	private final double mScore;

	/**
	 * Create a new Rank
	 *
	 * @param theCandidate the mention candidate
	 * @param theScore the score of the given match
	 */
	public Rank(CandidateMention theCandidate, double theScore) {
		mCandidate = theCandidate;
		mScore = theScore;
	}

	public CandidateMention candidate() {
		return mCandidate;
	}

	public double score() {
		return mScore;
	}

	@Override
	public int compareTo(Rank o) {
		if (o != null) {
			// Ordering is ascending by score, so a sorted list ends with the best rank;
			// Doubles.compare puts NaN above every number.
			return Doubles.compare(mScore, o.mScore);
		}

		// Comparing with null throws, as the Comparable contract requires.
		throw new NullPointerException();
	}

	@Override
	public String toString() {
		Joiner aJoiner = Joiner.on('=');
		return aJoiner.join(mCandidate, mScore);
	}
}
