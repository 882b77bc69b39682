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
 * <p>In memory implementation of {@link MappingDictionary}.</p>
 * <p>
 * This implementation is threadsafe.
 * </p>
 */
public final class MemoryMappingDictionary implements MappingDictionary {

    /**
     * <p>A {@link DirectMappingDictionaryBuilder} for {@link MemoryMappingDictionary}, which maps each added value
     * to the given ID.</p>
     */
    public static final class Builder extends DirectMappingDictionaryBuilder<MemoryMappingDictionary> {

        /**
         * Create a new {@link Builder} returning the dictionary.
         */
        public Builder(IOFile theFile) {
            // The builder fills a dictionary that persists to theFile.
            super(new MemoryMappingDictionary(theFile));
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void add(Value theValue, long theID) throws IllegalArgumentException {
            ((MemoryMappingDictionary) mDict).map(theValue, theID);
        }

        @Override
        public void persist() throws IOException {
            mDict.persist();
        }
    }

    /**
     * Default value encoder
     */
    private final ValueSerializer mValueSerializer = new ValueSerializer();

    /**
     * Mapping from long ID to the concrete value.
     */
    private final BigArrayList<Value> mLongToValue;

    /**
     * Mapping from value to the long ID.
     */
    private final ObjectLongMap<Value> mValueToLong;

    /**
     * The location that this dictionary is persisted to
     */
    private final IOFile mFile;

    /**
     * Current index
     */
    private long currentIndex = 1L;

    /**
     * The next long for which it should be persisted.
     */
    private long nextPersistIndex = currentIndex;

    /**
     * The next location that should be written.
     */
    private long nextWritePosition = 8L;

    /**
     * Construct a new empty {@link MemoryMappingDictionary}.
     */
    public MemoryMappingDictionary() {
        // With no file, persist() and initFromFile return at once, so the dictionary is never
        // written.
        this(null);
    }

    /**
     * Construct a new empty {@link MemoryMappingDictionary}.
     *
     * @param theFile the file to persist this index.
     */
    public MemoryMappingDictionary(IOFile theFile) {
        mLongToValue = new BigArrayList<Value>();
        mValueToLong = new ObjectLongHashMap<Value>();
        // Slot 0 holds null so that a list position equals its ID; IDs start at 1, and 0 is what
        // the hppc map returns for a missing key.
        mLongToValue.add(null);

        mFile = theFile;

        initFromFile();
    }

    private void initFromFile() {
        try {
            // A missing or empty file starts a fresh dictionary.
            if (mFile == null || mFile.length() == 0) {
                return;
            }

            mFile.setPosition(0);
            // File layout: an 8-byte count at offset 0, then the serialized values in ID order.
            final long size = mFile.readLong();

            for (long i = 0; i < size; i++) {
                final Value value = mValueSerializer.read(mFile);

                // Re-adding assigns IDs 1..size in file order, so the stored IDs come back only if
                // file order is ID order.
                add(value);
            }

            // This equals count + 1, so the next persist starts at the first ID not yet written;
            // e.g. loading 5 values sets it to 6.
            nextPersistIndex = mLongToValue.size();

            // At least 8, so appends never overwrite the count header.
            nextWritePosition = Math.max(mFile.getPosition(), 8);

            assert size == size();
        }
        catch (IOException theE) {
            throw new RuntimeException(theE);
        }
    }

    /**
     * Returns true if and only if this dictionary contains a mapping for the specified {@code value}.
     *
     * @param value A value that maybe contained in this dictionary.
     * @return {@code true} if and only if {@code value} is mapped to an ID in this dictionary.
     */
    public boolean hasIndex(final Value value) {
        // A result of 0 means absent, because IDs start at 1.
        return mValueToLong.get(value) != 0;
    }

