/*
 * Reads an index backup stored as named entries in a Backup. The constructor eagerly loads the
 * metadata and the dictionary size. The quads and the dictionary values are streamed lazily
 * through iterators that own open streams, so callers must close those iterators. The quad count
 * comes from the metadata, while the value count comes from the separately read dictionary size.
 */
package com.selrobex.drasator.index.io;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteSources;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.compression.QuadCompressors;
import com.selrobex.drasator.index.memory.ValueSerializer;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.util.backup.Backup;
import com.google.common.io.ByteSource;
import com.google.common.io.Closeables;
import com.drasator.stark.Value;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public class DefaultIndexBackup implements IndexBackup {

    private final Backup mBackup;
    /**
     * Number of dictionary entries. It bounds iteration in getValues.
     */
    private final long mDictSize;

    private final Metadata mOptions;

    public DefaultIndexBackup(final Backup theBackup) throws IOException {
        mBackup = theBackup;

        // The metadata entry is read with its known byte length.
        final ByteSource aByteSource = theBackup.get("metadata.bk");

        try (InputStream aMetaStream = aByteSource.openStream()) {
            mOptions = MetadataIO.readBytes(ByteReaders.of(aMetaStream, aByteSource.size()));
        }

        long aDictSize;
        try {
            final ByteSource aByteSourceSize = theBackup.get("dict_size.bk");
            try (InputStream aSizeMetaStream = aByteSourceSize.openStream()) {
                // The size entry holds a single long.
                ByteReader aReader = ByteReaders.of(aSizeMetaStream);
                aDictSize = aReader.readLong();
            }
        }
        catch (IllegalArgumentException theE) {
            // this is expected for older backups without a separate dict size entry,
            // but it also means that the metadata still has the dictSize property, so after
            // we remove the property it will contain only actual user-provided metadata
            aDictSize = (Long) mOptions.remove(IndexIO.BackupOptions.DICT_SIZE);
        }

        // Holds either the stored size or the size taken out of older metadata.
        mDictSize = aDictSize;
    }

    @Override
    public CloseableIterator<Quad> getQuads() throws IOException {
        final ByteSource aIndexBackup = mBackup.get("index.bk");
        final InputStream aStream = aIndexBackup.openBufferedStream();
        final ByteReader aIndexInput = ByteReaders.of(aStream, aIndexBackup.size());
        // Quads are decompressed on demand, in SPOC order, as the iterator advances.
        final Iterator<Quad> aIt = QuadCompressors.sorted(IndexOrder.SPOC).decompressLazy(aIndexInput);

        return new CloseableIterator<Quad>() {
            @Override
            public boolean hasNext() {
                return aIt.hasNext();
            }

            @Override
            public Quad next() {
                return aIt.next();
            }

            @Override
            public void close() {
                // Closes the index stream quietly, so an IOException on close is dropped.
                Closeables.closeQuietly(aStream);
            }
        };
    }

    @Override
    public long getQuadCount() {
        // Unboxes the SIZE metadata value into the quad count.
        return (long) mOptions.get(IndexOptions.SIZE);
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> getValues() throws IOException {
        // The dictionary entry is gzip-compressed and is unpacked while it is read.
        final ByteSource aDictBackup = ByteSources.gzip(mBackup.get("dict.bk"));
        final InputStream aStream = aDictBackup.openBufferedStream();
        final ByteReader aDictInput = ByteReaders.of(aStream);
        final ValueSerializer mValueSerializer = new ValueSerializer();

        // A single cursor is reused for the whole iteration. Each next() overwrites and returns
        // the same object, so callers must copy the key and value before advancing.
        final ObjectLongCursor<Value> mCursor = new ObjectLongCursor<>();

        return new CloseableIterator<ObjectLongCursor<Value>>() {

            private int i = 0;

            @Override
            public boolean hasNext() {
                // Stops after mDictSize entries rather than at the end of the stream. For example,
                // a size of 3 yields exactly three cursors.
                return i < mDictSize;
            }

            @Override
            public ObjectLongCursor<Value> next() {
                i++;
                try {
                    // Each entry is laid out as a long id followed by the serialized value, and
                    // must be read in that order.
                    mCursor.value = aDictInput.readLong();
                    mCursor.key = mValueSerializer.read(aDictInput);
                    return mCursor;
                } catch (IOException e) {
                    // Iterator.next cannot throw checked exceptions, so read errors are rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void close() throws RuntimeException {
                Closeables.closeQuietly(aStream);
            }
        };

    }

    @Override
    public long getValueCount() {
        return mDictSize;
    }

    @Override
    public Metadata getOptions() {
        return mOptions;
    }
}
