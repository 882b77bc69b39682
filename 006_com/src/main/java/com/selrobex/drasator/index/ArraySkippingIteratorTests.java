/*
 * JUnit test that fills an empty index with a fixed set of quads and walks it in three orders,
 * jumping ahead with skipTo to check which quads the iterator lands on. The constructor loads the
 * data into each test instance. Each walk records one field per visited quad and compares the
 * recorded list to an expected one.
 */
package com.selrobex.drasator.index;

import com.carrotsearch.hppc.LongArrayList;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.TestUtil;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class ArraySkippingIteratorTests {

    /**
     * Each test instance gets its own empty index from the test utility.
     */
    private Index mIndex = TestUtil.createEmptyIndex();

    public ArraySkippingIteratorTests() {
        try {
            // IndexException is checked, so it is wrapped to be thrown from the constructor.
            add(mIndex, xdata);
        } catch (IndexException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void testSkipTo() throws Exception {
        long[] expected = new long[] {1,4,6,8,10};
        LongArrayList list = new LongArrayList();

        IndexConnection conn = mIndex.openConnection();
        try {
            IndexReader aReader = conn.getReader();

            SkippingIterator<Quad> aIter = IteratorBuilder.create(aReader, IndexOrder.SPO).context(-1).iterator();

            // The loop ends only when skipTo returns null.
            Quad quad = aIter.next();
            while (quad != null) {
                list.add(quad.getX());

                // Each jump targets X two higher than the current quad. From X 1 it asks for 3 and
                // lands on 4, then on 6, 8 and 10, and from 10 the jump to 12 returns null, giving
                // 1, 4, 6, 8, 10.
                quad = aIter.skipTo(Quads.create(quad.getX() + 2, 0, 0));
            }
            
            // Only the filled part of the list's backing buffer is compared, since that buffer can
            // be longer than the list size.
            Assert.assertTrue(Arrays.equals(expected, Arrays.copyOf(list.buffer, list.size())));
            
            list.clear();

            // The same jumps over the SOP order must yield the same X sequence.
            aIter = IteratorBuilder.create(aReader, IndexOrder.SOP).context(-1).iterator();

            quad = aIter.next();
            while (quad != null) {
                list.add(quad.getX());

                quad = aIter.skipTo(Quads.create(quad.getX() + 2, 0, 0));
            }
            
            Assert.assertTrue(Arrays.equals(expected, Arrays.copyOf(list.buffer, list.size())));

            expected = new long[] {1,6,8,10,11};
            list.clear();
            // This iterator is built without any context setting.
            aIter = IteratorBuilder.create(aReader, IndexOrder.OSP).iterator();

            quad = aIter.next();
            while (quad != null) {
                list.add(quad.getX());

                // These jumps go by the object value Z. Z 1 gives X 1, then Z 2 lands on (6,1,2),
                // Z 3 on (8,2,3), Z 4 on (10,2,4) and Z 5 on (11,3,5), giving 1, 6, 8, 10, 11.
                quad = aIter.skipTo(Quads.create(0, 0, quad.getZ() + 1));
            }

            Assert.assertTrue(Arrays.equals(expected, Arrays.copyOf(list.buffer, list.size())));
        }
        finally {
            // The connection is closed even when an assertion fails.
            conn.close();
        }
    }

    private void add(Index theIndex, Quad[] theQuads) throws IndexException {
        IndexConnection aConn = theIndex.openConnection();
        IndexWriter aWriter = aConn.getWriter();
        // Values are written between begin and commit, and the batch updater is finished before
        // the commit.
        aWriter.begin();
        aWriter.add().values(theQuads).finish();
        aWriter.commit();
        aConn.close();
    }

    /**
     * X value 3 never occurs, which is why the skip from X 1 lands on 4. The three-argument quads
     * are repeated with a fourth argument of 1, and two small groups use fourth arguments 2 and 3
     * with larger values.
     */
    private static final Quad[] xdata = {
            Quads.create(1, 1, 1),
            Quads.create(1, 2, 1),
            Quads.create(1, 3, 1),
            Quads.create(2, 1, 1),
            Quads.create(2, 2, 1),
            Quads.create(2, 3, 1),
            Quads.create(4, 1, 1),
            Quads.create(4, 2, 1),
            Quads.create(4, 3, 1),
            Quads.create(5, 1, 1),
            Quads.create(5, 2, 1),
            Quads.create(5, 3, 1),
            Quads.create(6, 1, 2),
            Quads.create(6, 2, 2),
            Quads.create(6, 3, 2),
            Quads.create(7, 1, 2),
            Quads.create(7, 2, 2),
            Quads.create(7, 3, 2),
            Quads.create(8, 1, 2),
            Quads.create(8, 2, 3),
            Quads.create(8, 3, 2),
            Quads.create(9, 1, 2),
            Quads.create(9, 2, 2),
            Quads.create(9, 3, 2),
            Quads.create(10, 1, 2),
            Quads.create(10, 2, 4),
            Quads.create(10, 3, 2),
            Quads.create(11, 3, 5),

            Quads.create(1, 1, 1,1),
            Quads.create(1, 2, 1,1),
            Quads.create(1, 3, 1,1),
            Quads.create(2, 1, 1,1),
            Quads.create(2, 2, 1,1),
            Quads.create(2, 3, 1,1),
            Quads.create(4, 1, 1,1),
            Quads.create(4, 2, 1,1),
            Quads.create(4, 3, 1,1),
            Quads.create(5, 1, 1,1),
            Quads.create(5, 2, 1,1),
            Quads.create(5, 3, 1,1),
            Quads.create(6, 1, 2,1),
            Quads.create(6, 2, 2,1),
            Quads.create(6, 3, 2,1),
            Quads.create(7, 1, 2,1),
            Quads.create(7, 2, 2,1),
            Quads.create(7, 3, 2,1),
            Quads.create(8, 1, 2,1),
            Quads.create(8, 2, 2,1),
            Quads.create(8, 3, 2,1),
            Quads.create(9, 1, 2,1),
            Quads.create(9, 2, 2,1),
            Quads.create(9, 3, 2,1),
            Quads.create(10,1, 2,1),
            Quads.create(10,2, 2,1),
            Quads.create(10,3, 2,1),

            Quads.create(11,12, 13,2),
            Quads.create(11,12, 14,2),
            Quads.create(11,12, 15,2),

            Quads.create(15,16, 17,3),
            Quads.create(15,16, 18,3),
            Quads.create(15,16, 19,3),
    };
}
