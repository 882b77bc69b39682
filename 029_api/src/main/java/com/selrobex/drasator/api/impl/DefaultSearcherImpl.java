/*
 * Builds a SPARQL SELECT text that pairs each subject with a full-text match score, runs it over
 * the connection with the searcher's settings bound as parameters, and wraps the rows lazily as
 * SearchResult objects. The FROM clauses come from the chosen contexts and the WHERE pattern from
 * the semantic flag. Each result's index counts up from the offset. Any failure while building or
 * running the query surfaces as a DrasatorException.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.query.TupleQueryResultIterator;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.search.SearchResult;
import com.selrobex.drasator.api.search.SearchResults;
import com.google.common.collect.ImmutableList;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.function.Function;

import static java.lang.String.format;

public final class DefaultSearcherImpl extends AbstractSearcher {

	private final Connection mConn;

	public DefaultSearcherImpl(Connection theConn) {
		mConn = theConn;
	}

	@Override
	protected SearchResults _search() throws DrasatorException {
        try {
            String theQuery = "SELECT distinct ?s ?score \n";

            String template = "FROM <%s>%n";

            // LOCAL or ALL wins over everything else and yields a single FROM for LOCAL, and NAMED
            // comes next. Otherwise each listed graph gets its own FROM line, so {g1, g2} gives
            // two and an empty set gives none.
            if (mContexts.contains(Contexts.LOCAL) || mContexts.contains(Contexts.ALL)) {
                theQuery += format(template, Contexts.LOCAL);
            }
            else if (mContexts.contains(Contexts.NAMED)) {
                theQuery += format(template, Contexts.NAMED);
            }
            else {
                for (Resource context : mContexts) {
                    theQuery += format(template, context);
                }
            }

            if (mSemantic) {
                // The prefix is prepended because it must come before the SELECT line that is
                // already built.
                theQuery = "PREFIX fts: <tag:drasator:api:search:>\n" + theQuery;
                theQuery += "WHERE {\n" +
                            "?s ?p ?o .\n" +
                            "  service fts:textMatch {\n" +
                            "    [] fts:result ?o ;\n" +
                            "       fts:query ?term ;\n" +
                            "       fts:score ?score ;\n" +
                            "       fts:threshold ?threshold ;\n" +
                            "       fts:limit ?limit ;\n" +
                            "       fts:semantic true ;\n" +
                            "  }\n" +
                            "}\n" +
                            "order by desc(?score) ?s";
            }
            else {
                // Passes the term, threshold, limit and offset as one argument list, and its
                // variables are bound by the parameter calls below.
                theQuery += "WHERE { ?s ?p ?o .\n" +
                            "( ?o ?score ) <http://jena.hpl.hp.com/ARQ/property#textMatch> ( ?term ?threshold ?limit ?offset ) .\n" +
                            "}\n" +
                            "order by desc(?score) ?s";
            }

            final SelectQuery query = mConn.select(theQuery);
            // Binds the placeholders by name. The threshold stays -1 when it was never set.
            query.parameter("term", mQuery);
            query.parameter("threshold", mThreshold);
            query.parameter("limit", mLimit);
            query.parameter("offset", mOffset);

            final SelectQueryResult result = query.execute();
            CloseableIterator<SearchResult> iteration = CloseableIterator.transform(new TupleQueryResultIterator(result),
                                                                  new Function<BindingSet, SearchResult>() {
                                                                      // Starts at mOffset, so an offset of 5 gives the
                                                                      // first row index 5 and the next 6, matching
                                                                      // positions in the full result list.
                                                                      private int index = mOffset;

                                                                      @Override
                                                                      public SearchResult apply(final BindingSet bs) {
                                                                          Resource sRes = bs.resource("s").get();
                                                                          Literal scoreLit = bs.literal("score").get();
                                                                          return SearchResult.create(sRes, Literal.doubleValue(scoreLit), index++);
                                                                      }
                                                                  });


            return new SearchResults(mQuery, iteration, ImmutableList.of(), mOffset);
        }
        catch (Exception e) {
            throw new DrasatorException(e);
        }
	}
}
