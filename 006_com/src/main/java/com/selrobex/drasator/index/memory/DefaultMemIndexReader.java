/*
 * Opens a memory index stored in a directory. It reads the metadata file and checks both the
 * format version and that the index is a memory index. It then rebuilds BAIndex from the
 * directory's data files and its dict file.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.io.Reader;
import com.selrobex.drasator.metadata.Metadata;

import java.io.File;
import java.io.IOException;

/**
 * Default memory index reader.
 */
final class DefaultMemIndexReader implements Reader {

	static final long VERSION = 1;

	@Override
	public long version() {
		return VERSION;
	}

	@Override
	public boolean canRead(final long theVersion) {
		// Only version 1 exactly is accepted; any other format version is refused.
		return theVersion == VERSION;
	}

	@Override
	public Index read(final File theIndexDir, final IndexLimit theLimit) throws IOException, IndexException {
		IndexMetadata theMeta = new IndexMetadata();

		final File aMetaFile = new File(theIndexDir, "index.metadata");
		// Without a metadata file, the defaults of a new IndexMetadata are checked instead.
		if (aMetaFile.exists()) {
			theMeta = IndexMetadata.read(aMetaFile);
		}

		if (!canRead(theMeta.getIndexFormatVersion())) {
			throw new IndexException("Unable to read the index at " + theIndexDir + " version metadata indicates a version not supported by this reader");
		}

		if (!theMeta.isMemory()) {
			throw new IndexException("Memory index reader is unable to read a disk index");
		}

		final Directory aDir = new DiskDirectory(theIndexDir, new ChannelFile.Factory());
		final Metadata aOptions = theMeta.getOptions();
		final IOFile aDictFile = aDir.getFile("dict", IOFile.Mode.READ_WRITE);
		// The caller's limit replaces any limit stored in the index options.
		aOptions.set(IndexLimit.KEY, theLimit);

		return new BAIndex(aOptions,
											 new BAData.Builder(aDir, aOptions).build(),
											 new MemoryMappingDictionary(aDictFile),
											 BAIndex.DEFAULT_STATS_FACTORY);
	}

}
