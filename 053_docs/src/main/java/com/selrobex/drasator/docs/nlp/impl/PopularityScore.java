/*
 * Adds a popularity feature to each candidate by running a count query with the object position
 * bound to the candidate's entity, and storing the resulting count as a long under
 * POPULARITY_SCORE.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.docs.nlp.CandidateMention;
import com.selrobex.drasator.docs.nlp.FeatureGenerator;
import com.selrobex.drasator.query.IndexQuery;
import com.drasator.stark.Literal;
import com.drasator.stark.query.SelectQueryResult;

/**
 * Scores an entity by the number of triples it appears in as object.
 */
public class PopularityScore implements FeatureGenerator {

	public static final String POPULARITY_SCORE = "popularity_score";

	private static final String QUERY = "SELECT (count(*) as ?score) WHERE { ?s ?p ?o}";

	private final DatabaseConnection mConnection;

	public PopularityScore(final DatabaseConnection theConnection) {
		mConnection = theConnection;
	}

	@Override
	public void accept(CandidateMention theCandidate) {
		IndexQuery<SelectQueryResult> aQuery = mConnection.select(QUERY, "tag:drasator:api:");
		aQuery.parameter("o", theCandidate.entity());
		try (SelectQueryResult aRes = aQuery.execute()) {
			// A count aggregate with no GROUP BY yields exactly one row, so a single next()
			// suffices; an entity that is the object of no triple scores 0.
			Literal aScore = aRes.next().literal("score").get();
			theCandidate.addFeature(POPULARITY_SCORE, Literal.longValue(aScore));
		}
	}
}
