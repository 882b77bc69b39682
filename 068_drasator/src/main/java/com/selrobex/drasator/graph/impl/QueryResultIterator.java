/*
 * Runs a SPARQL select lazily on first use and turns each result row into an element with a
 * caller-supplied function. init reads the query-text and graph suppliers, sets the dataset and
 * executes the query. doComputeNext then pulls one row at a time, and finish closes the result
 * before deferring to the base class. Because the suppliers are not read until init runs, their
 * values can be set after construction.
 */
package com.selrobex.drasator.graph.impl;

import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.common.openrdf.query.Datasets;
import com.selrobex.common.openrdf.query.ImmutableDataset;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.graph.util.InitableIterator;

import java.util.function.Function;
import java.util.function.Supplier;

import org.openrdf.model.IRI;
import org.openrdf.query.BindingSet;
import org.openrdf.query.Dataset;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.TupleQueryResult;

/**
 * A lazy iterator against a query that supports a simple transform function from BindingSet
 * @param <V> the type of the elements computed from each BindingSet
 */
class QueryResultIterator<V> extends InitableIterator<V> {

    protected Connection mConn;
    /**
     * Stays null until init executes the query; finish uses this to tell whether there is a result
     * to close.
     */
    protected TupleQueryResult mQueryResults = null;

    private final Supplier<String> mQueryString;
    private final Supplier<IRI> mDefaultGraphIRI;
    private final Supplier<IRI[]> mNamedGraphIRIs;
    private final Function<BindingSet, V> mComputeFn;


    QueryResultIterator(Connection theConn, Supplier<String> theQueryString, Supplier<IRI> theDefaultGraphIRI, Supplier<IRI[]> theNamedGraphIRIs, Function<BindingSet, V> theComputeFn) {
        mConn = theConn;
        mQueryString = theQueryString;
        mDefaultGraphIRI = theDefaultGraphIRI;
        mNamedGraphIRIs = theNamedGraphIRIs;
        mComputeFn = theComputeFn;
    }


    /*
    Builds the dataset from the supplied default and named graphs and executes the query.
     */
    @Override
    protected void init() throws DrasatorException {
        IRI aDefaultGraph = mDefaultGraphIRI.get();
        IRI[] aOtherGraphs = mNamedGraphIRIs.get();
        final SelectQuery aQuery = mConn.select(mQueryString.get());
        // With no named graphs, a dataset is set only for a non-default graph; for
        // Contexts.DEFAULT the query is left without an explicit dataset.
        if (aOtherGraphs.length == 0) {
            if (!aDefaultGraph.equals(Contexts.DEFAULT)) {
                aQuery.dataset(Datasets.of(aDefaultGraph));
            }
        }
        else {
            // With named graphs, the supplied default graph stays the dataset default and the
            // named graphs are added alongside it.
            Dataset aActiveGraph = new ImmutableDataset.ImmutableDatasetBuilder().defaultGraphs(aDefaultGraph)
                    .namedGraphs(new ArrayIterable(aOtherGraphs))
                    .build();
            aQuery.dataset(aActiveGraph);
        }
        mQueryResults = aQuery.execute();
    }

    @Override
    protected V doComputeNext() throws QueryEvaluationException {
        final boolean aHasNext = mQueryResults.hasNext();
        if (aHasNext) {
            BindingSet aBindings = mQueryResults.next();
            return mComputeFn.apply(aBindings);
        }
        // Returns null once the result has no more rows.
        return null;
    }

    /**
     * A finish hook that closes the query results, if any, before finishing.
     * @throws DrasatorException
     * @throws QueryEvaluationException
     */
    @Override
    protected V finish() throws DrasatorException, QueryEvaluationException {
        if (mQueryResults != null) {
            // Closing releases the query result before the base class finishes.
            mQueryResults.close();
        }
        return super.finish();
    }
}
