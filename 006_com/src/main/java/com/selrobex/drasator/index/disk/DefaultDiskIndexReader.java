package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.drasator.dht.dictionary.HashDictionary;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.dictionary.InliningMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.io.Reader;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.spi.annotations.Disk;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;

/**
 * <p>Default index reader for a disk based index.  This will read an index from disk and return an Index that can be
 * used by the issuer of the method.</p>
 *
 */
@Singleton
final class DefaultDiskIndexReader implements Reader {

	/**
	 * The major version for this Index format, will change if different file formats are used or elements added/removed.
	 */
	static final long VERSION = 2L;

	/**
	 * Factory for creating files
	 */
	private final DiskFile.Factory mFileFactory;

	/**
	 * A statistics factory is taken from the provider on each read.
	 */
	private final Provider<SelectivityStatistics.Factory> mStatsProvider;

	@Inject
	DefaultDiskIndexReader(final DiskFile.Factory theFileFactory, @Disk Provider<SelectivityStatistics.Factory> theStatsProvider) {
		mFileFactory = theFileFactory;
		mStatsProvider = theStatsProvider;
	}

	@Override
	public long version() {
		return VERSION;
	}

	@Override
	public boolean canRead(final long theVersion) {
		// Any format version up to VERSION is accepted, including older ones; only newer versions
		// are rejected.
		return theVersion <= VERSION;
	}

	@Override
	public Index read(final File theIndexDir, final IndexLimit theLimit) throws IOException, IndexException {
		// With no metadata file, a default IndexMetadata is used, and it must still pass the disk
		// and version checks below.
		IndexMetadata theMeta = new IndexMetadata();
		final File aMetaFile = new File(theIndexDir, "index.metadata");
		if (aMetaFile.exists()) {
			theMeta = IndexMetadata.read(aMetaFile);
		}

		if (!theMeta.isDisk()) {
			throw new IndexException("Disk index reader is unable to read a memory index");
		}

		if (!canRead(theMeta.getIndexFormatVersion())) {
			throw new IndexException("This reader cannot read a disk index with version " + theMeta.getIndexFormatVersion() + ".  Use the migrate tool to move the index to the latest format");
		}


        final File aDb = IndexUtils.getDataDir(theIndexDir);

		final DiskFile.Factory aFileFactory = mFileFactory;
		final Directory aDir = new DiskDirectory(aDb, aFileFactory);

		// must make sure that the options at least set the home dir for the rest of the system.
		final Metadata aOptions = theMeta.getOptions();
		// The stored home is replaced by the directory actually being read, so the rest of the
		// system resolves paths against that directory.
		if (! IndexOptions.home(aOptions).equals(theIndexDir)) {
			aOptions.set(IndexOptions.HOME, theIndexDir);
		}
		// The limit is not persisted state; it is set fresh on every read.
		aOptions.set(IndexLimit.KEY, theLimit);


		return new DiskIndex( aDir,
                              theMeta,
                              // should not actually open anything new in the mapping dictionary, so we can kind of leave it be without having to worry too much
                              toMappingDictionary(aDir, aOptions),
                              mStatsProvider.get()
		);
	}

	static public MappingDictionary toMappingDictionary(final Directory theDirectory, final Metadata theOptions) throws IOException {
		MappingDictionary aDict = null;

		// Type 0 is rejected; every other value opens a HashDictionary.
		final byte aDictType = theOptions.get(DiskOptions.DICTIONARY_TYPE).byteValue();
		
		if (aDictType == 0) {
			throw new UnsupportedOperationException("Dictionary format too old, not supported anymore");
		}
        else {
            // The dictionary gets an empty Metadata, not the index options.
            aDict = new HashDictionary(theDirectory, Metadata.create());
        }


		// With canonical literals on, the dictionary is wrapped so that literals can be inlined.
		return theOptions.is(IndexOptions.CANONICAL_LITERALS) ? new InliningMappingDictionary(aDict) : aDict;
	}

}
