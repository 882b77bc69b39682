/*
 * Parameterized JUnit tests that check when an index holds its data as AggregateIndexData (a base
 * plus differential additions and removals) and when as plain singleton data. Each test builds an
 * index and commits changes through a writer or the add/remove helpers. It then checks both the
 * visible contents and the runtime type of the data, and several tests reread the index from
 * IndexTestUtils.DIRECTORY to check what was persisted. The limit options DIFF_INDEX_MIN_LIMIT and
 * DIFF_INDEX_MAX_LIMIT decide which form the data takes after each commit.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.TestUtil;
import com.selrobex.drasator.metadata.Metadata;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class AggregateIndexDataTests extends AbstractIndexTests {

    /**
     * @return a list of the options to use in tests
     */
    @Parameterized.Parameters
    public static Collection<Object[]> parameters() throws Exception {
        // Each row is one constructor argument, so every test runs once with the in-memory
        // persistable options and once with the disk loader options, both with automatic
        // statistics updates turned off.
        Object[][] aParams = {
                {MEM_LOADER_PERSISTABLE_OPTIONS.copy().set(IndexOptions.AUTO_STATS_UPDATE, false)},
                {DISK_LOADER_OPTIONS.copy().set(IndexOptions.AUTO_STATS_UPDATE, false)}};

        return Arrays.asList(aParams);
    }

    public AggregateIndexDataTests(Metadata theMetadata) {
        // Minimum limit 0 is what lets the first commit over the three-element base in the reopen,
        // emptyDiff, optimize and addClearAndReopen tests produce aggregate data.
        super(theMetadata.copy().set(IndexOptions.DIFF_INDEX_MIN_LIMIT, 0));
    }

    @Test
    public void reopenAfterClose() throws Exception {
        reopen(true);
    }

    @Test
    public void reopenWithoutClosing() throws Exception {
        reopen(false);
    }

    /**
     * When close is false, the index is read back from the directory while the writing index is
     * still open.
     */
    private void reopen(boolean close) throws Exception {
        Index aIndex = null;
        Index aReadIndex = null;
        try {
            // Adding three, which the base already holds, and removing five, which it never held,
            // are the cases that assertContents expects to leave no differential entry.
            aIndex = create(one, two, three);
            final IndexConnection conn = aIndex.openConnection();
            final IndexWriter aWriter = conn.getWriter();
            aWriter.begin();
            add(aWriter, three, four);
            remove(aWriter, two, five);
            aWriter.commit();
            conn.close();
            // The second close of the same connection must not throw.
            conn.close();
            assertContents(aIndex);

            if (close) {
                aIndex.close();
            }

            aReadIndex = TestUtil.getIndexIO().read(IndexTestUtils.DIRECTORY);

            // The persisted options must keep the minimum limit of 0 set in the constructor.
            Assert.assertEquals(0, (int)aReadIndex.getOptions().get(IndexOptions.DIFF_INDEX_MIN_LIMIT));
            assertContents(aReadIndex);
        }
        finally {
            IndexUtils.closeQuietly(aIndex);
            IndexUtils.closeQuietly(aReadIndex);
        }
    }

    private void assertContents(Index aIndex) throws IndexException {
        Assert.assertTrue(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);
        final AggregateIndexData aData = (AggregateIndexData) ( (AbstractIndex) aIndex).getData();

        final AggregateTernaryIndex aTertiaryIndex = aData.getTernaryIndex(IndexOrder.SPO);
        // Worked numbers for the commit above: the base keeps its 3 entries, only four is recorded
        // as an addition, and only two as a removal.
        Assert.assertEquals(3, aTertiaryIndex.mBaseIndex.size());
        Assert.assertEquals(1, aTertiaryIndex.mAdds.size());
        Assert.assertEquals(1, aTertiaryIndex.mRemoves.size());

        IndexTestUtils.assertIndexEquals(aIndex, one, three, four);
    }

    @Test
    public void emptyDiff() throws Exception {
        Index aIndex = create(one, two, three);
        final IndexConnection conn = aIndex.openConnection();
        final IndexWriter aWriter = conn.getWriter();
        aWriter.begin();
        add(aWriter, three, four);
        remove(aWriter, two, five);
        aWriter.commit();

        IndexTestUtils.assertIndexEquals(aIndex, one, three, four);
        Assert.assertTrue(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        // Removing four and adding two back cancels the earlier diff, so the differential size is
        // 0. AggregateIndexData.update then returns its singleton base instead of aggregate data.
        aWriter.begin();
        remove(aWriter, four);
        add(aWriter, two);
        aWriter.commit();

        IndexTestUtils.assertIndexEquals(aIndex, one, two, three);
        Assert.assertTrue(( (AbstractIndex) aIndex).getData() instanceof SingletonIndexData);

        conn.close();
        aIndex.close();

        aIndex = TestUtil.getIndexIO().read(IndexTestUtils.DIRECTORY);

        Assert.assertTrue(( (AbstractIndex) aIndex).getData() instanceof SingletonIndexData);
        IndexTestUtils.assertIndexEquals(aIndex, one, two, three);

        aIndex.close();
    }

    @Test
    public void optimize() throws Exception {
        Index aIndex = create(one, two, three);
        final IndexConnection conn = aIndex.openConnection();
        final IndexWriter aWriter = conn.getWriter();
        aWriter.begin();
        add(aWriter, three, four);
        remove(aWriter, two, five);
        aWriter.commit();

        IndexTestUtils.assertIndexEquals(aIndex, one, three, four);
        Assert.assertTrue(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        // optimize merges the additions and removals into a copy of the base, which replaces the
        // aggregate data as a SingletonIndexData.
        aIndex.optimize();

        IndexTestUtils.assertIndexEquals(aIndex, one, three, four);
        Assert.assertTrue(( (AbstractIndex) aIndex).getData() instanceof SingletonIndexData);

        conn.close();
        aIndex.close();

        aIndex = TestUtil.getIndexIO().read(IndexTestUtils.DIRECTORY);

        Assert.assertTrue(( (AbstractIndex) aIndex).getData() instanceof SingletonIndexData);
        IndexTestUtils.assertIndexEquals(aIndex, one, three, four);

        aIndex.close();
    }

    @Test
    public void minLimit() throws Exception {
        // With a minimum limit of 2, the first two single adds stay singleton and the third turns
        // aggregate. After optimize, one more add turns aggregate again.
        Index aIndex = createLoader(Metadata.of(IndexOptions.DIFF_INDEX_MIN_LIMIT, 2)).build();
        final IndexConnection conn = aIndex.openConnection();

        add(conn, one);

        IndexTestUtils.assertIndexEquals(aIndex, one);
        Assert.assertFalse(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        add(conn, two);

        IndexTestUtils.assertIndexEquals(aIndex, one, two);
        Assert.assertFalse(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        add(conn, three);

        IndexTestUtils.assertIndexEquals(aIndex, one, two, three);
        Assert.assertTrue(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        aIndex.optimize();

        Assert.assertFalse(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        add(conn, four);

        IndexTestUtils.assertIndexEquals(aIndex, one, two, three, four);
        Assert.assertTrue(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        conn.close();
        aIndex.close();
    }

    @Test
    public void maxLimitAutoMerge() throws Exception {
        // Worked numbers with a maximum limit of 2: after one, the diff size is 1, below the
        // limit, so the data stays aggregate. After two, the size is 2, and the check 2 >= 2 with
        // a non-negative limit triggers a merge to singleton data. Three and four repeat that
        // cycle.
        Index aIndex = createLoader(Metadata.of(IndexOptions.DIFF_INDEX_MAX_LIMIT, 2)).build();
        final IndexConnection conn = aIndex.openConnection();

        add(conn, one);

        IndexTestUtils.assertIndexEquals(aIndex, one);
        Assert.assertTrue(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        add(conn, two);

        IndexTestUtils.assertIndexEquals(aIndex, one, two);
        Assert.assertFalse(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        add(conn, three);

        IndexTestUtils.assertIndexEquals(aIndex, one, two, three);
        Assert.assertTrue(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        add(conn, four);

        IndexTestUtils.assertIndexEquals(aIndex, one, two, three, four);
        Assert.assertFalse(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        conn.close();
        aIndex.close();
    }

    @Test
    public void commitLargerThanMaxLimit() throws Exception {
        Index aIndex = createLoader(Metadata.of(IndexOptions.DIFF_INDEX_MAX_LIMIT, 2)).build();
        final IndexConnection conn = aIndex.openConnection();

        // A single commit of three elements gives a diff size of 3, which is at least 2, so it is
        // merged at once. The later add of four gives size 1 and stays aggregate.
        add(conn, one, two, three);

        IndexTestUtils.assertIndexEquals(aIndex, one, two, three);
        Assert.assertFalse(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        add(conn, four);

        IndexTestUtils.assertIndexEquals(aIndex, one, two, three, four);
        Assert.assertTrue(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        conn.close();
        aIndex.close();
    }

    @Test
    public void disableAutoMerge() throws Exception {
        // A negative maximum limit fails the limit >= 0 check in AggregateIndexData.update, so no
        // automatic merge ever happens and every add leaves aggregate data.
        Index aIndex = createLoader(Metadata.of(IndexOptions.DIFF_INDEX_MAX_LIMIT, -1)).build();
        final IndexConnection conn = aIndex.openConnection();

        for (int i = 0; i < mElements.length; i++) {
            add(conn, mElements[i]);
            IndexTestUtils.assertIndexEquals(aIndex, Arrays.copyOfRange(mElements, 0, i + 1));
            Assert.assertTrue(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);
        }

        conn.close();
        aIndex.close();
    }

    @Test
    public void disableDiffIndex() throws Exception {
        // A negative minimum limit is expected to keep the data out of aggregate form after every
        // add.
        Index aIndex = createLoader(Metadata.of(IndexOptions.DIFF_INDEX_MIN_LIMIT, -1)).build();
        final IndexConnection conn = aIndex.openConnection();

        for (int i = 0; i < mElements.length; i++) {
            add(conn, mElements[i]);
            IndexTestUtils.assertIndexEquals(aIndex, Arrays.copyOfRange(mElements, 0, i + 1));
            Assert.assertFalse(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);
        }

        conn.close();
        aIndex.close();
    }

    @Test
    public void addClearAndReopen() throws Exception {
        Index aIndex = create(one, two, three);
        final IndexConnection conn = aIndex.openConnection();
        final IndexWriter aWriter = conn.getWriter();
        aWriter.begin();
        add(aWriter, three, four);
        remove(aWriter, two, five);
        aWriter.commit();

        IndexTestUtils.assertIndexEquals(aIndex, one, three, four);
        Assert.assertTrue(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        aWriter.begin();
        // Clearing aggregate data delegates to clearing its singleton base, so the result is no
        // longer aggregate.
        aWriter.clear();
        aWriter.commit();
        conn.close();

        IndexTestUtils.assertIndexEquals(aIndex);
        Assert.assertFalse(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        conn.close();
        aIndex.close();

        aIndex = TestUtil.getIndexIO().read(IndexTestUtils.DIRECTORY);

        IndexTestUtils.assertIndexEquals(aIndex);
        Assert.assertFalse(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        // Rereading the cleared index keeps the minimum limit of 0 from the constructor, so the
        // first add on it produces aggregate data again.
        add(aIndex, one, two);

        IndexTestUtils.assertIndexEquals(aIndex, one, two);
        Assert.assertTrue(( (AbstractIndex) aIndex).getData() instanceof AggregateIndexData);

        aIndex.close();
    }
}
