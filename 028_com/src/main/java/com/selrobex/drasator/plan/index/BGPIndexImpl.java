/*
 * Wraps a built B+ tree of solutions as a BGPIndex, together with the signature, solution length
 * and sort it was built with. Size, iteration and closing all go through the tree, while the other
 * getters return the fixed values given at construction.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.errorprone.annotations.MustBeClosed;

/**
 * Implementation of a BGPIndex.
 *
 */
final class BGPIndexImpl implements BGPIndex {

    /**
     * Tree which stores the data
     */
    private final BPlusTree<Solution> mTree;

    /**
     * The id for the signature
     */
    private final Signature mSignature;

    /**
     * Length that the solutions are.
     */
    private final int mLength;

    /**
     * Sort key the tree was built with; it is returned as given.
     */
    private final int mSort;

    public BGPIndexImpl(final BPlusTree<Solution> theTree, final Signature theSig, final int theLength, final int theSort) {
        mTree = theTree;
        mSignature = theSig;
        mLength = theLength;
        mSort = theSort;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Signature getSignature() {
        return mSignature;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getSort() {
        return mSort;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLength() {
        return mLength;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long size() {
        // Counts entries through the tree itself, so it reflects the tree's current state.
        return mTree.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        // Closing disposes the tree; the index should not be iterated afterwards.
        mTree.dispose();
    }

    /**
     * {@inheritDoc}
     */
    @Override @MustBeClosed
    public CloseableIterator<Solution> iterator() {
        // Each iterator comes from the tree and is marked MustBeClosed, so callers must close it.
        return mTree.iterator();
    }
}
