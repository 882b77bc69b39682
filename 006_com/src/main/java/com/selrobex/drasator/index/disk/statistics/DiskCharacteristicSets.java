/*
 * Keeps characteristic-set statistics on disk as a persistent trie of sets plus B+ trees of
 * per-set object counts, (set ID, subject) pairs and set-object entries. While statistics are
 * built, new sets and their subjects and objects go into tree builders. finish() then closes the
 * trie, builds the object-count tree and writes the trie structure. The subject and object trees
 * are built lazily on the first iterator request, and adding to them fails after that. A loaded
 * instance instead gets built trees through setTrees and reads its trie shape with start(), after
 * which new sets are refused.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.selrobex.common.base.Pair;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.timer.GlobalTimer;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.trie.Trie;
import com.selrobex.common.trie.TrieStructurePersister;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilder;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSet;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSetCompressor;
import com.selrobex.drasator.index.statistics.AbstractCharacteristicSets;

import java.io.IOException;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskCharacteristicSets extends AbstractCharacteristicSets {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiskCharacteristicSets.class);

    /**
     * Wraps the main-tree builder while building, or the already built main tree after loading;
     * each setter call replaces it.
     */
    private PersistentCharSetTrie mCharSetsTrie;
    
    /**
     * Shared by every set created here, so all sets record their object counts into one tree; it
     * is set to null once finish has built that tree.
     */
    private BPlusTreeBuilder<ObjectCount> mObjCountTreeBuilder;
    
    private BPlusTree<ObjectCount> mObjCountTree;
    
    /**
     * Collects (set ID, subject) pairs in any order; the comparator given when it was created
     * orders the built tree by set ID first.
     */
    private BPlusTreeBuilder<Pair<Integer, Long>> mCharSetSubjectsBuilder;
    
    private BPlusTree<Pair<Integer, Long>> mCharSetSubjectsTree;
    
    private BPlusTreeBuilder<CharSetObjectEntry> mCharSetObjectsBuilder;
    
    private BPlusTree<CharSetObjectEntry> mCharSetObjectsTree;

    DiskCharacteristicSets(BPlusTreeBuilder<AbstractCharacteristicSet> theMainBuilder,
                           BPlusTreeBuilder<ObjectCount> theObjCountBuilder,
                           BPlusTreeBuilder<Pair<Integer, Long>> theSetSubjectBuilder,
                           BPlusTreeBuilder<CharSetObjectEntry> theSetObjectBuilder) {
        setTreeBuilders(theMainBuilder,
                        theObjCountBuilder,
                        theSetSubjectBuilder,
                        theSetObjectBuilder);
    }

    /**
     * Leaves every field null, so setTreeBuilders or setTrees must run before getTrie, finish or
     * any add call.
     */
    DiskCharacteristicSets() {
    }
    
    void setTreeBuilders(BPlusTreeBuilder<AbstractCharacteristicSet> theMainBuilder,
                         BPlusTreeBuilder<ObjectCount> theObjCountBuilder,
                         BPlusTreeBuilder<Pair<Integer, Long>> theSetSubjectBuilder,
                         BPlusTreeBuilder<CharSetObjectEntry> theSetObjectBuilder) {
        mCharSetsTrie = new PersistentCharSetTrie(theMainBuilder);
        mObjCountTreeBuilder = theObjCountBuilder;
        mCharSetSubjectsBuilder = theSetSubjectBuilder;
        mCharSetObjectsBuilder = theSetObjectBuilder;
    }
    
    /**
     * Loading path: only the trie and the object-count tree are supplied and the builders stay
     * null, so createNewCharacteristicSet refuses new sets.
     */
    void setTrees(BPlusTree<AbstractCharacteristicSet> theCharSetTree, BPlusTree<ObjectCount> theObjCountTree) {
        mCharSetsTrie = new PersistentCharSetTrie(theCharSetTree);
        mObjCountTree = theObjCountTree;
    }
    
    @Override
    protected Trie<AbstractCharacteristicSet> getTrie() {
        return mCharSetsTrie;
    }

    protected void persistStructure(ByteWriter theWriter) throws IOException {
        new TrieStructurePersister<AbstractCharacteristicSet>().persist(theWriter, mCharSetsTrie);
    }
    
    /**
     * Needs setTrees first so that the trie exists to be filled from the reader; returns this so
     * that a loader can chain the call.
     */
    protected DiskCharacteristicSets start(ByteReader theTrieReader) throws IOException {
        new TrieStructurePersister<AbstractCharacteristicSet>().read(theTrieReader, mCharSetsTrie);
        return this;
    }
    
    /**
     * The trie is closed before the object-count tree is built. The null check keeps a tree
     * supplied by setTrees and makes sure the builder is built at most once.
     */
    protected void finish(ByteWriter theWriter) throws IOException {
        mCharSetsTrie.finish();

        if (mObjCountTree == null) {
            mObjCountTree = mObjCountTreeBuilder.build();
            mObjCountTreeBuilder = null;
        }

        persistStructure(theWriter);
    }

    @Override
    protected AbstractCharacteristicSet createNewCharacteristicSet(long theDistinct, LongIntOpenHashMap thePropCounts) {
        // A non-null tree means the object-count builder has already been consumed, so a new set
        // would have nowhere to record its counts.
        if (mObjCountTree != null) {
            throw new RuntimeException("New statistics cannot currenly be added to already stored");
        }
        return new DiskCharacteristicSet(thePropCounts, theDistinct, mObjCountTreeBuilder);
    }

    @Override
    protected void addSubjectToCharacteristicSet(AbstractCharacteristicSet theSet, long theSubject) {
        try {
            // The IOException only routes into the catch below, which logs it and rethrows it
            // unchecked.
            if (mCharSetSubjectsTree != null) {
                throw new IOException("New statistics cannot currenly be added to already stored");
            }

            // Keying by set ID first groups all subjects of a set together, which is what the
            // range scan in subjectIterator relies on.
            mCharSetSubjectsBuilder.add(Pair.create(theSet.getID(), theSubject));
        } catch (IOException e) {
            LOGGER.error("", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected synchronized LongIterator subjectIterator(AbstractCharacteristicSet theSet) {
        try {
            if (mCharSetSubjectsTree == null) {
                Timer t = new Timer("char_set_subj.persist");
                t.start();
                mCharSetSubjectsTree = mCharSetSubjectsBuilder.build();
                t.stop();
                LOGGER.debug("{} finished in {}", t.getName(), t.format());
            }
        } catch (IOException e) {
            LOGGER.error("", e);
            throw new RuntimeException("Couldn't persist statistics");
        }

        // The bounds differ only in set ID, so for set 7 the scan runs from (7, 0) towards (8, 0)
        // and covers the pairs of set 7.
        final Iterator<Pair<Integer, Long>> aIter = mCharSetSubjectsTree.iterator(Pair.create(theSet.getID(), 0L),
                                                                                  Pair.create(theSet.getID() + 1, 0L));

        return new LongIterator() {
            @Override
            public boolean hasNext() {
                return aIter.hasNext();
            }

            @Override
            public long next() {
                // Only the subject half of each pair is returned.
                return aIter.next().second;
            }
        };
    }

    @Override
    protected void addObjectToCharacteristicSet(AbstractCharacteristicSet theSet, long theObject, long theObjectEntryID) {
        try {
            if (mCharSetObjectsTree != null) {
                throw new IOException("New statistics cannot currenly be added to already stored");
            }

            mCharSetObjectsBuilder.add(new CharSetObjectEntry(theSet.getID(), theObject, theObjectEntryID));
        } catch (IOException e) {
            LOGGER.error("", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected synchronized LongIterator objectIterator(AbstractCharacteristicSet theSet) {
        try {
            // The same lazy, one-time build as for subjects, timed through the global timer
            // instead of a local one.
            if (mCharSetObjectsTree == null) {
                GlobalTimer.start("char_set_objects.persist");
                mCharSetObjectsTree = mCharSetObjectsBuilder.build();
                GlobalTimer.stop("char_set_objects.persist");
            }
        } catch (IOException e) {
            LOGGER.error("", e);
            throw new RuntimeException("Couldn't persist statistics");
        }

        // Entries with object and entry ID 0 mark the range ends, so set 7 scans from (7, 0, 0)
        // towards (8, 0, 0).
        final Iterator<CharSetObjectEntry> aIter = mCharSetObjectsTree.iterator(new CharSetObjectEntry(theSet.getID(), 0, 0),
                                                                                new CharSetObjectEntry(theSet.getID() + 1, 0, 0));

        return new LongIterator() {
            @Override
            public boolean hasNext() {
                return aIter.hasNext();
            }

            @Override
            public long next() {
                // Only the object ID is returned; the entry ID stored with it is dropped.
                return aIter.next().objectID;
            }
        };
    }

    /**
     * Non-static so that decoded sets can reach the outer mObjCountTree. A set decoded before
     * setTrees or finish gets a null tree.
     */
    class DiskCharacteristicSetCompressor extends AbstractCharacteristicSetCompressor {

        @Override
        protected AbstractCharacteristicSet decompressFrom(ByteReader reader) throws IOException {
            // Reads the varint distinct count and then the property-count map, so the bytes from
            // compressTo must follow that layout.
            long aDistinctCount = reader.readVLong();
            LongIntOpenHashMap aPropMap = readLongIntMap(reader);

            return new DiskCharacteristicSet(aPropMap, aDistinctCount, mObjCountTree);
        }

        @Override
        protected void compressTo(ByteWriter writer, AbstractCharacteristicSet theCurrent) throws IOException {
            super.compressTo(writer, theCurrent);
            //nothing else
        }
    }
}
