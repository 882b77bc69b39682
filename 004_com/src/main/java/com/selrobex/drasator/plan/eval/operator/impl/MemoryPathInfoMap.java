/*
 * An in-memory PathInfoMap that keys PathInfo objects by long node id in a primitive hash map.
 * addEdge stores a copy of the edge in the PathInfo and registers that PathInfo under the node
 * only when it receives its first edge. reset empties the map, and close does nothing.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.selrobex.drasator.plan.eval.operator.Solution;

public final class MemoryPathInfoMap implements PathInfoMap {

    private final LongObjectMap<PathInfo> mPathInfos = new LongObjectHashMap<>();

    @Override
    public void put(long theNode, PathInfo thePathInfo) {
        mPathInfos.put(theNode, thePathInfo);
    }

    @Override
    public PathInfo apply(long theNode) {
        // An unknown node yields null.
        return mPathInfos.get(theNode);
    }

    @Override
    public void close() {
    }

    @Override
    public void reset() {
        mPathInfos.clear();
    }

    @Override
    public Solution addEdge(long theNode, PathInfo thePathInfo, Solution theEdge) {
        // Tested before the edge is added, so registration happens only on the first edge.
        boolean aNew = thePathInfo.getEdges().isEmpty();
        Solution aCopy = theEdge.copy();
        thePathInfo.addEdge(aCopy);
        if (aNew) {
            put(theNode, thePathInfo);
        }
        return aCopy;
    }

    static PathInfoMapFactory factory() {
        return MemoryPathInfoMap::new;
    }

    public long[] nodes() {
        return mPathInfos.keys().toArray();
    }
}
