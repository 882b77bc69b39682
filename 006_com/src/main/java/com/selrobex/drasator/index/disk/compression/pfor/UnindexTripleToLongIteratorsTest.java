/*
 * Runs the shared ElementToLongIteratorsTest cases against each iterator factory from data(),
 * which the Parameterized runner hands to the constructor and getFactory returns. The fixed
 * element sets are empty arrays, so only randomElements supplies non-empty input, as random counts
 * sorted by the S-order comparator. elementsEqual compares just X and context.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;

import java.util.Arrays;
import java.util.Collection;
import java.util.Random;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class UnindexTripleToLongIteratorsTest extends ElementToLongIteratorsTest<UnaryCount> {

    /**
     * Set once per parameterised run and returned by getFactory to the superclass tests.
     */
    private final ElementToLongIteratorFactory<UnaryCount> mFactory;

    public UnindexTripleToLongIteratorsTest(final ElementToLongIteratorFactory<UnaryCount> theFactory) {
        mFactory = theFactory;

    }

    @Parameterized.Parameters
    public static Collection<Object[]> data() {

        Object[][] data = new Object[][]{{new SortedUnaryToLongIteratorsFactory()},
                                         {new UnsortedUnaryToLongIteratorsFactory()}};
        return Arrays.asList(data);
    }

    @Override
    protected UnaryCount[] elements() {
        UnaryCount[] aTriples = new UnaryCount[]{};
        return aTriples;
    }

    @Override
    protected UnaryCount[] elementsWithDuplicates() {
        UnaryCount[] aTriples = new UnaryCount[]{};
        return aTriples;
    }

    @Override
    protected UnaryCount[] randomElements(Random rnd, int size) {
        UnaryCount[] aTriples = new UnaryCount[size];
        for (int i = 0; i < size; i++) {
            // The first argument ranges from 1 to 20 and the second from 1 to 5. The third is -1
            // with probability about 0.2, and otherwise 1 or 2.
            aTriples[i] = UnaryCounts.create(1 + rnd.nextInt(20),
                                             1 + rnd.nextInt(5),
                                             rnd.nextDouble() < 0.2 ? -1 : 1 + rnd.nextInt(2));
        }
        // Returns the array in S order rather than in the order it was generated.
        Arrays.sort(aTriples, IndexComparators.Unary.get(IndexOrder.S));
        return aTriples;
    }

    @Override
    protected boolean elementsEqual(UnaryCount triple1, UnaryCount triple2) {
        // Only X and context are compared, so two elements that differ in any other field still
        // count as equal.
        return triple1.getX() == triple2.getX()
               && triple1.getContext() == triple2.getContext();
    }

    @Override
    protected ElementToLongIteratorFactory<UnaryCount> getFactory() {
        return mFactory;
    }
}
