/*
 * Base for lazy iterators: on the first request for an element it runs init() once, then keeps
 * asking doComputeNext() for values, treating null as the end and calling finish() at that point.
 */
package com.selrobex.drasator.graph.util;

import com.selrobex.drasator.DrasatorException;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

import org.openrdf.query.QueryEvaluationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Iterates over a query's results.</p>
 *
 */
public abstract class InitableIterator<V> extends AbstractIterator<V> implements Iterator<V> {
    private static final Logger LOGGER = LoggerFactory.getLogger(InitableIterator.class);
    /**
     * Set only after init() returns without throwing.
     */
    protected boolean mInitialized = false;

    @Override
    protected final V computeNext() {
        if (!mInitialized) {
            try {
                init();
            } catch (DrasatorException e) {
                // propagate rethrows the checked exception wrapped in a RuntimeException, so the
                // flag below is not set and the iterator fails.
                Throwables.propagate(e);
            }
            mInitialized = true;
        }

        V aNext = null;

        try {
            aNext = doComputeNext();
        } catch (QueryEvaluationException e) {
            LOGGER.error("Error trying to iterate over query results", e);
            Throwables.propagate(e);
        }

        // Null signals exhaustion, so subclasses cannot yield null as an element.
        if (aNext == null) {
            try {
                finish();
            } catch (Exception e) {
                Throwables.propagate(e);
            }
            return null;
        }
        else {
            return aNext;
        }
    }

    /**
     * Overrides must still call endOfData(), for example through super.finish(); otherwise the
     * null returned above would be handed out as an element instead of ending iteration.
     */
    protected V finish() throws DrasatorException, QueryEvaluationException {
        return endOfData();
    }

    /** Init method called once prior to computing next value. */
    protected abstract void init() throws DrasatorException;

    /** Compute the next value of the iterator. */
    protected abstract V doComputeNext() throws QueryEvaluationException;
}
