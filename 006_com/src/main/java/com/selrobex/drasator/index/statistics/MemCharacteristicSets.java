/*
 * Stores characteristic sets in a Trie and records, per set ID, the subject and object IDs
 * assigned to each set in hash maps of lists. The base class calls the add methods while building
 * sets and the iterator methods to read those IDs back. Iterators return IDs in insertion order
 * and keep duplicates. The nested compressor serializes each set's distinct count, property map
 * and object-count map.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.common.trie.Trie;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A map-backed implemention of characteristic sets.
 * <p/>
 * NOTE: Subjects and objects are stored in a plain Map, subject to OOM exceptions but this shouldn't be any worse than keeping
 * the entire CSet data structure in memory in general.
 */
public class MemCharacteristicSets extends AbstractCharacteristicSets {

    /**
     * The trie can be swapped via setTrie.
     */
    private Trie<AbstractCharacteristicSet> mCharSetsTrie = new Trie<AbstractCharacteristicSet>();

    private Map<Integer, List<Long>> mCharSetSubjects = new HashMap<Integer, List<Long>>();

    private Map<Integer, List<Long>> mCharSetObjects = new HashMap<Integer, List<Long>>();

    /**
     * Only the trie is emptied; the subject and object lists keyed by set ID are left as they are.
     */
    public void clear() {
        mCharSetsTrie.clear();
    }

    @Override
    protected Trie<AbstractCharacteristicSet> getTrie() {
        return mCharSetsTrie;
    }

    protected void setTrie(final Trie<AbstractCharacteristicSet> theTrie) {
        mCharSetsTrie = theTrie;
    }

    @Override
    protected void addSubjectToCharacteristicSet(AbstractCharacteristicSet theSet, final long theSubject) {

        // Get-or-create: a set seen for the first time gets a new list, which the put below stores
        // under the set's ID.
        List<Long> aSubjects = mCharSetSubjects.get(theSet.getID());
        aSubjects = aSubjects == null ? Lists.<Long>newArrayList() : aSubjects;
        aSubjects.add(theSubject);

        mCharSetSubjects.put(theSet.getID(), aSubjects);
    }

    @Override
    protected void addObjectToCharacteristicSet(final AbstractCharacteristicSet theSet, final long theObject, final long theObjectEntryID) {

        List<Long> aObjects = mCharSetObjects.get(theSet.getID());
        aObjects = aObjects == null ? Lists.<Long>newArrayList() : aObjects;
        aObjects.add(theObject);

        mCharSetObjects.put(theSet.getID(), aObjects);
    }

    @Override
    protected LongIterator subjectIterator(final AbstractCharacteristicSet theSet) {

        // The list is looked up once. The iterator walks the live list, so appending to it
        // mid-iteration makes the ArrayList iterator throw ConcurrentModificationException.
        final List<Long> aSubjects = mCharSetSubjects.get(theSet.getID());

        return new LongIterator() {

            // A set with no recorded subjects yields an empty iterator instead of null.
            private Iterator<Long> mIter = aSubjects == null ? Collections.<Long>emptyList().iterator() : aSubjects.iterator();

            @Override
            public boolean hasNext() {
                return mIter.hasNext();
            }

            @Override
            public long next() {
                // Unboxes the stored Long.
                return mIter.next();
            }
        };
    }

    @Override
    protected LongIterator objectIterator(final AbstractCharacteristicSet theSet) {

        final List<Long> aObjects = mCharSetObjects.get(theSet.getID());

        return new LongIterator() {

            private Iterator<Long> mIter = aObjects == null ? Collections.<Long>emptyList().iterator() : aObjects.iterator();

            @Override
            public boolean hasNext() {
                return mIter.hasNext();
            }

            @Override
            public long next() {
                return mIter.next();
            }
        };
    }

    static class MemCharacteristicSetCompressor extends AbstractCharacteristicSetCompressor {

        @Override
        protected AbstractCharacteristicSet decompressFrom(ByteReader reader) throws IOException {
            // Reads the distinct count as a variable-length long, then the property map, then the
            // object-count map. What super.compressTo writes, followed by the object map below,
            // must match this sequence.
            long aDistinctCount = reader.readVLong();

            LongIntOpenHashMap aPropMap = readLongIntMap(reader);
            LongIntOpenHashMap aObjMap = readLongIntMap(reader);

            return new MemCharacteristicSet(aPropMap, aObjMap, aDistinctCount);
        }

        @Override
        protected void compressTo(ByteWriter writer, AbstractCharacteristicSet theCurrent) throws IOException {
            super.compressTo(writer, theCurrent);
            // The cast means only MemCharacteristicSet instances can be compressed; any other set
            // type throws ClassCastException.
            super.serializeLongIntMap(writer, ((MemCharacteristicSet) theCurrent).getObjectCounts());
        }

        @Override
        public int uncompressedSize() throws UnsupportedOperationException {
            // Always reports 0.
            return 0;
        }

    }

}
