/*
 * Keeps a two-way mapping between Values and long IDs in memory: a BigArrayList indexed by ID and
 * an HPPC hash map from value to ID. IDs start at 1. Slot 0 of the list holds null, and the hash
 * map's default of 0 for a missing key means "absent". When a file is given, the constructor loads
 * values from it in ID order, and persist appends values not yet written. It writes into a copy of
 * the file and moves that copy over the original. The Builder uses the private map method to place
 * values at IDs chosen by the caller.
 */
package com.selrobex.drasator.index.memory;

import com.carrotsearch.hppc.ObjectLongHashMap;
import com.carrotsearch.hppc.ObjectLongMap;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.BigArrayList;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.drasator.dht.dictionary.DictionaryListener;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.dictionary.DirectMappingDictionaryBuilder;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.google.common.base.Preconditions;
import com.google.common.collect.UnmodifiableIterator;
import com.google.common.io.Closeables;
import com.drasator.stark.Value;

import java.io.IOException;
import java.util.Iterator;

/**
 * An in-memory dictionary that uses an array list to reverse map.
 *
 */
public final class MemoryMappingDictionary implements MappingDictionary {

    /**
     * Fills the dictionary with explicit IDs through map, so each ID must lie between 1 and the
     * next unassigned ID.
     */
    public static final class Builder extends DirectMappingDictionaryBuilder<MemoryMappingDictionary> {

        public Builder(final IOFile theFile) {
            super(new MemoryMappingDictionary(theFile));
        }

        @Override
        public void add(final Value theValue, final long theID) throws IllegalArgumentException {
            mDict.map(theValue, theID);
        }

        @Override
        public ValueIO getValueIO() {
            // Delegates to the dictionary, whose getValueIO always throws
            // UnsupportedOperationException.
            return mDict.getValueIO();
        }

        @Override
        public long getID(final Value value) {
            return mDict.getID(value);
        }

        @Override
        public void persist() throws IOException {
            mDict.persist();
        }
    }

    /**
     * Used both to load and to persist values, so it fixes the on-disk encoding of each value.
     */
    private final ValueSerializer mValueSerializer = new CompactValueSerializer();

    /**
     * List index equals ID, and slot 0 is a placeholder.
     */
    private final BigArrayList<Value> mLongToValue;
    private final ObjectLongMap<Value> mValueToLong;

    private final IOFile mFile;

    /**
     * Next ID to hand out, kept equal to the list size; after three adds the IDs are 1 to 3, this
     * is 4 and the list holds 4 slots.
     */
    private long currentIndex = 1;
    /**
     * First ID not yet written to the file.
     */
    private long nextPersistIndex = currentIndex;
    /**
     * Byte offset where the next value is appended; it starts after the 8-byte count header at
     * offset 0.
     */
    private long nextWritePosition = 8;

    public MemoryMappingDictionary() {
        this(null);
    }

    public MemoryMappingDictionary(final IOFile theFile) {
        mLongToValue = new BigArrayList<Value>();
        mValueToLong = new ObjectLongHashMap<Value>();

        // Placeholder that makes list positions line up with IDs starting at 1.
        mLongToValue.add(null);

        mFile = theFile;
        initFromFile();
    }

