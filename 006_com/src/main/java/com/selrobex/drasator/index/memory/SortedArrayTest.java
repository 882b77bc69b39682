/*
 * Checks insert, delete, contains and size on a SortedArray, one element at a time, plus bulk
 * insert of repeated values and bulk delete of several elements at once. Each test starts from a
 * fresh empty array built in before(), so no state carries over between tests. Insert and delete
 * return a boolean saying whether the array changed. The tests check that a duplicate insert or a
 * delete of an absent value returns false, and the size test also checks that such calls leave the
 * count unchanged.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.util.NaturalOrderComparator;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexTestUtils;
import com.selrobex.drasator.index.IndexedCollection;
import com.selrobex.drasator.index.SortedArray;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * <p>Tests for the {@link SortedArray}.</p>
 *
 */
public class SortedArrayTest {

	final int SIZE = 1_000_000;

	final int CHANGE_SIZE = 10_000;

	final Comparator<Integer> COMP = NaturalOrderComparator.create();

	SortedArray<Integer> array;

	@Before
	public void before() throws IOException {
		// Rebuilt before every test from an empty set, so each test starts with zero elements
		// whatever earlier tests inserted.
		array = SortedArray.build(ImmutableSet.<Integer>of(), IndexTestUtils.COMPARATOR);
	}

	@Test
	public void insert() throws IOException, IndexException {
		Assert.assertTrue(array.insert(3));
		Assert.assertTrue(array.insert(1));
		Assert.assertTrue(array.insert(2));

		// 1 is already present, so this second insert is rejected.
		Assert.assertFalse(array.insert(1));
	}

	@Test
	public void delete() throws IOException, IndexException {
		Assert.assertTrue(array.insert(3));
		Assert.assertTrue(array.insert(1));
		Assert.assertTrue(array.insert(2));

		// 4 was never inserted, so nothing is removed.
		Assert.assertFalse(array.delete(4));

		Assert.assertTrue(array.delete(1));

		Assert.assertTrue(array.delete(2));

		Assert.assertTrue(array.delete(3));

		// 3 was removed just above, so deleting it a second time fails.
		Assert.assertFalse(array.delete(3));
	}

	@Test
	public void contains() throws IOException, IndexException {
		Assert.assertTrue(array.insert(3));
		Assert.assertTrue(array.insert(1));
		Assert.assertTrue(array.insert(2));

		Assert.assertTrue(array.contains(3));
		Assert.assertTrue(array.contains(2));
		Assert.assertTrue(array.contains(1));
		Assert.assertFalse(array.contains(0));

		Assert.assertTrue(array.delete(3));

		Assert.assertFalse(array.contains(3));
	}

	@Test
	public void size() throws IOException, IndexException {
		Assert.assertTrue(array.insert(3));
		Assert.assertEquals(1, array.size());
		Assert.assertTrue(array.insert(1));
		Assert.assertEquals(2, array.size());
		Assert.assertTrue(array.insert(2));
		Assert.assertEquals(3, array.size());

		Assert.assertFalse(array.insert(1));
		Assert.assertEquals(3, array.size());

		Assert.assertTrue(array.delete(1));
		Assert.assertEquals(2, array.size());
		Assert.assertFalse(array.delete(1));
		Assert.assertEquals(2, array.size());

		Assert.assertTrue(array.delete(2));
		Assert.assertEquals(1, array.size());

		Assert.assertTrue(array.delete(3));
		Assert.assertEquals(0, array.size());
	}

	@Test
	public void multipleDuplicates() throws Exception {
		final int size = 1000;
		Integer[] triples = new Integer[size];
		for (int i = 0; i < size; i++) {
			triples[i] = i;
		}

		// Insert the same set of triples several times.
		for (int i = 0; i < 10; i++) {
			// From the second round on every value is already present, so the check is that
			// repeated bulk inserts keep each value findable.
			array.insert(triples);

			for (Integer e : triples) {
				Assert.assertTrue(array.contains(e));
			}
		}
	}

	/**
	 * Returns the values 0 to theLength - 1 in random order. Arrays.asList wraps aData itself, so
	 * shuffling the list reorders the array in place.
	 */
	private Integer[] randomArray(int theLength) {
		Integer[] aData = ArrayUtil.newArray(theLength);

		for (int i = 0; i < theLength; ++i) {
			aData[i] = i;
		}

		Collections.shuffle(Arrays.asList(aData));

		return aData;
	}
	
	@Test
	public void testRemove() throws IndexException {
        Integer[] aRems = new Integer[]{2, 3, 4, 19, 21, 88, 99};
        Integer[] aData = {3, 4, 2, 8, 6, 19, 56, 44, 21, 43};
        Arrays.sort(aData);

        IndexedCollection<Integer> aBigArray = SortedArray.build(aData, NaturalOrderComparator.create());
        // Of the seven values, 2, 3, 4, 19 and 21 are in the data while 88 and 99 are not, so
        // removing five of the ten leaves 5.
        aBigArray.delete(aRems);
        
        Assert.assertEquals(aBigArray.size(), 5);
    }
	
	@Test
	public void testRemoveAll() throws IndexException {
        Integer[] aData = {3, 4, 2, 8, 6, 19, 56, 44, 21, 43};
        Integer[] aRems = new Integer[]{3, 4, 2, 8, 6, 19, 56, 44, 21, 43};
        // The removal list is sorted with the same natural ordering as the data; every removal
        // list in these tests is passed in ascending order.
        Arrays.sort(aRems, COMP);
        Arrays.sort(aData);

        IndexedCollection<Integer> aBigArray = SortedArray.build(aData, NaturalOrderComparator.create());
        aBigArray.delete(aRems);
        
        Assert.assertEquals(aBigArray.size(), 0);
	}
	
	@Test
	public void testRemoveNone() throws IndexException {
        Integer[] aData = {3, 4, 2, 8, 6, 19, 56, 44, 21, 43};
        Integer[] aRems = new Integer[]{77, 99};
        Arrays.sort(aData);

        IndexedCollection<Integer> aBigArray = SortedArray.build(aData, NaturalOrderComparator.create());
        // Neither 77 nor 99 is in the data, so all 10 remain.
        aBigArray.delete(aRems);
        
        Assert.assertEquals(aBigArray.size(), 10);
	}
	
	@Test
	public void testRemoveFromStart() throws IndexException {
        Integer[] aData = {3, 4, 2, 8, 6, 19, 56, 44, 21, 43};
        Integer[] aRems = new Integer[]{2, 3, 4};
        Arrays.sort(aData);

        IndexedCollection<Integer> aBigArray = SortedArray.build(aData, NaturalOrderComparator.create());
        // The sorted data is 2, 3, 4, 6, 8, 19, 21, 43, 44, 56, so removing the first three leaves
        // 7.
        aBigArray.delete(aRems);
        
        Assert.assertEquals(aBigArray.size(), 7);
	}
	
	@Test
	public void testRemoveFromEnd() throws IndexException {
        Integer[] aData = {3, 4, 2, 8, 6, 19, 56, 44, 21, 43};
        Integer[] aRems = new Integer[]{43, 44, 56};
        Arrays.sort(aData);

        IndexedCollection<Integer> aBigArray = SortedArray.build(aData, NaturalOrderComparator.create());
        // Removes the three largest values, 43, 44 and 56, leaving 7.
        aBigArray.delete(aRems);
        
        Assert.assertEquals(aBigArray.size(), 7);
	}
}