    /**
     * Returns true if and only if this dictionary has {@code theIndex} mapped to a value.
     *
     * @param theIndex An ID that maybe be contained in this dictionary.
     * @return {@code true} if and only if some non-null {@link Value} in this dictionary is stored at {@code theIndex}.
     */
    public boolean hasValue(final long theIndex) {
        // The bounds check comes first; slot 0, or a slot set to null through map, counts as no
        // value.
        return theIndex < mLongToValue.size() && mLongToValue.get(theIndex) != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long add(final Value theValue) {
        Preconditions.checkNotNull(theValue);

        long aIndex = 0L;

        // Lookup and insert share one lock so two threads adding the same value get the same ID.
        synchronized (this) {
            aIndex = mValueToLong.get(theValue);

            if (aIndex == 0L) {
                // currentIndex always equals mLongToValue.size(), so appending keeps list position
                // equal to the new ID.
                aIndex = currentIndex++;

                mValueToLong.put(theValue, aIndex);
                mLongToValue.add(theValue);
            }
        }

        return aIndex;
    }

    private void map(final Value theValue, final long index) throws IllegalArgumentException {
        Preconditions.checkNotNull(theValue);
        // index may equal currentIndex, which appends, or name an existing slot, which is
        // replaced; it may not leave gaps.
        Preconditions.checkArgument(index > 0 && index <= currentIndex);

        synchronized (this) {
            if (index == currentIndex) {
                currentIndex++;
                mLongToValue.add(theValue);
            }
            else {
                final Value aOld = mLongToValue.get(index);
                if (aOld != null) {
                    mValueToLong.remove(aOld);
                }
                mLongToValue.set(index, theValue);
            }

            mValueToLong.put(theValue, index);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getID(final Value theValue) {
        Preconditions.checkNotNull(theValue);

        long aIndex = 0L;

        synchronized (this) {
            aIndex = mValueToLong.get(theValue);

            // -3 is returned for values that are not in the dictionary
            aIndex = aIndex == 0 ? -3L : aIndex;
        }

        return aIndex;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public Value getValue(final long theID) {
        // Negative or out-of-range IDs return null instead of throwing; ID 0 also returns null.
        synchronized (this) {
            if (theID < 0 || theID >= mLongToValue.size()) {
                return null;
            }

            return mLongToValue.get(theID);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Value getValue(final long theID, final boolean theUseCache) {
        // There is no cache here, so theUseCache is ignored.
        return getValue(theID);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public long size() {
        // Counts map entries, so the null in slot 0 is not included.
        return mValueToLong.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CloseableIterator<Value> iterator() {
        final Iterator<Value> aResult = mLongToValue.iterator();

        // skip the null
        aResult.next();

        return CloseableIterator.toCloseable(aResult);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CloseableIterator<ObjectLongCursor<Value>> entries() {
        return CloseableIterator.toCloseable(new UnmodifiableIterator<ObjectLongCursor<Value>>() {

            /**
             * The cursor which is reassigned on each invocation of {@link #next()} to avoid allocating a bunch of new objects.
             */
            private final ObjectLongCursor<Value> cursor = new ObjectLongCursor<Value>();

            /**
             * The precalculated size of the dictionary.
             */
            private final long size;

            {
                // The size is fixed when the iterator is created; values added later are not
                // visited.
                this.size = size();

                // initialize the cursor
                cursor.value = 0;
                // cursor.value is the ID and starts at 0, so the first next() yields ID 1 at index
                // 0.
                cursor.index = -1;
            }

            @Override
            public boolean hasNext() {
                // This assumes IDs 1..size are dense.
                return cursor.value < size;
            }

            @SuppressWarnings("unchecked")
            @Override
            public ObjectLongCursor<Value> next() {
                // because we've skipped the "null" element at
                // the beginning, increment the index first, then
                // get the value
                cursor.value++;
                cursor.key = mLongToValue.get(cursor.value);
                cursor.index++;

                // The same cursor is returned on every call, so callers must copy its fields
                // before calling next() again.
                return cursor;
            }
        });
    }

    @Override
    public void registerDictionaryListener(DictionaryListener theListener) {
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
    }

    @Override
    public boolean isRepaired() {
        // repair() does nothing, so this always reports false.
        return false;
    }

    @Override
    public void persist() throws IOException {
        // Nothing to write once every ID up to size() is persisted, e.g. nextPersistIndex 6 with
        // size 5.
        if (mFile == null || nextPersistIndex > size()) {
            return;
        }

        IOFile aTmpFile = null;
        try {
            Directory aDir = mFile.getDirectory();

            // The temporary copy is a dot-prefixed file in the same directory.
            String aTmpFileName = "." + mFile.getName();

            if (aDir.fileExists(mFile.getName())) {
                // Copying the existing file first lets persist(IOFile) append only the new values
                // after nextWritePosition.
                aDir.copyFile(mFile.getName(), aTmpFileName);
            }

            aTmpFile = aDir.getFile(aTmpFileName, IOFile.Mode.READ_WRITE);

            persist(aTmpFile);

            // The temporary file is closed before it is moved.
            aTmpFile.close();

            if (mFile.getDirectory().fileExists(mFile.getName())) {
                mFile.close();
                mFile.getDirectory().deleteFile(mFile.getName());
            }

            // Renames the finished temporary copy to the dictionary's name.
            aDir.moveFilePersistently(aTmpFileName, mFile.getName());
        }
        finally {
            // Closes quietly, swallowing IOException; on success the file was already closed
            // above.
            Closeables.close(aTmpFile, true);
        }
    }

    /**
     * The parameter shadows the field, so all writes here go to the given temporary file.
     */
    private void persist(IOFile mFile) throws IOException {
        final long count = size();

        mFile.setPosition(0);
        // The count is rewritten at offset 0 on every persist because it grows.
        mFile.writeLong(count);

        mFile.setPosition(nextWritePosition);

        // <= because IDs are 1-based: with count 5, IDs up to 5 are written.
        while (nextPersistIndex <= count) {
            Value value = mLongToValue.get(nextPersistIndex++);
            mValueSerializer.write(value, mFile);
        }

        // Remembers the end of the data so the next persist appends from here.
        nextWritePosition = mFile.getPosition();

        mFile.persist();
    }

    @Override
    public void close() throws IOException {
        // Writes any unpersisted values before closing the file.
        try {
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
            // Unlike close(), this releases the file without persisting.
            AutoCloser.close(mFile);
        }
    }
}
