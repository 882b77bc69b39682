/*
 * Base for index caches that build a disk-backed index from a stream of solutions, using one fresh
 * directory per index, and look indexes up by signature. The lookup map can be emptied on its own.
 * Every built index and every directory is also tracked separately, so close still releases them.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.Directory;
import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * <p>A series of useful methods for implementing a BGPIndexCache</p>
 *
 */
abstract class AbstractBGPIndexCache implements BGPIndexCache {

    /**
     * Lookup by signature; clear empties only this map.
     */
    private final Map<Signature, BGPIndex> mIndexes = Maps.newHashMap();

    private final List<Directory> mDirs = Lists.newArrayList();

    /**
     * Every index ever built, kept so that close() releases all of them.
     */
    private final List<BGPIndex> mBuilt = Lists.newArrayList();

    @Override
    public synchronized BGPIndex add(Signature theSignature, Iteration<Solution, OperatorException> theSolutions, int theSize, int theSort) throws IOException, IndexException, OperatorException {
        // Each build gets its own directory from the subclass, so indexes never share files.
        BGPIndexBuilder aBuilder = new BGPIndexBuilder(nextDirectory(), theSize, theSort, theSignature);

        while (theSolutions.hasNext()) {
            // The builder receives a copy, not the iteration's own Solution object.
            Solution aSol = theSolutions.next().copy();
            aBuilder.add(aSol);
        }

        BGPIndex aIndex = aBuilder.build();
        mBuilt.add(aIndex);
        // Adding a signature again replaces the lookup entry, but the older index stays in mBuilt
        // and is still closed by close.
        mIndexes.put(theSignature, aIndex);
        return aIndex;
    }

    protected abstract Directory createDirectory() throws IOException;

    private Directory nextDirectory() throws IOException {
        Directory aDir = createDirectory();

        mDirs.add(aDir);

        return aDir;
    }


    @Override
    public void close() throws IOException {
        // Indexes are closed before the directories that hold their files.
        for (BGPIndex aIndex : mBuilt) {
            aIndex.close();
        }

        for(Directory aDir : mDirs) {
            aDir.close();
        }


        mIndexes.clear();
        mBuilt.clear();
    }

    @Override
    public BGPIndex get(Signature theSignature) {
        return mIndexes.get(theSignature);
    }

    @Override
    public void clear() {
        mIndexes.clear();
    }

    @Override
    public int size() {
        return mIndexes.size();
    }
}
