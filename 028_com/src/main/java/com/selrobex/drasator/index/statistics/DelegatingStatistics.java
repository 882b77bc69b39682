/*
 * Wraps another SelectivityStatistics and passes every call straight through to it, including the
 * reference-counting and disposal calls. The wrapper itself holds no state besides the wrapped
 * instance, so results, ref counts and lifetime are all those of the wrapped object. A subclass
 * can override single methods and keep the rest forwarded.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.AutoDisposable;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;

import java.io.IOException;

public class DelegatingStatistics implements SelectivityStatistics {
    private final SelectivityStatistics mStatistics;

    public DelegatingStatistics(SelectivityStatistics theStatistics) {
        mStatistics = theStatistics;
    }

    @Override
    public Cardinality getCardinality(Iterable<? extends PlanNode> theOperators, IndexReader theReader) {
        return mStatistics.getCardinality(theOperators, theReader);
    }

    @Override
    public TriplePatternStatistics getTriplePatternStatistics() {
        return mStatistics.getTriplePatternStatistics();
    }

    @Override
    public IndexSizeStatistics getIndexSizeStatistics() {
        return mStatistics.getIndexSizeStatistics();
    }

    @Override
    public PropertyStatistics getPropertyStatistics() {
        return mStatistics.getPropertyStatistics();
    }

    @Override
    public ObjectStatistics getObjectStatistics() {
        return mStatistics.getObjectStatistics();
    }

    @Override
    public UpdateableEstimationCache getEstimationCache() {
        return mStatistics.getEstimationCache();
    }

    /**
     * Returns whatever the wrapped instance returns, cast unchecked to the caller's type, so the
     * caller receives that object and not this wrapper.
     */
    @Override
    public <T extends AutoDisposable> T acquire() {
        return (T) mStatistics.acquire();
    }

    @Override
    public void release() {
        mStatistics.release();
    }

    @Override
    public int getRefCount() {
        return mStatistics.getRefCount();
    }

    @Override
    public void dispose() {
        // Disposing or closing the wrapper disposes or closes the shared wrapped instance as well.
        mStatistics.dispose();
    }

    @Override
    public void close() throws IOException {
        mStatistics.close();
    }
}
