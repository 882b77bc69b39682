/*
 * Forwards every IndexReader call unchanged to a wrapped reader, giving subclasses a base where
 * they override only the calls they want to change. The wrapper holds no state besides the
 * delegate, so every answer, including sizes, orders and context queries, is the delegate's.
 */
package com.selrobex.drasator.index.impl;

import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.cache.PlanCache;

import java.util.Set;

/**
 * <p>A simple IndexReader implementation which delegates all methods to an underlying reader</p>
 */
public class DelegatingIndexReader implements IndexReader {

    /**
     * Private, unlike the connection wrapper's field, so a subclass reaches the underlying reader
     * only by calling the inherited methods through super.
     */
    private final IndexReader mReader;

    public DelegatingIndexReader(final IndexReader theReader) {
        mReader = theReader;
    }

    @Override
    public PlanCache getPlanCache() {
        return mReader.getPlanCache();
    }

    @Override
    public IndexReader getBaseReader() {
        // Returns the delegate's own base reader rather than the delegate, so wrapping does not
        // add a layer when callers ask for the base.
        return mReader.getBaseReader();
    }

    /**
     * Closes the underlying reader; UncloseableIndexReader overrides this to do nothing.
     */
    @Override
    public void close() throws IndexException {
        mReader.close();
    }

    @Override
    public MappingDictionary getMappings() {
        return mReader.getMappings();
    }

    @Override
    public SelectivityStatistics getStatistics() {
        return mReader.getStatistics();
    }

    @Override
    public boolean isOpen() {
        return mReader.isOpen();
    }

    @Override
    public long estimatedSize() {
        return mReader.estimatedSize();
    }

    /**
     * Index lookups by order go straight through, so whatever the delegate returns for an order it
     * lacks reaches the caller unchanged.
     */
    @Override
    public BinaryIndex getBinaryIndex(final IndexOrder theOrder) {
        return mReader.getBinaryIndex(theOrder);
    }

    @Override
    public TernaryIndex getTernaryIndex(final IndexOrder theOrder) {
        return mReader.getTernaryIndex(theOrder);
    }

    @Override
    public UnaryIndex getUnaryIndex(final IndexOrder theOrder) {
        return mReader.getUnaryIndex(theOrder);
    }

    @Override
    public ContextIndex getContextIndex() {
        return mReader.getContextIndex();
    }

    @Override
    public Set<IndexOrder> getOrders() {
        return mReader.getOrders();
    }

    @Override
    public boolean isEmpty() {
        return mReader.isEmpty();
    }

    /**
     * hasSingleContext and getSingleContext both come from the delegate, so the rule for calling
     * one before the other is the delegate's.
     */
    @Override
    public boolean hasSingleContext() {
        return mReader.hasSingleContext();
    }

    @Override
    public long getSingleContext() {
        return mReader.getSingleContext();
    }
}
