/*
 * Static factories for the two transaction kinds. basic works straight on the thread's
 * connections. cached collects changes in a per-thread graph cache that the given manager flushes
 * on commit.
 */
package com.selrobex.drasator.gremlin.structure.tx;

import com.selrobex.drasator.graph.cache.TransationCacheManager;
import com.selrobex.drasator.graph.impl.BaseRDFPropertyGraph;
import com.selrobex.drasator.gremlin.structure.DrasatorGraph;

public final class DrasatorTransactions {

    /**
     * Creates a new {@link DefaultDrasatorTransaction}
     */
    public static DrasatorTransaction basic(DrasatorGraph theGraph) {
        return new DefaultDrasatorTransaction(theGraph);
    }

    /**
     * Creates a new {@link CachedDrasatorTransaction}
     */
    public static DrasatorTransaction cached(DrasatorGraph theGraph,
                                            TransationCacheManager theCacheManager,
                                            BaseRDFPropertyGraph theRDFGraph,
                                            int theMaxCachedVertexNumber) {
        // theMaxCachedVertexNumber becomes the vertex limit of every cached graph this transaction
        // builds.
        return new CachedDrasatorTransaction(theGraph, theCacheManager, theRDFGraph, theMaxCachedVertexNumber);
    }
}
