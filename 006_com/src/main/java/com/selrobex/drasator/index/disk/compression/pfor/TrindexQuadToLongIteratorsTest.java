/*
 * Provides quad fixtures for the checks in ElementToLongIteratorsTest. The checks run once with
 * the sorted and once with the unsorted quad-to-long factory, and both factories are built on the
 * SPOC transformer. The fixtures are a fixed list, a list with repeated quads and random quads
 * sorted in SPOC order, and quads are compared with equals.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;

import java.util.Arrays;
import java.util.Collection;
import java.util.Random;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class TrindexQuadToLongIteratorsTest extends ElementToLongIteratorsTest<Quad> {

    /**
     * Holds the factory for the current parameter row, which getFactory hands to the inherited
     * tests.
     */
    private final ElementToLongIteratorFactory<Quad> mFactory;

    public TrindexQuadToLongIteratorsTest(ElementToLongIteratorFactory<Quad> theFactory) {
        mFactory = theFactory;
    }

    @Parameterized.Parameters
    public static Collection<Object[]> data() {
        QuadTransformer aTrans = QuadTransformers.getTransformer(IndexOrder.SPOC);

        Object[][] data = new Object[][]{
                {new SortedQuadToLongIteratorsFactory(aTrans)},
                {new UnsortedQuadToLongIteratorsFactory(aTrans)}
        };

        return Arrays.asList(data);
    }

    @Override
    protected Quad[] elements() {
        // The first entry uses the three-argument create. One entry carries a third component of
        // about 4.3 trillion, far beyond int range, paired with a small fourth component.
        Quad[] quads = new Quad[]{
                quad(1, 1, 1),
                quad(1, 1, 1, 10),
                quad(1, 1, 2, 10),
                quad(1, 1, 3, 10),
                quad(1, 2, 1, 11),
                quad(1, 2, 2, 11),
                quad(2, 1, 1, 11),
                quad(3, 1, 2, 11),
                quad(4, 1, 2, 12),
                quad(4, 2, 1, 13),
                quad(4, 2, 4354657568678L, 5L),
                quad(4, 2, 2, 14)
        };


        return quads;
    }

    @Override
    protected Quad[] elementsWithDuplicates() {
        // Contains exact repeats, including two copies of (1, 1, 1, 10) and three copies of (4, 1,
        // 2, 12).
        Quad[] quads = new Quad[]{
                quad(1, 1, 1, 10),
                quad(1, 1, 1, 10),
                quad(1, 1, 2, 10),
                quad(1, 1, 3, 10),
                quad(1, 1, 3, 10),
                quad(1, 2, 1, 11),
                quad(1, 2, 2, 11),
                quad(2, 1, 1, 11),
                quad(3, 1, 2, 11),
                quad(4, 1, 2, 12),
                quad(4, 1, 2, 12),
                quad(4, 1, 2, 12),
                quad(4, 2, 1, 13),
                quad(4, 2, 2, 13),
                quad(4, 2, 2, 14)
        };


        return quads;
    }

    @Override
    protected Quad[] randomElements(final Random rnd, final int size) {
        Quad[] quads = new Quad[size];

        for (int i = 0; i < size; i++) {
            // The first component lies in 1..10 and the second in 1..5. The third lies in 1..20,
            // or with even odds in -2..17, so zero and negative values occur. The fourth is -1
            // with probability 0.2 and otherwise 1 or 2.
            quads[i] = quad(1 + rnd.nextInt(10),
                    1 + rnd.nextInt(5),
                    (rnd.nextDouble() < 0.5 ? 1 : -2) + rnd.nextInt(20),
                    rnd.nextDouble() < 0.2 ? -1L : 1 + rnd.nextInt(2));
        }

        // Sorted with the SPOC quad comparator, which is the same order as the transformer both
        // factories use.
        Arrays.sort(quads, IndexComparators.Quads.get(IndexOrder.SPOC));

        return quads;
    }

    @Override
    protected boolean elementsEqual(final Quad first, final Quad second) {
        // The inherited checks decide quad equality through Quad.equals.
        return first.equals(second);
    }

    private Quad quad(final long x, final long y, final long z, long c) {
        return Quads.create(x, y, z, c);
    }

    private Quad quad(final long x, final long y, final long z) {
        return Quads.create(x, y, z);
    }

    @Override
    protected ElementToLongIteratorFactory<Quad> getFactory() {
        return mFactory;
    }

}
