/*
 * Worker thread that opens a connection on a shared Index, writes a batch of seeded random quads
 * in one transaction, then looks each up in the SPO ternary index and asserts that none is
 * missing. Any throwable, including that assertion's failure, is stored in error instead of
 * escaping run, and the connection is closed in every case.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.primitives.ArrayUtil;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RandomIndexChangeThread extends Thread {
    private static final Logger LOGGER = LoggerFactory.getLogger(RandomIndexChangeThread.class);

    private final Index mIndex;

    private int mSize = -1;

    private Random mRandom = null;

    /**
     * Stays null when run completes; an exception inside run never reaches the thread that started
     * this one, so it is kept here to be read afterwards.
     */
    Throwable error = null;

    public RandomIndexChangeThread(final Index theIndex, final int theSize, long seed) {
        mIndex = theIndex;
        mSize = theSize;
        // A fixed seed yields the same quads on every run with that seed.
        mRandom = new Random(seed);
    }

    @Override
    public void run() {
        IndexConnection aConn = null;

        try {
            aConn = mIndex.openConnection();

            final IndexWriter aWriter = aConn.getWriter();

            Quad[] quads = new Quad[mSize];

            for (int i = 0; i < mSize; i++) {
                // Subject, predicate and object are random longs; the fourth slot is -1L for every
                // quad.
                final Quad t = Quads.create(mRandom.nextLong(), mRandom.nextLong(), mRandom.nextLong(), -1L);
                quads[i] = t;
            }

            if (LOGGER.isDebugEnabled()) {
                // Sorting in place changes only the order in which the quads are written, not
                // which quads are written.
                ArrayUtil.sort(quads, IndexComparators.Quads.get(IndexOrder.SPO));

                LOGGER.debug("Quads (" + mSize + ")\n" + Arrays.toString(quads));
            }

            aWriter.begin();
            aWriter.add().values(quads).finish();
            aWriter.commit();

            // now test a get ..

            List<Quad> missing = Lists.newArrayList();

            IndexReader aReader = aConn.getReader();

            for (Quad quad : quads) {
                if (!aReader.getTernaryIndex(IndexOrder.SPO).contains(quad)) {
                    missing.add(quad);
                }
            }

            if (LOGGER.isDebugEnabled() && missing.size() > 0) {
                LOGGER.debug("Index\n" + aReader.getTernaryIndex(IndexOrder.SPO));

                LOGGER.debug("Missing\n" + missing);

                Quad quad = missing.get(0);

                LOGGER.debug("Contains " + quad + ": " + aReader.getTernaryIndex(IndexOrder.SPO).contains(quad));
            }
            
            aReader.close();

            Assert.assertEquals(missing.size() + " quads out of " + mSize + " missing", 0, missing.size());
        }
        catch (Throwable e) {
            error = e;
            error.printStackTrace();
        }
        finally {
            IndexUtils.closeQuietly(aConn);
        }

    }

}
