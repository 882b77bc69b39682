/*
 * Gives a generic round-trip check for factories that turn elements into a stream of longs and
 * back. Each test encodes an array, drains the longs into an array, decodes them and compares the
 * result with the input. When the factory reports that it filters duplicates, the expected list
 * drops runs of equal neighbours first. Subclasses supply the data, the factory and the equality
 * used for that filtering.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.collect.Iterators2;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.primitives.LongIterator;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;
import org.openrdf.util.iterators.Iterators;

public abstract class ElementToLongIteratorsTest<E> {
	
	@Test
	public void roundtrip() {
		
		E[] elements = elements();
		
		// Integer.MAX_VALUE is passed as the alignment in both directions, in effect a single
		// block; the encoder and decoder must get the same value.
		LongIterator longIter = getFactory().getElementToLongIterator(Iterators2.forArray(elements), Integer.MAX_VALUE);
		
		long[] longs = longIteratorToLongs(longIter);
		
		Iterator<E> recovered = getFactory().getLongToElementIterator(LongIterators.forArray(longs), Integer.MAX_VALUE);
		
		List<E> elementList = Iterators.asList(recovered);
		
		Assert.assertEquals(Arrays.asList(elements), elementList);
	}

	@Test
	public void roundtripWithDuplicates() {
		
		ElementToLongIteratorFactory<E> factory = getFactory();
		
		E[] elements = elementsWithDuplicates();
		
		LongIterator longIter = factory.getElementToLongIterator(Iterators2.forArray(elements), Integer.MAX_VALUE);
		
		long[] longs = longIteratorToLongs(longIter);
		
		Iterator<E> recovered = factory.getLongToElementIterator(LongIterators.forArray(longs), Integer.MAX_VALUE);
		
		List<E> elementList = Iterators.asList(recovered);
		
		Assert.assertEquals(factory.filtersDuplicates()?removeDuplicates(elements):Arrays.asList(elements), elementList);
	}

	@Test
	public void randomRoundtripWithAlignment() {
		
		// The time-based seed appears in every failure message, so a failing run can be repeated.
		long seed = System.currentTimeMillis();
		Random rnd = new Random(seed);
		
		ElementToLongIteratorFactory<E> factory = getFactory();
		
		E[] elements = randomElements(rnd, 100);
		
		int aAlign = 5;
		// Tries every alignment from 5 to 99 on the same 100 elements.
		for (aAlign=5;aAlign<100;aAlign++) {
			try {
				LongIterator longIter = factory.getElementToLongIterator(Iterators2.forArray(elements), aAlign);

				long[] longs = longIteratorToLongs(longIter);

				Iterator<E> recovered = factory.getLongToElementIterator(LongIterators.forArray(longs), aAlign);

				List<E> quadList = Iterators.asList(recovered);

				Assert.assertEquals(seed + ": Failure for the alignment of " + aAlign, factory.filtersDuplicates()?removeDuplicates(elements):Arrays.asList(elements), quadList);
			} catch (Exception e) {
				System.err.println("Seed " + seed + ", align = " + aAlign);
				throw new RuntimeException(e);
			}
			
		}
	}

	/**
	 * Drains the iterator completely, then unboxes the values, so the decoder gets a fixed array.
	 */
	private long[] longIteratorToLongs(LongIterator longIter) {

		List<Long> list = Lists.newArrayList();
		
		while (longIter.hasNext()) {
			list.add(longIter.next());
		}
		
		long[] longs = new long[list.size()];
		for (int i = 0; i < list.size(); i++) {
			longs[i] = list.get(i); 
		}
		
		return longs;
	}

	/**
	 * Keeps the first element of each run of consecutive equal elements. For example, [a,a,b,a]
	 * becomes [a,b,a].
	 */
	private List<E> removeDuplicates(E[] elements) {
		List<E> result = Lists.newArrayList();
		E previous = null;
		for (E element : elements) {
			if(previous == null) {
				previous = element;
				result.add(element);
			} else {
				if(!elementsEqual(previous, element)) {
					result.add(element);
					previous = element;
				}
			}
		}
		return result;
	}
	
	protected abstract E[] elements();
	
	protected abstract E[] elementsWithDuplicates();
	
	protected abstract ElementToLongIteratorFactory<E> getFactory();
	
	protected abstract boolean elementsEqual(E el1, E el2);
	
	protected abstract E[] randomElements(Random rnd, int size);
}
