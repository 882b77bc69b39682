/*
 * Runs the shared compressor tests from AbstractDataCompressorTest once for each compressor listed
 * in FACTORIES, with JUnit's Parameterized runner passing each one through the constructor to the
 * superclass.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressorTest;
import com.selrobex.drasator.index.disk.compression.DataCompressor;

import java.util.Arrays;
import java.util.Collection;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class UnindexPFORTripleCompressorTest extends AbstractDataCompressorTest<UnaryCount> {

    @Parameterized.Parameters
    public static Collection FACTORIES() {
        // Each inner array is one constructor argument list, so the whole test class runs twice,
        // once per compressor.
        return Arrays.asList(new Object[][]{new Object[]{new SortedUnaryPFORCompressor()},
                                            new Object[]{new UnsortedUnaryPFORCompressor()}});
    }


    public UnindexPFORTripleCompressorTest(DataCompressor<UnaryCount> theFactory) {
        super(theFactory);
    }


    @Override
    protected UnaryCount[] data(int n) {

        final UnaryCount[] pairs = new UnaryCount[n];
        for (int i = 1; i <= n; i++) {
            // Fills slots 0 to n-1 with counts whose two arguments both equal the loop index; for
            // n = 3 they come from (1,1), (2,2) and (3,3), and n = 0 yields an empty array.
            pairs[i - 1] = UnaryCounts.create(i, i);
        }
        return pairs;
    }
}
