/*
 * Runs a SELECT query on a connection and turns each result row into an element through a mapping
 * function. init() reads the query text and graph IRIs from their suppliers, attaches a dataset
 * when one is needed and executes the query. doComputeNext() then maps one binding set per call
 * and returns null once no rows are left, and finish() closes the result. init() has to run before
 * doComputeNext(), since mQueryResults stays null until then.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.graph.util.InitableIterator;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Returns a new iterator over elements modeled by the result of a SPARQL query.
 *
 * @param <V> Element model by a SPARQL query.
 */
class QueryResultIterator<V> extends InitableIterator<V> {

    protected Connection mConn; // todo get rid of supplier
    /**
     * Null until init() executes the query, so finish() checks it before closing in case init
     * never ran or failed.
     */
    protected SelectQueryResult mQueryResults = null;

    private final Supplier<String> mQueryString;
    private final Supplier<IRI> mDefaultGraphIRI;
    private final Supplier<IRI[]> mNamedGraphIRIs;

    /**
     * Maps one binding set to one element; BindingSetIterator passes the identity function here.
     */
    private final Function<BindingSet, V> mComputeFn;

    QueryResultIterator(Connection theConn,
                        Supplier<String> theQueryString,
                        Supplier<IRI> theDefaultGraphIRI,
                        Supplier<IRI[]> theNamedGraphIRIs,
                        Function<BindingSet, V> theComputeFn) {
        mConn = theConn;
        mQueryString = theQueryString;
        mDefaultGraphIRI = theDefaultGraphIRI;
        mNamedGraphIRIs = theNamedGraphIRIs;
        mComputeFn = theComputeFn;
    }

    @Override
    protected void init() throws DrasatorException {
        final IRI aDefaultGraph = mDefaultGraphIRI.get();
        final IRI[] aOtherGraphs = mNamedGraphIRIs.get();
        SelectQuery aQuery = mConn.select(mQueryString.get()); // todo bindings?
        // With no named graphs, a dataset is attached only when the default graph differs from
        // Contexts.DEFAULT; otherwise the query keeps whatever dataset it had.
        if (aOtherGraphs.length == 0) {
            if (!aDefaultGraph.equals(Contexts.DEFAULT)) {  // todo set mConn context?
                aQuery.dataset(Datasets.of(aDefaultGraph));
            }
        } else {
            // With named graphs, the default graph and all named graphs go into one dataset, even
            // when the default graph is Contexts.DEFAULT.
            final Dataset aActiveGraph = Datasets.builder()
                .defaultGraphs(aDefaultGraph)
                .namedGraphs(new ArrayIterable<Resource>(aOtherGraphs))
                .build();
            aQuery.dataset(aActiveGraph);
        }
        mQueryResults = aQuery.execute();
    }

    @Override
    protected V doComputeNext() throws QueryExecutionFailure {
        boolean aHasNext = mQueryResults.hasNext();
        if (aHasNext) {
            BindingSet aBindings = mQueryResults.next();
            return mComputeFn.apply(aBindings);
        }
        // Null signals that the result has no more rows.
        return null;
    }

    @Override
    protected V finish() throws DrasatorException, QueryExecutionFailure {
        // Skipped when no result was produced, which avoids a NullPointerException when finishing
        // an iterator whose query never executed.
        if (mQueryResults != null) {
            mQueryResults.close();
        }
        return super.finish();
    }
}
