/*
 * Runs the tests of AbstractDataCompressorTest once per ternary PFOR compressor for Quad elements.
 * The runs cover one concurrent variant and the sorted and unsorted variants in all six
 * three-letter index orders. The generated quads rise steadily in every component.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressorTest;
import com.selrobex.drasator.index.disk.compression.DataCompressor;

import java.util.Arrays;
import java.util.Collection;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class TrindexPFORQuadCompressorTest extends AbstractDataCompressorTest<Quad> {

    @Parameterized.Parameters
    public static Collection<DataCompressor<?>[]> COMPRESSORS() {
        // There are 25 rows: one concurrent compressor for SPO, then 12 sorted and 12 unsorted
        // ternary compressors over the six orders. Each row is the argument list for the
        // constructor.
        return Arrays.asList(
                new DataCompressor<?>[]{new ConcurrentTernaryPFORCompressor(IndexOrder.SPO)},

                new DataCompressor<?>[]{new SortedTernaryPFORCompressor(IndexOrder.SPO)},
                new DataCompressor<?>[]{new SortedTernaryPFORCompressor(IndexOrder.SOP)},
                new DataCompressor<?>[]{new SortedTernaryPFORCompressor(IndexOrder.POS)},
                new DataCompressor<?>[]{new SortedTernaryPFORCompressor(IndexOrder.PSO)},
                new DataCompressor<?>[]{new SortedTernaryPFORCompressor(IndexOrder.OSP)},
                new DataCompressor<?>[]{new SortedTernaryPFORCompressor(IndexOrder.OPS)},

                new DataCompressor<?>[]{new SortedTernaryPFORCompressor(IndexOrder.SPO)},
                new DataCompressor<?>[]{new SortedTernaryPFORCompressor(IndexOrder.SOP)},
                new DataCompressor<?>[]{new SortedTernaryPFORCompressor(IndexOrder.POS)},
                new DataCompressor<?>[]{new SortedTernaryPFORCompressor(IndexOrder.PSO)},
                new DataCompressor<?>[]{new SortedTernaryPFORCompressor(IndexOrder.OSP)},
                new DataCompressor<?>[]{new SortedTernaryPFORCompressor(IndexOrder.OPS)},

                new DataCompressor<?>[]{new UnsortedTernaryPFORCompressor(IndexOrder.SPO)},
                new DataCompressor<?>[]{new UnsortedTernaryPFORCompressor(IndexOrder.SOP)},
                new DataCompressor<?>[]{new UnsortedTernaryPFORCompressor(IndexOrder.POS)},
                new DataCompressor<?>[]{new UnsortedTernaryPFORCompressor(IndexOrder.PSO)},
                new DataCompressor<?>[]{new UnsortedTernaryPFORCompressor(IndexOrder.OSP)},
                new DataCompressor<?>[]{new UnsortedTernaryPFORCompressor(IndexOrder.OPS)},

                new DataCompressor<?>[]{new UnsortedTernaryPFORCompressor(IndexOrder.SPO)},
                new DataCompressor<?>[]{new UnsortedTernaryPFORCompressor(IndexOrder.SOP)},
                new DataCompressor<?>[]{new UnsortedTernaryPFORCompressor(IndexOrder.POS)},
                new DataCompressor<?>[]{new UnsortedTernaryPFORCompressor(IndexOrder.PSO)},
                new DataCompressor<?>[]{new UnsortedTernaryPFORCompressor(IndexOrder.OSP)},
                new DataCompressor<?>[]{new UnsortedTernaryPFORCompressor(IndexOrder.OPS)});
    }

    public TrindexPFORQuadCompressorTest(final DataCompressor<Quad> theCompressor) {
        super(theCompressor);
    }

    @Override
    protected Quad[] data(final int n) {
        Quad[] triples = new Quad[n];

        for (int i = 1; i <= n; i++) {
            // Integer division keeps the first component at 1 until i reaches 25, and the second
            // at 1 until i reaches 10.
            triples[i - 1] = Quads.create(i / 25 + 1, i / 10 + 1, i);
        }

        return triples;
    }

}
