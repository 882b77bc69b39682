/*
 * Runs the tests of AbstractDataCompressorTest once per PFOR compressor for BinaryCount elements.
 * The runs cover the sorted and the unsorted binary variants in each of six two-letter index
 * orders. The generated data never decreases in any component.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressorTest;
import com.selrobex.drasator.index.disk.compression.DataCompressor;

import java.util.Arrays;
import java.util.Collection;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class BindexPFORQuadCompressorTest extends AbstractDataCompressorTest<BinaryCount> {

    @Parameterized.Parameters
    public static Collection<DataCompressor<?>[]> COMPRESSORS() {
        // JUnit's Parameterized runner passes each row's entries as constructor arguments, so each
        // row is a one-element array. There are 24 rows: 12 use sorted compressors and 12 use
        // unsorted ones.
        return Arrays.asList(
                new DataCompressor<?>[]{new SortedBinaryPFORCompressor(IndexOrder.SP)},
                new DataCompressor<?>[]{new SortedBinaryPFORCompressor(IndexOrder.SO)},
                new DataCompressor<?>[]{new SortedBinaryPFORCompressor(IndexOrder.PO)},
                new DataCompressor<?>[]{new SortedBinaryPFORCompressor(IndexOrder.PS)},
                new DataCompressor<?>[]{new SortedBinaryPFORCompressor(IndexOrder.OS)},
                new DataCompressor<?>[]{new SortedBinaryPFORCompressor(IndexOrder.OP)},

                new DataCompressor<?>[]{new SortedBinaryPFORCompressor(IndexOrder.SP)},
                new DataCompressor<?>[]{new SortedBinaryPFORCompressor(IndexOrder.SO)},
                new DataCompressor<?>[]{new SortedBinaryPFORCompressor(IndexOrder.PO)},
                new DataCompressor<?>[]{new SortedBinaryPFORCompressor(IndexOrder.PS)},
                new DataCompressor<?>[]{new SortedBinaryPFORCompressor(IndexOrder.OS)},
                new DataCompressor<?>[]{new SortedBinaryPFORCompressor(IndexOrder.OP)},

                new DataCompressor<?>[]{new UnsortedBinaryPFORCompressor(IndexOrder.SP)},
                new DataCompressor<?>[]{new UnsortedBinaryPFORCompressor(IndexOrder.SO)},
                new DataCompressor<?>[]{new UnsortedBinaryPFORCompressor(IndexOrder.PO)},
                new DataCompressor<?>[]{new UnsortedBinaryPFORCompressor(IndexOrder.PS)},
                new DataCompressor<?>[]{new UnsortedBinaryPFORCompressor(IndexOrder.OS)},
                new DataCompressor<?>[]{new UnsortedBinaryPFORCompressor(IndexOrder.OP)},

                new DataCompressor<?>[]{new UnsortedBinaryPFORCompressor(IndexOrder.SP)},
                new DataCompressor<?>[]{new UnsortedBinaryPFORCompressor(IndexOrder.SO)},
                new DataCompressor<?>[]{new UnsortedBinaryPFORCompressor(IndexOrder.PO)},
                new DataCompressor<?>[]{new UnsortedBinaryPFORCompressor(IndexOrder.PS)},
                new DataCompressor<?>[]{new UnsortedBinaryPFORCompressor(IndexOrder.OS)},
                new DataCompressor<?>[]{new UnsortedBinaryPFORCompressor(IndexOrder.OP)});
    }

    public BindexPFORQuadCompressorTest(final DataCompressor<BinaryCount> theCompressor) {
        super(theCompressor);
    }

    @Override
    protected BinaryCount[] data(final int n) {
        BinaryCount[] triples = new BinaryCount[n];

        for (int i = 1; i <= n; i++) {
                // Integer division makes i / 25 equal 0 for every i below 25, so the first
                // component starts at 1, and index i lands in slot i - 1.
                triples[i - 1] = BinaryCounts.create(i / 25 + 1, i, i);
            }

        return triples;
    }

}
