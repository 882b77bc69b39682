/*
 * Keeps path info per node id in an in-memory map keyed by primitive long, adding a copy of each
 * edge.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.selrobex.drasator.plan.eval.operator.Solution;

public final class MemoryPathInfoMap implements PathInfoMap {
    private final LongObjectMap<PathInfo> mPathInfos = new LongObjectHashMap<>();

    @Override
    public void put(final long theNode, final PathInfo thePathInfo) {
        mPathInfos.put(theNode, thePathInfo);
    }

    @Override
    public PathInfo apply(final long theNode) {
        // An absent node yields null.
        return mPathInfos.get(theNode);
    }

    @Override
    public void close() {
        // nop
    }

    @Override
    public Solution addEdge(final long theNode, final PathInfo thePathInfo, final Solution theEdge) {
        // Info is put into the map only when it had no edges before, so later edges update the
        // already-mapped object without another put.
        boolean aNew = thePathInfo.getEdges().isEmpty();

        // The copy is what gets stored and returned.
        final Solution aCopy = theEdge.copy();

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
