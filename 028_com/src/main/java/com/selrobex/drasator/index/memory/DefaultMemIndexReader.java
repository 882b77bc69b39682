/*
 * Opens a memory-format index stored in a directory and returns it as a BAIndex. It reads
 * "index.metadata" if present and otherwise uses default metadata, then rejects the index if its
 * format version is too new or it is not marked as a memory index. It then opens the "dict" file
 * as the dictionary, wrapping it for inlining when canonical literals are enabled, and builds the
 * index data from the same directory and options. If any step fails, the dictionary file and
 * directory are closed through AutoCloser before the original throwable is rethrown.
 */
package com.selrobex.drasator.index.memory;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.dictionary.InliningMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.io.Reader;
import com.selrobex.drasator.metadata.Metadata;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;

/**
 * Reads back a memory index.
 *
 */
final class DefaultMemIndexReader implements Reader {

    /**
     * Version number
     */
    static final long VERSION = 2;

    private final MetricRegistry mMetricRegistry;

    @Inject
    public DefaultMemIndexReader(final MetricRegistry theMetricRegistry) {
        mMetricRegistry = theMetricRegistry;
    }

    @Override
    public long version() {
        return VERSION;
    }

    @Override
    public boolean canRead(final long theVersion) {
        // Accepts every format up to and including VERSION, so older indexes stay readable; for
        // example, version 1 passes and version 3 is rejected.
        return theVersion <= VERSION;
    }

    @Override
    public Index read(final File theIndexDir, final IndexLimit theLimit) throws IOException, IndexException {
        // With no metadata file, these defaults must still pass the version check and report a
        // memory index, or one of the two checks below throws.
        IndexMetadata theMeta = new IndexMetadata();
        final File aMetaFile = new File(theIndexDir, "index.metadata");
        if (aMetaFile.exists()) {
            theMeta = IndexMetadata.read(aMetaFile.toPath());
        }

        if (!canRead(theMeta.getIndexFormatVersion())) {
            throw new IndexException("Unable to read the index at " + theIndexDir + " version metadata indicates a version not supported by this reader");
        }

        if (!theMeta.isMemory()) {
            throw new IndexException("Memory index reader is unable to read a disk index");
        }

        Directory aDir = new DiskDirectory(theIndexDir.toPath(), new ChannelFile.Factory());
        // Stays null until the file is opened, so the catch block can pass it whether or not
        // opening succeeded.
        IOFile aDictFile = null;

        try {
            Metadata aOptions = theMeta.getOptions();

            aDictFile = aDir.getFile("dict", IOFile.Mode.READ_WRITE);

            // Stores the caller's limit in the shared options, so the data, dictionary wrapper and
            // index built below all see it.
            aOptions.set(IndexLimit.KEY, theLimit);

            // Runs before the dictionary wrapper and index are built, because both receive this
            // same options object.
            IndexMetadata.adjustDefaultInliningVersion(aOptions);

            MappingDictionary aDict = new MemoryMappingDictionary(aDictFile);

            aDict = aOptions.is(IndexOptions.CANONICAL_LITERALS)
                    ? new InliningMappingDictionary(aDict, aOptions)
                    : aDict;

            return new BAIndex(theIndexDir,
                    aOptions,
                    new BAData.Builder(aDir,
                            aOptions).build(),
                    aDict,
                    BAIndex.DEFAULT_STATS_FACTORY,
                    mMetricRegistry);
        }
        catch (Throwable e) {
            // Catching Throwable also releases resources on errors. Rethrowing compiles against
            // the declared IOException and IndexException because e is effectively final and the
            // try body throws only those checked types.
            AutoCloser.closeSuppressedBy(e, aDictFile, aDir);
            throw e;
        }
    }
}
