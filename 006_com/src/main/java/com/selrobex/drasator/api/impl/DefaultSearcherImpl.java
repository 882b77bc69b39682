/*
 * Runs a full-text search as a SPARQL SELECT that uses a textMatch property function, binding the
 * term, threshold, limit and offset fields inherited from the superclass as named query
 * parameters. The tuple result is wrapped lazily into SearchResult objects whose rank index
 * continues from the offset, and any exception raised while building or executing the query is
 * rethrown as DrasatorException.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.rdf.query.TupleQueryResultIteration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.search.SearchResult;
import com.selrobex.drasator.api.search.SearchResults;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.query.BindingSet;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * <p>Default implementation of a {@link com.selrobex.drasator.api.search.Searcher}, which performs all searches
 * via SPARQL queries.</p>
 *
 */
public final class DefaultSearcherImpl extends AbstractSearcher {

    private final Connection mConn;

    public DefaultSearcherImpl(final Connection theConn) {
        super();
        mConn = theConn;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected SearchResults _search() throws DrasatorException {
        try {
            // Selects distinct subjects of any statement whose object matches the text term;
            // sorting by descending score and then by subject gives equal scores a fixed order, so
            // paging by offset stays consistent.
            String theQuery = "SELECT distinct ?s ?score \n" +
                    "WHERE { ?s ?p ?o .\n" +
                    "( ?o ?score ) <http://jena.hpl.hp.com/ARQ/property#textMatch> ( ?term ?threshold ?limit ?offset ) .\n" +
                    "}\n" +
                    "order by desc(?score) ?s";

            // The four parameters are bound by name to the ?term, ?threshold, ?limit and ?offset
            // variables of the property function call.
            SelectQuery aQuery = mConn.select(theQuery);
            aQuery.parameter("term", mQuery);
            aQuery.parameter("threshold", mThreshold);
            aQuery.parameter("limit", mLimit);
            aQuery.parameter("offset", mOffset);

            TupleQueryResult aResult = aQuery.execute();

            Iteration<SearchResult, QueryEvaluationException> iteration = Iterations.transform(new TupleQueryResultIteration(aResult),
                                                                                               new Function<BindingSet, SearchResult>() {

                // The rank counter starts at the offset, so a second page requested with offset 20
                // numbers its first hit 20, then 21, and so on; it advances once per converted
                // row.
                private int index = mOffset;

                /**
                 * {@inheritDoc}
                 */
                @Override
                public SearchResult apply(final BindingSet bs) {
                    // The casts expect ?s to be bound to a resource and ?score to a literal
                    // holding a number.
                    Resource sRes = (Resource) bs.getValue("s");
                    Literal scoreLit = (Literal) bs.getValue("score");

                    return SearchResult.create(sRes, scoreLit.doubleValue(), index++);
                }
            });


            // TODO truncate results?
            return new SearchResults(mQuery, iteration, Lists.newArrayList(), mOffset);
        }
        catch (Exception e) {
            throw new DrasatorException(e);
        }
    }
}
