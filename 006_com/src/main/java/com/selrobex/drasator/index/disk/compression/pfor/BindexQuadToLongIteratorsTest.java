/*
 * Runs the shared element-to-long round-trip tests on binary counts, once with the sorted factory
 * and once with the unsorted factory. Both factories share one transformer for the SPC index
 * order. Only the random test gets real data here, because the fixed element sets are empty.
 * Equality for duplicate removal looks at x, y and context only.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;

import java.util.Arrays;
import java.util.Collection;
import java.util.Random;

import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(value = Parameterized.class)
public class BindexQuadToLongIteratorsTest extends ElementToLongIteratorsTest<BinaryCount> {
	
	private final ElementToLongIteratorFactory<BinaryCount> mFactory;
	
	public BindexQuadToLongIteratorsTest(ElementToLongIteratorFactory<BinaryCount> theFactory) {
		mFactory = theFactory;
	}
	
	@Parameterized.Parameters
	public static Collection<Object[]> data() {
		// One transformer is built here and handed to both factories, so both run under the same
		// SPC order.
		BinaryTransformer aTrans = BinaryTransformers.getTransformer(IndexOrder.SPC);
		Object[][] data = {
					{new SortedBinaryToLongIteratorsFactory(aTrans)}, 
					{new UnsortedBinaryToLongIteratorsFactory(aTrans)}
					};
		return Arrays.asList(data);
	}
	
	@Override
	protected BinaryCount[] elements() {
		// With an empty array, the fixed round-trip tests check only that nothing in gives nothing
		// out.
		BinaryCount[] quads = new BinaryCount[0];
		return quads;
	}

	@Override
	protected BinaryCount[] elementsWithDuplicates() {
		BinaryCount[] quads = new BinaryCount[0];
		return quads;
	}
	
	@Override
	protected BinaryCount[] randomElements(Random rnd, int size) {
		BinaryCount[] quads = new BinaryCount[size];
		for (int i=0;i<size; i++) {
			// Small ranges make repeats likely among 100 elements: x is 1–10 and y is 1–5. The
			// third value is 1 with probability 0.8, otherwise 1–20. The fourth is -1 with
			// probability 0.2, otherwise 1–2.
			quads[i] = quad(1+rnd.nextInt(10), 1+rnd.nextInt(5), (rnd.nextDouble()<0.8?1:1+rnd.nextInt(20)), (rnd.nextDouble()<0.2?-1:1+rnd.nextInt(2)));
		}
		// Sorting matters because the base class removes duplicates only between neighbours, so
		// this order decides the expected list.
		Arrays.sort(quads,  IndexComparators.Binary.get(IndexOrder.SPC));
		return quads;
	}

	@Override
	protected boolean elementsEqual(BinaryCount quad1, BinaryCount quad2) {
		// The third component is left out, so two counts that differ only there count as
		// duplicates.
		return (quad1.getX() == quad2.getX()) && (quad1.getY() == quad2.getY()) && (quad1.getContext() == quad2.getContext());
	}
	
	BinaryCount quad(long x, long y, long z, long c) {
		return BinaryCounts.create(x, y, z, c);
	}
	BinaryCount quad(long x, long y, long z) {
		return BinaryCounts.create(x, y, z);
	}

	@Override
	protected ElementToLongIteratorFactory<BinaryCount> getFactory() {
		return mFactory;
	}

}
