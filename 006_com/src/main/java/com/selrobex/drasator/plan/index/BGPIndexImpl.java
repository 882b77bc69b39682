/*
 * Read-side view of a built index that pairs the persisted B+ tree with the signature, solution
 * length and sort key the builder recorded. Size and iteration are answered from the tree, and
 * close disposes the tree.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * <p>An implementation of {@link BGPIndex}</p>
 *
 */
final class BGPIndexImpl implements BGPIndex {


    /**
     * The underlying tree in which solutions are stored
     */
    private final BPlusTree<Solution> mTree;

    /**
     * The signature of the query
     */
    private final Signature mSignature;

    /**
     * Length of each stored solution, as given to the builder.
     */
    private final int mLength;

    private final int mSort;

    public BGPIndexImpl(final BPlusTree<Solution> theTree, final Signature theSig, final int theLength, final int theSort) {
        mTree = theTree;
        mSignature = theSig;
        mLength = theLength;
        mSort = theSort;
    }

    @Override
    public Signature getSignature() {
        return mSignature;
    }

    @Override
    public int getSort() {
        return mSort;
    }

    @Override
    public int getLength() {
        return mLength;
    }

    @Override
    public long size() {
        return mTree.size();
    }

    @Override
    public void close() {
        mTree.dispose();
    }

    @Override
    public Iteration<Solution, Exception> iteration() throws Exception {
        // Adapts the tree's iterator to the project's Iteration type.
        return Iterations.toIteration(mTree.iterator());
    }
}
