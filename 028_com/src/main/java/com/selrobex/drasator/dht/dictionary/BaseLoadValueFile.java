/*
 * Writes dictionary values for bulk loading into SST files that are later committed into a native
 * key-value store. Each calling thread lazily gets its own SST writer, keyed by thread ID and also
 * kept in a list, so writeNext never shares a writer between threads. persist finishes every
 * writer and commits it to the backing store. close persists, then disposes the writers even if
 * persisting throws. Lookups and iteration are not supported on this loading-only file.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Exceptions;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.ValueSstFileWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseLoadValueFile extends BaseRocksValueFile {

    /**
     * the size of the buffer, in bytes, used by the sst file writers.
     */
    private static final int M_BUFFER_SIZE = 1048576;

    private final Path mRootDir;

    /**
     * Numbers the SST files so each new writer of this instance gets a distinct name. For example,
     * the first thread writes sst_file0.sst and the second writes sst_file1.sst.
     */
    private final AtomicInteger mCounter = new AtomicInteger(0);

    /**
     * True once persist has committed and no write has happened since; writeNext clears it. The
     * compare-and-set in persist lets only one of several concurrent callers run the commit.
     */
    private final AtomicBoolean isPersisted = new AtomicBoolean(false);

    /**
     * holds the mapping from the thread ID to
     * the corresponding sst file writer.
     */
    private final ConcurrentMap<Long, ValueSstFileWriter> mWritersMap = new ConcurrentHashMap<>();
    /**
     * Holds the same writers as the map, in creation order; persist and close walk this list
     * rather than the map.
     */
    private final CopyOnWriteArrayList<ValueSstFileWriter> mWritersList = new CopyOnWriteArrayList<>();

    protected BaseLoadValueFile(final MappingDictionary theDictionary,
                      final NativeKVStore theValueStore,
                      final Metadata theOptions,
                      final Path theRootDir) throws IOException {
        // Passes true for bulk load, so the base class deletes any existing sequence file before
        // creating its timestamp generator.
        super(theDictionary, theValueStore, theOptions, theRootDir, true);
        mRootDir = theRootDir;
    }

    /**
     * Flushes the backing buffers.
     */
    @Override
    public void persist() throws IOException {
        if (isPersisted.compareAndSet(false, true)) {
            for (ValueSstFileWriter aWriter: mWritersList) {
                aWriter.finish();
                aWriter.commit(mBackingStore);
            }
        }
    }

    /**
     * Closes this index, releasing any system resources associated.
     */
    @Override
    public void close() throws IOException {
        try {
            persist();
        } finally {
            // Runs even if persist throws, so the writers are disposed and both collections
            // emptied either way.
            mWritersList.forEach(ValueSstFileWriter::dispose);
            mWritersMap.clear();
            mWritersList.clear();
        }
    }

    protected final void writeNext(ByteOutput theBytes, long theNextId) {
        final ValueSstFileWriter aSstFileWriter = getSstFileWriter();
        // Keys the entry by the supplied ID and passes only the first length bytes of the output
        // buffer.
        aSstFileWriter.add(theNextId, theBytes.data, theBytes.length);
        mSize.increment();
        isPersisted.set(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(long theOffset, ByteOutput theBytes) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Value read(long theOffset) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CloseableIterator<ObjectLongCursor<Value>> iterator() {
        throw new UnsupportedOperationException();
    }

    private ValueSstFileWriter getSstFileWriter() {
        // computeIfAbsent runs the factory at most once per thread ID, so each thread creates one
        // writer on its first write and reuses it afterwards.
        return mWritersMap.computeIfAbsent(Thread.currentThread().getId(), s -> {
            final Path aSstFilePath = mRootDir.resolve("sst_file" + mCounter.getAndIncrement() + ".sst");
            try {
                // Removes a leftover file with the same name so the writer starts from nothing.
                // The lambda cannot throw IOException, so the exception is rethrown unchecked.
                Files.deleteIfExists(aSstFilePath);
            } catch (IOException theE) {
                throw Exceptions.rethrowChecked(theE);
            }

            final ValueSstFileWriter aSstFileWriter =
                    mBackingStore.newValueSstFileWriter(
                            aSstFilePath.toAbsolutePath().toString(),
                            M_BUFFER_SIZE,
                            mRocksDBCompression);
            // Registering the writer here makes it visible to persist and close.
            mWritersList.add(aSstFileWriter);
            return aSstFileWriter;
        });
    }
}
