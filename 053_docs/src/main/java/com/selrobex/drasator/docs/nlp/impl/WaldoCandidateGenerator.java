/*
 * Generates entity candidates for a mention by full-text matching its text against object values
 * in the configured graphs. A SELECT query returns distinct subjects whose object matches, best
 * score first, leaving out subjects already linked through hasEntity. Each subject becomes a
 * CandidateMention. Threshold, limit and graphs are optional settings read each time a query is
 * built.
 */
package com.selrobex.drasator.docs.nlp.impl;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.docs.BitesVocabulary;
import com.selrobex.drasator.docs.nlp.CandidateGenerator;
import com.selrobex.drasator.docs.nlp.CandidateMention;
import com.selrobex.drasator.docs.nlp.Span;
import com.selrobex.drasator.docs.nlp.utils.SPARQLUtils;
import com.selrobex.drasator.plan.DrasatorPropertyFunctions;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.lucene.queryparser.flexible.standard.QueryParserUtil;

public class WaldoCandidateGenerator implements CandidateGenerator {

	private static final String QUERY =
			"SELECT DISTINCT ?subj\n"
			+ "%s\n"
			+ "WHERE {\n"
			+ "?subj ?prop ?object .\n"
			+ "(?object ?score) <" + DrasatorPropertyFunctions.textMatch + "> (?query ?threshold) .\n"
			+ "MINUS { [] <" + BitesVocabulary.hasEntity + "> ?subj }\n"
			+ "}\n"
			+ "ORDER BY DESC(?score)\n";


	/**
	 * A null threshold means 0.0 is sent, and a null limit means no LIMIT is applied.
	 */
	private Double mThreshold;
	private Integer mLimit;
	private IRI[] mContexts;
	
	private final Connection mConnection;

	public WaldoCandidateGenerator(final Connection theConnection) {
		mConnection = theConnection;
		mContexts = IDLabelDistance.DEFAULT_CONTEXTS;
	}

	public void setLimit(final int theLimit) {
		mLimit = theLimit;
	}

	public void setThreshold(final double theThreshold) {
		mThreshold = theThreshold;
	}

	public void setContexts(final IRI...theContexts) {
		mContexts = theContexts;
	}

	protected SelectQuery query(final String theText) {
		// The %s slot receives one FROM clause per context, so the match runs over those graphs.
		String aQueryStr = String.format(QUERY, SPARQLUtils.from(mContexts));
		SelectQuery aQuery = mConnection.select(aQueryStr, "tag:drasator:api:");
		// Lucene escaping makes query-syntax characters in the mention text match literally.
		aQuery.parameter("query", QueryParserUtil.escape(theText));
		aQuery.parameter("threshold", mThreshold != null ? mThreshold : 0.0);
		if (mLimit != null) {
			aQuery.limit(mLimit);
		}
		return aQuery;
	}

	@Override
	public List<CandidateMention> apply(final Span theMention) {
		// Results are collected inside the try, so the stream is consumed before the result set
		// closes.
		try (SelectQueryResult aRes = query(theMention.text()).execute()) {
			return aRes.stream()
					   .map(r -> new CandidateMention(theMention, (Resource) r.get("subj")))
					   .collect(Collectors.toList());
		}
	}
}
