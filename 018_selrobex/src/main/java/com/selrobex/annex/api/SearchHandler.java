package com.selrobex.annex.api;

import com.selrobex.annex.repository.BaseRepositoryHandler;
import com.selrobex.annex.repository.RepositoryHandler;
import com.selrobex.annex.utils.AnnexExceptions;

import org.openrdf.repository.Repository;

/**
 * Searches a database for resources, properties, classes and individuals matching a term (full-text or by IRI
 * pattern); results are SPARQL JSON results.
 */
public final class SearchHandler implements AnnexHandler {

	private static final String PREFIXES = "PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
	                                       "PREFIX rdfs: <http://www.w3.org/2000/01/rdf-schema#>\n" +
	                                       "PREFIX owl: <http://www.w3.org/2002/07/owl#>\n";

	private static final String JSON_RESULTS = "application/sparql-results+json";

	private final RepositoryHandler mDBHandler;

	SearchHandler(final Repository theRepository) {
		mDBHandler = new BaseRepositoryHandler(theRepository);
	}

	/**
	 * Full-text search for subjects, of the given type when one is given
	 */
	public String getSearchResults(final String theTerm, final String theType, final int theLimit, final int theOffset) throws AnnexException {
		final SearchQueries.Builder aBuilder = SearchQueries.newBuilder(theTerm, true);
		if (theType == null) {
			aBuilder.queryType(SearchQueries.QueryType.GENERIC);
		}
		else {
			aBuilder.queryType(SearchQueries.QueryType.GENERIC_TYPED).type(theType);
		}
		return run(aBuilder.build(), theLimit, theOffset);
	}

	/**
	 * Properties matching the term, of the given domain when one is given
	 */
	public String getPropertySearchResults(final String theTerm, final String theDomain, final int theLimit, final int theOffset,
	                                       final boolean isSearchable) throws AnnexException {
		return run(SearchQueries.newBuilder(theTerm, isSearchable).queryType(SearchQueries.QueryType.PROPERTY).domain(theDomain).build(),
		           theLimit, theOffset);
	}

	public String getClassSearchResults(final String theTerm, final int theLimit, final int theOffset, final boolean isSearchable) throws AnnexException {
		return run(SearchQueries.newBuilder(theTerm, isSearchable).queryType(SearchQueries.QueryType.CLASS).build(), theLimit, theOffset);
	}

	/**
	 * Individuals matching the term, of the given type when one is given
	 */
	public String getIndividualSearchResults(final String theTerm, final String theType, final int theLimit, final int theOffset,
	                                         final boolean isSearchable) throws AnnexException {
		return run(SearchQueries.newBuilder(theTerm, isSearchable).queryType(SearchQueries.QueryType.INDIVIDUAL).type(theType).build(),
		           theLimit, theOffset);
	}

	/**
	 * Runs the query with the paging given (a negative limit or offset is not applied)
	 */
	private String run(final String theQuery, final int theLimit, final int theOffset) throws AnnexException {
		final StringBuilder aQuery = new StringBuilder(PREFIXES).append(theQuery);
		if (theLimit >= 0) {
			aQuery.append(" LIMIT ").append(theLimit);
		}
		if (theOffset >= 0) {
			aQuery.append(" OFFSET ").append(theOffset);
		}
		try {
			return mDBHandler.queryTuples(aQuery.toString(), null, JSON_RESULTS);
		}
		catch (Exception e) {
			throw AnnexExceptions.serverOrAuthorizationError(e);
		}
	}

	@Override
	public void shutDown() {
		mDBHandler.shutDown();
	}
}
