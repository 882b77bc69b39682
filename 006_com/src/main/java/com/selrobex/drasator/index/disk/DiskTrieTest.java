/*
 * Checks that a trie whose values load lazily through an LRU cache handler keeps exactly its
 * capacity of values in memory, with the most recently read keys among them. The test subclass
 * loads a value by hashing its key, saves nothing, and counts object nodes that hold a non-null
 * value.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.trie.Trie;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Assert;
import org.junit.Test;

public class DiskTrieTest {

	@Test
	public void testLRUCache() {
		int aCacheSize = 250;
		// A capacity of 250 is half of the 500 inserted keys, so reading every key must evict
		// values.
		TestDiskTrie aTrie = new TestDiskTrie(250);
		Random aRnd = new Random();
		List<long[]> aKeys = Lists.newArrayList();
		for(int i = 0; i < 500; i++) {
			long[] aKey = new long[10];
			for(int j = 0; j < aKey.length; j++) {
				aKey[j] = aRnd.nextInt(100);
			}
			aKeys.add(aKey);
			aTrie.put(aKey, null);
		}

		// Shuffling makes the read order differ from the insertion order; the list's last ten keys
		// are the ten read most recently.
		Collections.shuffle(aKeys);
		for(long[] aKey : aKeys) {
			aTrie.getAllMatchingValues(aKey);
		}

		Assert.assertEquals(250L, aTrie.getNumberOfCachedValues());

		for(int i =0; i < 10; i++) {
			long[] aKey = aKeys.get(aKeys.size()-i-1);
			Assert.assertTrue(aTrie.areValuesCached(aKey));
		}
	}

	private static class TestDiskTrie extends DiskTrie<Integer> {

		TestDiskTrie(int theCapacity) {
			setCacheHandler(new DiskTrie.LRUCacheHandler<Integer>(theCapacity));
		}

		public boolean areValuesCached(long[] aKey) {
			List<Trie.Node<Integer>> aNodes = getMatchingStartNodes(aKey);
			boolean aResult = true;
			for(Trie.Node<Integer> aStart : aNodes) {
				// A key counts as cached only if every node below every matching start node is
				// cached.
				aResult &= isCached(aStart);
			}
			return aResult;
		}

		private boolean isCached(Trie.Node<Integer> theStart) {
			boolean aResult = true;
			if(theStart.isObjectNode()) {
				aResult = theStart.getValue() != null;
			}
			for(Map.Entry<Long, Trie.Node<Integer>> aEntry : theStart.getChildren().entrySet()) {
				aResult &= isCached(aEntry.getValue());
			}
			return aResult;
		}

		public int getNumberOfCachedValues() {
			return countCached(getRoot());
		}

		protected int countCached(Trie.Node<Integer> theStart) {
			int aResult = 0;
			if(theStart.isObjectNode() && theStart.getValue() != null) {
				aResult++;
			}
			for(Map.Entry<Long, Trie.Node<Integer>> aEntry : theStart.getChildren().entrySet()) {
				aResult += countCached(aEntry.getValue());
			}
			return aResult;
		}
		
		@Override
		protected Integer getValueFromDisk(long[] theKey) throws IOException {
			// A value derived from the key is never null, so each loaded value is counted by
			// countCached.
			return Arrays.hashCode(theKey);
		}

		@Override
		protected void saveValueToDisk(long[] theKey, Integer value) throws IOException {
			
		}

		@Override
		protected void finish() throws IOException {
			
		}

		@Override
		public void dispose() {
			
		}
	}
}
