/*
 * Opens an existing disk index directory for reading. It loads the index metadata and rejects
 * memory indexes and formats newer than VERSION. It then sets read-time options: the limit, a
 * read-only dictionary mode, optional progress logging and fresh dictionary caches.
 * toMappingDictionary opens the hash dictionary from those options and wraps it for inlining when
 * canonical literals are on; the result and the data directory are combined into a DiskIndex.
 */
package com.selrobex.drasator.index.disk;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.dht.dictionary.BaseHashDictionary;
import com.selrobex.drasator.dht.dictionary.DictionaryCaches;
import com.selrobex.drasator.dht.dictionary.DictionaryMode;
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.io.IoBuilder;

/**
 * Default disk index reader for the standard dictionary and data format.
 */
@Singleton
public final class DefaultDiskIndexReader implements Reader {

    /**
     * Current disk index version
     */
    static final long VERSION = 3L;

    /**
     * The statistics factory is fetched from the provider on each read, not once at construction.
     */
    private final DiskFile.Factory mFileFactory;
    private final Provider<SelectivityStatistics.Factory> mStatsProvider;

    private final MetricRegistry mMetricRegistry;

    @Inject
    DefaultDiskIndexReader(DiskFile.Factory theFileFactory, MetricRegistry theMetricRegistry, @Disk Provider<SelectivityStatistics.Factory> theStatsProvider) {
        mFileFactory = theFileFactory;
        mStatsProvider = theStatsProvider;
        mMetricRegistry = theMetricRegistry;
    }

    @Override
    public long version() {
        return VERSION;
    }

    @Override
    public boolean canRead(long theVersion) {
        // Any version up to 3 is accepted, so 2 passes and 4 is refused.
        return theVersion <= VERSION;
    }

    @Override
    public Index read(File theIndexDir, IndexLimit theLimit) throws IOException, IndexException {
        // Without an index.metadata file, a default IndexMetadata is used, so the disk and version
        // checks below apply to its defaults.
        IndexMetadata theMeta = new IndexMetadata();
        final File aMetaFile = new File(theIndexDir, "index.metadata");
        if (aMetaFile.exists()) {
            theMeta = IndexMetadata.read(aMetaFile.toPath());
        }

        if (!theMeta.isDisk()) {
            throw new IndexException("Disk index reader is unable to read a memory index");            
        }

        if (!canRead(theMeta.getIndexFormatVersion())) {
            throw new IndexException("This reader cannot read a disk index with version " + theMeta.getIndexFormatVersion() + ".  Use the migrate tool to move the index to the latest format");
        }
        final File aDb = IndexUtils.getDataDir(theIndexDir);


        final DiskFile.Factory aFileFactory = mFileFactory;

        final DiskDirectory aDir = new DiskDirectory(aDb.toPath(), aFileFactory);
        final Metadata aOptions = theMeta.getOptions();
        // These read-time settings go into the options before the dictionary and the index are
        // created from them, which is why they come first.
        aOptions.set(IndexLimit.KEY, theLimit);
        aOptions.set(DictionaryMode.DICT_MODE, DictionaryMode.READ_ONLY);
        // The option may be absent, so null counts as disabled; when it is on, progress goes to a
        // print stream that writes INFO lines to the Index logger.
        Boolean isProgressEnabled = aOptions.get(DatabaseOptions.PROGRESS_MONITOR_ENABLED);
        if(isProgressEnabled != null && isProgressEnabled)
            aOptions.set(IndexOptions.PROGRESS_OUTPUT, IoBuilder
                    .forLogger(Index.class).setLevel(Level.INFO)
                    .buildPrintStream());
        // Each read gets new dictionary caches built from a fresh configuration.
        aOptions.set(BaseHashDictionary.DICT_CACHES,
                     new DictionaryCaches(new DrasatorConfiguration()));

        return new DiskIndex(aDir, theMeta, toMappingDictionary(aDir, aOptions), mStatsProvider.get(), mMetricRegistry);
    }

    /**
     * Create a dictionary based on the dictionary option.  For new indexes, the default dictionary will always be
     * provided.
     *
     * @param theDirectory the dictionary directory
     * @param theOptions the index options
     * @return a {@link MappingDictionary} for an index
     */
    public static MappingDictionary toMappingDictionary(final Directory theDirectory, final Metadata theOptions) throws IOException {

        // Type 0 is refused with UnsupportedOperationException; any other value opens a
        // HashDictionary.
        final byte aDictType = (byte) theOptions.get(DiskOptions.DICTIONARY_TYPE);
        if (aDictType == 0) {
            throw new UnsupportedOperationException("Dictionary format too old, not supported anymore");
        }
        final MappingDictionary aDict = new HashDictionary(theDirectory, theOptions);

        // The inlining version in the options is adjusted after the hash dictionary is opened and
        // before the inlining wrapper is built from the same options.
        IndexMetadata.adjustDefaultInliningVersion(theOptions);

        return theOptions.is(IndexOptions.CANONICAL_LITERALS) ? new InliningMappingDictionary(aDict, theOptions) : aDict;
    }
}
