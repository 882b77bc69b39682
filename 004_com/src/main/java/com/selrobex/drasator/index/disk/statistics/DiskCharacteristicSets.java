package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.trie.Trie;
import com.selrobex.common.trie.TrieOps;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.impl.BPlusTreeBackedTrie;
import com.selrobex.drasator.index.statistics.CharacteristicSets;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSet;

import java.io.IOException;
import java.util.Collection;

/**
 * Characteristic sets are held in a trie whose values live in a disk B+ tree. The trie's own
 * structure is persisted separately through TrieOps.
 */
final class DiskCharacteristicSets implements CharacteristicSets<LeanCharacteristicSet> {

	private final BPlusTreeBackedTrie<LeanCharacteristicSet> mTrie;

	DiskCharacteristicSets(BPlusTree<LeanCharacteristicSet> theCharSetTree) {
		// The root holds an empty set with an empty key. A node that needs a placeholder gets an
		// empty set carrying that node's key, not the shared root value.
		mTrie = new BPlusTreeBackedTrie<LeanCharacteristicSet>(theCharSetTree,
				                                                     LeanCharacteristicSet.empty(new long[0])) {
			@Override
			protected LeanCharacteristicSet getEmptyValueForTheKey(long[] theKey) {
				return LeanCharacteristicSet.empty(theKey);
			}
		};
	}

	@Override
	public Trie<LeanCharacteristicSet> getTrie() {
		return mTrie;
	}

	void addAll(Collection<LeanCharacteristicSet> theSets) throws IOException {
		// The sets are copied into an array because BufferLists.fixed wraps an array.
		LeanCharacteristicSet[] aSets = theSets.toArray(new LeanCharacteristicSet[theSets.size()]);
		mTrie.addAll(BufferLists.fixed(aSets));
	}

	/**
	 * Persists this characteristic sets structure (trie) to disk
	 *
	 * @param theWriter, the writer
	 * @throws java.io.IOException
	 */
	private void persistStructure(ByteWriter theWriter) throws IOException {
		TrieOps.persist(theWriter, mTrie);
	}

	/**
	 * Reads this characteristic sets structure (trie) from disk
	 *
	 * @param theTrieReader, the reader
	 * @return this characteristic sets (for method chaining)
	 * @throws java.io.IOException
	 */
	protected DiskCharacteristicSets start(ByteReader theTrieReader) throws IOException {
		TrieOps.read(theTrieReader, mTrie);
		return this;
	}

	/**
	 * Commits the underlying structures and persists the metadata
	 *
	 * @param theWriter, the writer
	 * @throws java.io.IOException
	 */
	protected void finish(ByteWriter theWriter) throws IOException {
		// The tree is finished before its structure is persisted, so the stored trie covers every
		// added set. IndexException is wrapped to fit the IOException signature.
		try {
			mTrie.finish();
			persistStructure(theWriter);
		}
		catch (IndexException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void dispose() {
		mTrie.dispose();
	}
}
