/*
 * Stores characteristic sets on disk: a trie over a main B+ tree holds the sets, and three side
 * trees hold object counts, (set ID, subject) pairs and (set ID, object, entry) records. While
 * building, sets and entries go into sorted insert updaters. subjectIterator and objectIterator
 * finish their updater on first use and then scan one set's key range. finish completes the trie
 * and the object-count tree and writes the trie structure. A reopened instance gets its trees
 * through setTrees and its trie structure through start, and cannot accept new sets.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.carrotsearch.hppc.LongIntHashMap;
import com.selrobex.common.base.Pair;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.trie.Trie;
import com.selrobex.common.trie.TrieStructurePersister;
import com.selrobex.common.util.NaturalOrderComparator;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSet;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetCompressor;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSets;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskCharacteristicSets extends AbstractCharacteristicSets {

	private static final Logger LOGGER = LoggerFactory.getLogger(DiskCharacteristicSets.class);

	private PersistentCharSetTrie mCharSetsTrie;

	private IndexUpdater<ObjectCount> mObjCountTreeBuilder;
	private BPlusTree<ObjectCount> mObjCountTree;

	private IndexUpdater<Pair<Integer,Long>> mCharSetSubjectsBuilder;
	private BPlusTree<Pair<Integer,Long>> mCharSetSubjectsTree;

	private IndexUpdater<CharSetObjectEntry> mCharSetObjectsBuilder;
	private BPlusTree<CharSetObjectEntry> mCharSetObjectsTree;

	DiskCharacteristicSets(BPlusTree<AbstractCharacteristicSet> theMainTree,
			               BPlusTree<ObjectCount> theObjCountTree,
			               BPlusTree<Pair<Integer, Long>> theSetSubjectTree,
			               BPlusTree<CharSetObjectEntry> theSetObjectTree) {
		setTreeBuilders(theMainTree, theObjCountTree, theSetSubjectTree, theSetObjectTree);
	}

	DiskCharacteristicSets() {

	}

	/**
	 * Each side tree gets an insert updater with the SORT option on, or null if the tree is null;
	 * a null updater makes the matching add call throw.
	 */
	void setTreeBuilders(BPlusTree<AbstractCharacteristicSet> theMainTree,
						 BPlusTree<ObjectCount> theObjCountTree,
						 BPlusTree<Pair<Integer, Long>> theSetSubjectTree,
						 BPlusTree<CharSetObjectEntry> theSetObjectTree) {
		mCharSetsTrie = new PersistentCharSetTrie(theMainTree);

		mObjCountTree = theObjCountTree;
		mObjCountTreeBuilder = updater(mObjCountTree, NaturalOrderComparator.<ObjectCount>create());

		mCharSetSubjectsTree = theSetSubjectTree;
		mCharSetSubjectsBuilder = updater(mCharSetSubjectsTree, new IntLongPairComparator());

		mCharSetObjectsTree = theSetObjectTree;
		mCharSetObjectsBuilder = updater(mCharSetObjectsTree, NaturalOrderComparator.<CharSetObjectEntry>create());

	}

	private <T> IndexUpdater<T> updater(BPlusTree<T> theTree, Comparator<T> theComparator) {
		return theTree == null ? null : theTree.update(IndexUpdateOptions.insert().set(IndexUpdateOptions.SORT, true));
	}

	/**
	 * Used for reopening: only the trie and the object-count tree are set. On an instance from the
	 * no-arg constructor every updater stays null, so create and add calls throw.
	 */
	void setTrees(BPlusTree<AbstractCharacteristicSet> theCharSetTree, BPlusTree<ObjectCount> theObjCountTree) {
		mCharSetsTrie = new PersistentCharSetTrie(theCharSetTree);
		mObjCountTree = theObjCountTree;
	}

	protected Trie<AbstractCharacteristicSet> getTrie() {
		return mCharSetsTrie;
	}

	protected void persistStructure(ByteWriter theWriter) throws IOException {
		new TrieStructurePersister().persist(theWriter, mCharSetsTrie);
	}
	
	protected DiskCharacteristicSets start(ByteReader theTrieReader) throws IOException {
		new TrieStructurePersister().read(theTrieReader, mCharSetsTrie);
		return this;		
	}

	/**
	 * The trie is finished first, then the object-count builder is finished and its tree
	 * persisted, and the trie structure is written last. Clearing the builder makes later
	 * createNewCharacteristicSet calls throw and stops a second finish from finishing it again.
	 */
	protected void finish(ByteWriter theWriter) throws IOException {
		try {
			mCharSetsTrie.finish();
			if (mObjCountTreeBuilder != null) {
				mObjCountTreeBuilder.finish();
				mObjCountTree.persist();
				mObjCountTreeBuilder = null;
			}
			persistStructure(theWriter);
		} catch (IndexException e) {
			throw new IOException(e);
		}
	}

	@Override
	protected AbstractCharacteristicSet createNewCharacteristicSet(long theDistinct, LongIntHashMap thePropCounts) {
		if (mObjCountTreeBuilder == null) {
			throw new RuntimeException("New statistics cannot currenly be added to already stored");
		}
		// The set keeps this builder, so it can only stream counts. Reads go through sets
		// decompressed later.
		return new DiskCharacteristicSet(thePropCounts, theDistinct, mObjCountTree, mObjCountTreeBuilder);
	}

	@Override
	protected void addSubjectToCharacteristicSet(AbstractCharacteristicSet theSet, long theSubject) {
		if (mCharSetSubjectsBuilder == null) {
			throw new IllegalStateException("New statistics cannot currenly be added to already stored");
		}
		try {
			// The set ID leads the key, which subjectIterator uses to select this set's range.
			mCharSetSubjectsBuilder.value(Pair.create(theSet.getID(), theSubject));
		} catch (IndexException e) {
			LOGGER.error("", e);
			throw new RuntimeException(e);
		}		
	}

	@Override
	protected synchronized LongIterator subjectIterator(AbstractCharacteristicSet theSet) {
		try {
			// The first call finishes and drops the subject builder, so later
			// addSubjectToCharacteristicSet calls throw IllegalStateException. Synchronization
			// stops two first calls from both finishing it.
			if (mCharSetSubjectsBuilder != null) {
				Timer t = new Timer("char_set_subj.persist");
				t.start();
				mCharSetSubjectsBuilder.finish();
				mCharSetSubjectsBuilder = null;
				t.stop();
				LOGGER.debug("{} finished in {}", t.getName(), t.format());
			}
		} catch (IndexException e) {
			LOGGER.error("", e);
			throw new RuntimeException("Couldn't persist statistics");
		}		
		// Scans from (ID, 0) up to (ID + 1, 0), for example (7, 0) to (8, 0) for set 7, and
		// returns only the subject half of each pair.
		final Iterator<Pair<Integer, Long>> aIter = mCharSetSubjectsTree.iterator(Pair.create(theSet.getID(), 0L), Pair.create(theSet.getID() + 1, 0L));
		return new LongIterator() {
				@Override
				public boolean hasNext() {
					return aIter.hasNext();
				}

				@Override
				public long next() {
					return aIter.next().second;
				}				
		};
	}

	@Override
	protected void addObjectToCharacteristicSet(AbstractCharacteristicSet theSet, long theObject, long theObjectEntryID) {
		if (mCharSetObjectsBuilder == null) {
			throw new IllegalStateException("New statistics cannot currenly be added to already stored");
		}
		try {
			mCharSetObjectsBuilder.value(new CharSetObjectEntry(theSet.getID(), theObject, theObjectEntryID));
		} catch (IndexException e) {
			LOGGER.error("", e);
			throw new RuntimeException(e);
		}		
		
	}

	@Override
	protected synchronized LongIterator objectIterator(AbstractCharacteristicSet theSet) {
		try {
			// The same one-time finish as in subjectIterator, for the object builder.
			if (mCharSetObjectsBuilder != null) {
				mCharSetObjectsBuilder.finish();
				mCharSetObjectsBuilder = null;
			}
		} catch (IndexException e) {
			LOGGER.error("", e);
			throw new RuntimeException("Couldn't persist statistics");
		}		
		// Scans from (ID, 0, 0) up to (ID + 1, 0, 0) and returns only the object ID, not the entry
		// ID stored with it.
		final Iterator<CharSetObjectEntry> aIter = mCharSetObjectsTree.iterator(new CharSetObjectEntry(theSet.getID(), 0, 0), new CharSetObjectEntry(theSet.getID() + 1, 0, 0));
		return new LongIterator() {
				@Override
				public boolean hasNext() {
					return aIter.hasNext();
				}

				@Override
				public long next() {
					return aIter.next().objectID;
				}				
		};
	}

	/**
	 * Reads a set back as a variable-length distinct count followed by the property map; writing
	 * is left to the base class.
	 */
	class DiskCharacteristicSetCompressor extends AbstractCharacteristicSetCompressor {

		@Override
		protected AbstractCharacteristicSet decompressFrom(final ByteReader reader) throws IOException {
			long aDistinctCount = reader.readVLong();
			LongIntHashMap aPropMap = readLongIntMap(reader);
			// No updater is passed, so the set can read and increment counts in the object-count
			// tree this instance holds at this moment.
			return new DiskCharacteristicSet(aPropMap, aDistinctCount, mObjCountTree);
		}		

		@Override
		protected void compressTo(ByteWriter writer, AbstractCharacteristicSet theCurrent) throws IOException {
			super.compressTo(writer, theCurrent);
		}
	}
}