    private void initFromFile() {
        try {
            // A missing or zero-length file leaves the dictionary empty.
            if (mFile == null || mFile.length() == 0) {
                return;
            }

            mFile.setPosition(0);

            final long size = mFile.readLong();

            for (long i = 0; i < size; i++) {
                Value value = mValueSerializer.read(mFile);
                // Re-adding in file order gives IDs 1, 2, 3 and so on, the same order in which
                // persist writes them.
                add(value);
            }

            // Everything just loaded counts as persisted, and appending resumes after the last
            // value read.
            nextPersistIndex = mLongToValue.size();
            nextWritePosition = Math.max(mFile.getPosition(), 8);

            assert size == size();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean hasIndex(final Value value) {
        // Depends on the map returning 0 for a missing key, which is never a real ID.
        return mValueToLong.get(value) != 0L;
    }

    public boolean hasValue(final long theIndex) {
        // Checks bounds before reading, and the null check covers the placeholder at ID 0.
        return theIndex < mLongToValue.size() && mLongToValue.get(theIndex) != null;
    }

    @Override
    public long add(final Value theValue) {
        Preconditions.checkNotNull(theValue);

        long index = 0L;
        // Lookup and insert happen under one lock, so concurrent adds of the same value get the
        // same ID.
        synchronized (this) {
            index = mValueToLong.get(theValue);

            if (index == 0L) {
                index = currentIndex++;
                mValueToLong.put(theValue, index);

                mLongToValue.add(theValue);
            }
        }
        return index;
    }

    private void map(final Value theValue, final long index) throws IllegalArgumentException {
        Preconditions.checkNotNull(theValue);
        // An ID equal to the next ID appends a new entry; a lower ID replaces the value stored
        // there. For example, with IDs 1 to 3 used, map(v, 4) appends and map(v, 2) overwrites ID
        // 2.
        Preconditions.checkArgument(index > 0 && index <= currentIndex);

        synchronized (this) {

            if (index == currentIndex) {
                currentIndex++;
                mLongToValue.add(theValue);
            }
            else {
                final Value aOld = mLongToValue.set(index, theValue);
                if (aOld != null) {
                    // Drops the reverse entry of the replaced value so it no longer resolves to
                    // this ID.
                    mValueToLong.remove(aOld);
                }
            }

            mValueToLong.put(theValue, index);

        }
    }


    @Override
    public long getID(final Value value) {
        Preconditions.checkNotNull(value);

        long index = 0L;
        synchronized (this) {
            index = mValueToLong.get(value);

            // -3 signals that the value is not in the dictionary
            index = index == 0L ? -3L : index;
        }

        return index;
    }
    @Override
    public Value getValue(final long index) {
        synchronized (this) {
            // Out-of-range IDs return null rather than throwing, and ID 0 returns the placeholder
            // null.
            if (index < 0 || index >= mLongToValue.size()) {
                return null;
            }

            return mLongToValue.get(index);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Value getValue(final long theIndex, final boolean theUseCache) {
        // There is no cache, so the flag is ignored.
        return getValue(theIndex);
    }

    @Override
    public long size() {
        // Counts distinct values in the hash map, which is one less than the list length.
        return mValueToLong.size();
    }

    @Override
    public CloseableIterator<Value> iterator() {
        Iterator<Value> result = mLongToValue.iterator();
        // Skips the null placeholder, so iteration yields values in ID order starting at 1.
        result.next();
        return CloseableIterator.toCloseable(result);
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> entries() {
        return CloseableIterator.<ObjectLongCursor<Value>>toCloseable(
                new UnmodifiableIterator<ObjectLongCursor<Value>>() {
                    private final ObjectLongCursor<Value> cursor = new ObjectLongCursor<Value>();
                    // The size is captured once, so entries added after this call are not visited.
                    private final long size = size();

                    {
                        this.cursor.value = 0;
                        this.cursor.index = -1;
                    }

                    @Override
                    public boolean hasNext() {
                        // cursor.value holds the current ID and is incremented before each read,
                        // so the entries returned have IDs 1 up to the captured size.
                        return this.cursor.value < size;
                    }

                    @Override
                    public ObjectLongCursor<Value> next() {
                        cursor.value++;
                        cursor.key = mLongToValue.get(cursor.value);
                        cursor.index++;
                        return cursor;
                    }
                });
    }

    /**
     * Listeners are not stored and no notifications are sent.
     */
    @Override
    public void registerDictionaryListener(DictionaryListener theListener) {

    }

    @Override
    public void unregisterDictionaryListener(DictionaryListener theListener) {

    }

    @Override
    public DictionaryListener getListener() {
        throw new UnsupportedOperationException("");
    }

    @Override
    public ValueIO getValueIO() {
        throw new UnsupportedOperationException("");
    }

    @Override
    public void repair() throws IOException {
        // no-op
    }

    @Override
    public boolean isRepaired() {
        // repair does nothing, so this always reports false.
        return false;
    }

    @Override
    public void persist() throws IOException {
        // Returns early when there is no file or every ID has already been written; for example,
        // with size 3 and the next ID to persist at 4.
        if (mFile == null || nextPersistIndex > size()) {
            return;
        }

        IOFile aTmpFile = null;
        try {
            Directory aDir = mFile.getDirectory();
            String aTmpFileName = "." + mFile.getName();

            if (aDir.fileExists(mFile.getName())) {
                // Copying the current file keeps its earlier values, so the temp file can be
                // appended to at nextWritePosition.
                aDir.copyFile(mFile.getName(), aTmpFileName);
            }

            aTmpFile = aDir.getFile(aTmpFileName, IOFile.Mode.READ_WRITE);

            // Writing goes into the temp file, so the original stays intact until the move below.
            persist(aTmpFile);

            aTmpFile.close();

            if (this.mFile.getDirectory().fileExists(this.mFile.getName())) {
                this.mFile.close();
                // The original is closed and deleted so the temp file can be moved into its name.
                this.mFile.getDirectory().deleteFile(this.mFile.getName());
            }

            aDir.moveFilePersistently(aTmpFileName, this.mFile.getName());
        }
        finally {
            // Closes the temp file quietly, with IOException suppressed, on both normal and
            // failing paths.
            Closeables.close(aTmpFile, true);
        }
    }

    private void persist(final IOFile mFile) throws IOException {
        final long count = size();

        mFile.setPosition(0);
        // The header count is rewritten on every persist to cover the appended values.
        mFile.writeLong(count);

        mFile.setPosition(nextWritePosition);
        // Writes each ID from the first unwritten one up to the count; for example, with count 5
        // and next ID 3, it writes IDs 3, 4 and 5.
        while(nextPersistIndex <= count) {
            Value value = mLongToValue.get(nextPersistIndex++);
            mValueSerializer.write(value, mFile);
        }

        // Records the end of the data for the next append.
        nextWritePosition = mFile.getPosition();

        mFile.persist();
    }

    @Override
    public void close() throws IOException {
        try {
            // Pending values are persisted first, and the file is closed even if persisting
            // throws.
            persist();
        }
        finally {
            if (mFile != null) {
                mFile.close();
            }
        }
    }

    @Override
    public void dispose() {
        if (mFile != null) {
            // Closes the file without persisting pending values, unlike close.
            AutoCloser.close(mFile);
        }
    }

}
