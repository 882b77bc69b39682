package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>A base class for a BGP index cache</p>
 *
 */
abstract class AbstractBGPIndexCache implements BGPIndexCache {

    /**
     * The map which stores the signatures to their corresponding indexes
     */
    private final Map<Signature, BGPIndex> mIndexes = Maps.newHashMap();

    /**
     * List of the directories that have been created for the indexes
     */
    private final List<Directory> mDirs = Lists.newArrayList();

    /**
     * Every index ever built, kept so that close() also releases those dropped by clear() or replaced.
     */
    private final List<BGPIndex> mBuilt = Lists.newArrayList();

    /**
     * The solution factory
     */
    private final SolutionFactory<?> mSolutionFactory;

    /**
     * The variables of the query the index is being created for
     */
    private final Collection<Integer> mVariables;

    /**
     * Create a new index cache
     *
     * @param theSolutionFactory the solution factory
     * @param theVariables       the variables
     */
    protected AbstractBGPIndexCache(final SolutionFactory<?> theSolutionFactory, final Collection<Integer> theVariables) {
        mSolutionFactory = theSolutionFactory;
        mVariables = theVariables;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized BGPIndex add(final Signature theSignature, final Iterator<Solution> theSolutions, final int theSize, final int theSort)
            throws IOException, IndexException, OperatorException {
        // Each add gets a fresh directory, recorded in mDirs so close() can release it.
        BGPIndexBuilder aBuilder = new BGPIndexBuilder(nextDirectory(), theSort, theSignature, mSolutionFactory, mVariables);

        while (theSolutions.hasNext()) {
            // Each solution is copied, so the builder never holds the object the iterator
            // returned.
            Solution aSol = theSolutions.next().copy();
            aBuilder.add(aSol);
        }

        BGPIndex aIndex = aBuilder.build();
        mBuilt.add(aIndex);
        // An earlier index under the same signature is replaced. Its directory stays in mDirs and
        // is still closed by close().
        mIndexes.put(theSignature, aIndex);
        return aIndex;
    }

    /**
     * Returns a new instance of a directory which will be used for an Index.
     *
     * @return a directory
     * @throws IOException
     */
    protected abstract DiskDirectory createDirectory() throws IOException;

    /**
     * Returns a new instance of a directory which will be used for storing the data.  Note that the directory here
     * is just a directory that will hold a 'file';
     *
     * @return a file which is the directory for storing the data.
     * @throws IOException
     */
    private DiskDirectory nextDirectory() throws IOException {
        DiskDirectory aDir = createDirectory();

        mDirs.add(aDir);

        return aDir;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // Indexes are closed before the directories that hold their files.
        for (BGPIndex aIndex : mBuilt) {
            aIndex.close();
        }

        for (Directory aDir : mDirs) {
            aDir.close();
        }

        // Only the map and built list are cleared here; the mDirs list keeps its entries.
        mIndexes.clear();
        mBuilt.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BGPIndex get(final Signature theSignature) {
        return mIndexes.get(theSignature);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // Only the map entries are dropped. Indexes removed here are closed by a later close(),
        // as are their directories.
        mIndexes.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        return mIndexes.size();
    }
}
