package com.selrobex.drasator.plan.optimizer;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;

/**
 * A simple concrete implementation class for tracking nodes during B&B search. Nodes are keyed by their hash code,
 * and no new nodes are added once the size limit set by {@code enforceSizeLimit} is reached.
 */
class ExploredSearchNodesImpl implements ExploredSearchNodes {

    private final IntObjectMap<BranchAndBoundSearchNode> mCache;

    /**
     * Unbounded until enforceSizeLimit is called.
     */
    private long mMaxSize = Long.MAX_VALUE;

    private long mMark = 0L;

    ExploredSearchNodesImpl(int theExpectedSize) {
        mCache = new IntObjectHashMap<>(theExpectedSize);
    }

    @Override
    public void enforceSizeLimit(long theLimit) {
        mMaxSize = theLimit;
    }

    @Override
    public long size() {
        return mCache.size();
    }

    @Override
    public BranchAndBoundSearchNode add(BranchAndBoundSearchNode theNewNode) {
        BranchAndBoundSearchNode aOld = null;
        // Once the limit is reached, every node is returned as not stored. Nodes already cached
        // stay.
        if (size() >= mMaxSize) {
            return theNewNode;
        } else {
            // Keyed only by hashCode, so a different node with an equal hash counts as present and
            // is rejected.
            aOld = mCache.get(theNewNode.hashCode());
            if (aOld != null) {
                return theNewNode;
            }
            else {
                // No entry exists for this key, so put returns null, which signals that the node
                // was stored.
                return mCache.put(theNewNode.hashCode(), theNewNode);
            }
        }
    }

    @Override
    public void clear() {
        mCache.clear();
        // Clearing also resets the mark, so getMark never reports a size from before the clear.
        mMark = 0;
    }

    @Override
    public BranchAndBoundSearchNode lookup(BranchAndBoundSearchNode theNode) {
        return mCache.get(theNode.hashCode());
    }

    @Override
    public void markSize() {
        mMark = size();
    }

    @Override
    public long getMark() {
        return mMark;
    }
}
