/*
 * Reads a backup archive's contents. The constructor loads the index options from the metadata
 * entry and then the BackupMetadata, and these two drive the rest. Quads are decoded lazily from
 * the index entry with a sorted or unsorted compressor for the recorded order. Dictionary values
 * come from a gzip-compressed entry, using a serializer chosen by backup version. Both iterators
 * own an open stream that only their close releases.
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
import com.selrobex.drasator.index.disk.compression.DataCompressor;
import com.selrobex.drasator.index.disk.compression.QuadCompressors;
import com.selrobex.drasator.index.memory.CompactValueSerializer;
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

/**
 * A reader to read the contents of a backup archive.
 *
 */
public class DefaultIndexBackup implements IndexBackup {

	private final Backup mBackup;
    private final BackupMetadata mBackupMetadata;
	private final Metadata mOptions;

	public DefaultIndexBackup(Backup theBackup) throws IOException {
		mBackup = theBackup;
		ByteSource aByteSource = theBackup.get("metadata.bk");
		try (InputStream aMetaStream = aByteSource.openStream()) {
			mOptions = MetadataIO.readBytes(ByteReaders.of(aMetaStream, aByteSource.size()));
		}
        // Runs after mOptions is set because BackupMetadata.read may fall back to the DICT_SIZE
        // option inside these options.
        mBackupMetadata = BackupMetadata.read(theBackup, mOptions);
	}

	@Override
	public CloseableIterator<Quad> getQuads() throws IOException {
		ByteSource aIndexBackup = mBackup.get("index.bk");
		InputStream aStream = aIndexBackup.openBufferedStream();
		final Iterator<Quad> aIt;
		// The stream is opened before this block so it can be closed here if building the reader
		// or decompressor fails; on success, ownership passes to the returned iterator.
		try {
		ByteReader aIndexInput = ByteReaders.of(aStream, aIndexBackup.size());
        final IndexOrder aIndexOrder = mBackupMetadata.getOrder();
        final boolean aSorted = mBackupMetadata.isSorted();
        // The compressor must match how the backup was written; legacy backups always decode as
        // sorted SPOC per BackupMetadata.
        final DataCompressor<Quad> aCompressor = aSorted
            ? QuadCompressors.sorted(aIndexOrder)
            : QuadCompressors.unsorted(aIndexOrder);
        aIt = aCompressor.decompressLazy(aIndexInput);
		}
		catch (IOException | RuntimeException e) {
			Closeables.closeQuietly(aStream);
			throw e;
		}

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
				Closeables.closeQuietly(aStream);
			}
		};
	}

	@Override
	public long getQuadCount() {
		// The quad count comes from the index options, not from the backup metadata.
		return mOptions.get(IndexOptions.SIZE);
	}

	@Override
	public CloseableIterator<ObjectLongCursor<Value>> getValues() throws IOException {
		ByteSource aDictBackup = ByteSources.gzip(mBackup.get("dict.bk"));
		InputStream aStream = aDictBackup.openBufferedStream();
		ByteReader aDictInput = ByteReaders.of(aStream);

        // create a version specific value serializer to handle valid value extractions
	    final ValueSerializer valueSerializer = mBackupMetadata.getVersion() < 3 ? new ValueSerializer() : new CompactValueSerializer();

		// A single cursor is reused for every element, so each next overwrites the previous
		// result; callers must copy key and value before advancing.
		final ObjectLongCursor<Value> cursor = new ObjectLongCursor<>();

		return new CloseableIterator<ObjectLongCursor<Value>>() {

			// The iteration length comes from the backup metadata rather than the end of the
			// stream. For a dict size of 3, hasNext is true for i = 0, 1 and 2, and then false.
			private final long size = mBackupMetadata.getDictSize();
			private int i = 0;

			@Override
			public boolean hasNext() {
				return i < size;
			}

			@Override
			public ObjectLongCursor<Value> next() {
				i++;
				try {
					// Each entry is a long id followed by the serialized value, in that order; I/O
					// failures surface as an unchecked RuntimeException.
					cursor.value = aDictInput.readLong();
					cursor.key = valueSerializer.read(aDictInput);
					return cursor;
				}
				catch (IOException e) {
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
		return mBackupMetadata.getDictSize();
	}

	@Override
	public Metadata getOptions() {
		return mOptions;
	}
}
