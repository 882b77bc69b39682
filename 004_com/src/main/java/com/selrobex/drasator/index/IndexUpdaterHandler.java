package com.selrobex.drasator.index;

import com.carrotsearch.hppc.ObjectLongHashMap;
import com.carrotsearch.hppc.ObjectLongMap;
import com.selrobex.common.collect.ArrayIterator;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.rdf.rio.RDFStatementHandler;
import com.selrobex.common.rdf.rio.RDFStatementList;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.google.common.base.MoreObjects;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFHandlerException;

import java.util.Iterator;
import java.util.function.Supplier;

/**
 * A {@link RDFStatementHandler} implementation which uses a {@link IndexUpdater}.
 */
public class IndexUpdaterHandler implements RDFStatementHandler {

    private final IndexUpdater<Quad> mUpdater;
    private final ValueMapper mDict;
    private final ObjectLongMap<Resource> mLocalCache;
    private final BufferList<Quad> mQuads;

    /**
     * Constructor
     */
    IndexUpdaterHandler(IndexUpdater<Quad> theLoader, ValueMapper theDict, int theEstimatedSize) {
        mUpdater = theLoader;
        mDict = theDict;
        mLocalCache = new ObjectLongHashMap<>();
        // The buffer is bounded: add returns true once it reaches its limit, which triggers a
        // flush below.
        mQuads = BufferLists.limitedWithExpectedSize(theEstimatedSize);
    }


    public void handleStatements(RDFStatementList theList) throws RDFHandlerException {
        handleStatements(new ArrayIterator<>(theList.statements(), 0, theList.size()), theList.getContext());
    }

    /**
     * Process a list of statements with a specific context. This optimization is done because if we
     * are loading contexts to a specific graph, we will use the same context for a potentially very
     * large number of statements.
     *
     * @param theStatements an iterator of statements
     * @param theResource   the resource to use for the statements (allowed to be null)
     */
    void handleStatements(Iterator<Statement> theStatements, final Resource theResource) throws RDFHandlerException {

        try {
            // With a null theResource each statement's own context is mapped; otherwise ctxID
            // stays fixed for the whole batch.
            boolean useStmtContext = theResource == null;

            Resource prevSubj = null;
            Resource newSubj;

            Resource prevContext = null;

            // Placeholder only; the first statement always differs from the null prevSubj and
            // assigns a real ID.
            long subjID = 0;

            long ctxID = mapWithCache(theResource);

            while (theStatements.hasNext()) {
                Statement aStatement = theStatements.next();

                newSubj = aStatement.subject();

                // Reference comparison: only the same subject object repeated consecutively skips
                // the lookup. Equal subjects in distinct objects are looked up again.
                if (prevSubj != newSubj) {
                    prevSubj = newSubj;
                    subjID = mDict.add(prevSubj);
                }

                // Predicates go through the bounded local cache; objects go straight to the
                // dictionary.
                final long predID = mapWithCache(aStatement.predicate());
                final long objID = mDict.add(aStatement.object());

                if (useStmtContext) {
                    Resource newContext = aStatement.context();

                    if (newContext != prevContext) {
                        prevContext = newContext;
                        ctxID = mapWithCache(newContext);
                    }
                }

                // Clears in finally, so after values throws the batch is dropped, not resent with
                // the next flush.
                if (mQuads.add(Quads.create(subjID, predID, objID, ctxID))) {
                    try {
                        mUpdater.values(mQuads);
                    }
                    finally {
                        mQuads.clear();
                    }
                }
            }
        }
        catch (IndexException e) {
            // Wrapped so index failures surface through the RDF handler contract.
            throw new RDFHandlerException(e);
        }
    }

    @Override
    public void finish() throws RDFHandlerException {
        try {
            // Flushes the partial tail batch before finishing the updater; an empty buffer is
            // skipped.
            if (!mQuads.isEmpty()) {
                mUpdater.values(mQuads);
                mQuads.clear();
            }

            mUpdater.finish();
        }
        catch (IndexException e) {
            throw new RDFHandlerException(e);
        }

    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("mUpdater", mUpdater)
                          .toString();
    }

    private long mapWithCache(final Resource theResource) {
        long aID;

        // Null and the default graph map to -1 without touching the dictionary or the cache.
        if (theResource == null || theResource.equals(Contexts.DEFAULT)) {
            aID = -1;
        }
        else {
            aID = mLocalCache.get(theResource);

            // ObjectLongHashMap returns 0 for an absent key, so an ID of 0 can't be told from a
            // miss and is re-added each time.
            if (aID == 0) {
                aID = mDict.add(theResource);

                // keep the local cache bounded
                if (mLocalCache.size() < 1000) {
                    mLocalCache.put(theResource, aID);
                }
            }
        }

        return aID;
    }

    /**
     * A factory which will create new handler instances based off the provider {@link IndexUpdater} instance.
     */
    public static class Factory implements RDFStatementHandler.Factory {

        private final Supplier<IndexUpdater<Quad>> mUpdaterSupply;

        private final ValueMapper mDict;
        private final int mEstimatedSize;

        public Factory(IndexUpdater<Quad> theLoader, ValueMapper theDict, int estimatedSize) {
            // Every handler created by this factory shares this one updater.
            mUpdaterSupply = () -> theLoader;
            mDict = theDict;
            mEstimatedSize = estimatedSize;
        }

        /**
         * The supply will be used to generate the loader for any handler created
         *
         * @param theLoaderSupply the updater supply
         * @param theDict         the dictionary
         */
        public Factory(Supplier<IndexUpdater<Quad>> theLoaderSupply, ValueMapper theDict, int estimatedSize) {
            mUpdaterSupply = theLoaderSupply;
            mDict = theDict;
            mEstimatedSize = estimatedSize;
        }

        @Override
        public RDFStatementHandler create() {
            // Each handler gets its own buffer and local cache but shares the dictionary.
            return new IndexUpdaterHandler(mUpdaterSupply.get(), mDict, mEstimatedSize);
        }
    }
}
