/*
 * Checks both the sorted and the unsorted unary compressors against the shared compressor tests,
 * feeding them unary counts with strictly increasing values.
 */
package com.selrobex.drasator.index.disk.compression;

import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;

import java.util.Arrays;
import java.util.Collection;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(value = Parameterized.class)
public class UnindexCompressorTest extends AbstractDataCompressorTest<UnaryCount> {

	/**
	 * Each row becomes one constructor argument, so every inherited test runs once per compressor.
	 */
	@Parameterized.Parameters
	public static Collection FACTORIES() {
		return Arrays.asList(new Object[][] {
			{UnaryCompressors.sorted()},
			{UnaryCompressors.unsorted()}
		});
	}

	public UnindexCompressorTest(DataCompressor<UnaryCount> theCompressor) {
		super(theCompressor);
	}
	
	@Override
	protected UnaryCount[] data(final int n) {
		UnaryCount[] pairs = new UnaryCount[n];
		// Index i starts at 1, so n = 3 yields counts (1,1), (2,2), (3,3), with no zero and no
		// duplicates.
		for( int i=1; i<=n; i++ ) {
			pairs[i-1] =  UnaryCounts.create(i, i);
		}
		return pairs;
	}
	
	
}
