/*
 * Wraps another SelectivityStatistics and forwards every call to it unchanged, returning the
 * wrapped object's result as is. Cardinality estimation, statistics access, reference counting,
 * serialisation and closing are all handled by the wrapped instance, so this wrapper and its
 * delegate share one state and one lifecycle.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.AutoDisposable;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;

import java.io.IOException;

public class DelegatingStatistics implements SelectivityStatistics {

    private final SelectivityStatistics mStatistics;

    /**
     * The given statistics object is stored as is, and every later call goes straight to it.
     */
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

    @Override
    public <T extends AutoDisposable> T acquire() {
        // Returns whatever the wrapped object's acquire returns, cast to the caller's type, rather
        // than this wrapper.
        return (T)mStatistics.acquire();
    }

    @Override
    public void release() {
        // Release, getRefCount and dispose all act on the wrapped object's reference count, so
        // releasing through the wrapper counts against the delegate.
        mStatistics.release();
    }

    @Override
    public int getRefCount() {
        return mStatistics.getRefCount();
    }

    @Override
    public void dispose() {
        mStatistics.dispose();
    }

    @Override
    public void write(ByteWriter theWriter) throws IOException {
        // The written bytes are exactly the wrapped object's format, so read on either one accepts
        // them.
        mStatistics.write(theWriter);
    }

    @Override
    public void read(ByteReader theReader) throws IOException {
        mStatistics.read(theReader);
    }

    @Override
    public void close() throws IOException {
        mStatistics.close();
    }
}
