package com.selrobex.drasator.plan.optimizer;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Nodes are keyed by themselves, so two different nodes with equal hashes keep separate entries.
 * Of equal nodes, the first one stored is the one kept.
 */
class ExploredSearchNodesImpl implements ExploredSearchNodes {
    private final Map<BranchAndBoundSearchNode, BranchAndBoundSearchNode> mCache;
    private long mMaxSize = Long.MAX_VALUE;

    ExploredSearchNodesImpl(int theExpectedSize) {
        mCache = Maps.newHashMapWithExpectedSize(theExpectedSize);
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
        if (size() >= mMaxSize) {
            return theNewNode;
        }
        BranchAndBoundSearchNode aOld = mCache.get(theNewNode);
        if (aOld != null) {
            return theNewNode;
        }
        return mCache.put(theNewNode, theNewNode);
    }

    @Override
    public void clear() {
        mCache.clear();
    }

    @Override
    public BranchAndBoundSearchNode lookup(BranchAndBoundSearchNode theNode) {
        return mCache.get(theNode);
    }
}
