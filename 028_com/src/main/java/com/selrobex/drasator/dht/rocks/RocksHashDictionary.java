/*
 * Builds and opens a dictionary that maps RDF values to long ids using RocksDB stores from a
 * NativeDatabase. A value is serialized through the ValueIO and written to a value file under its
 * id, and the SHA-1 hash of those bytes is mapped to the id in the dictionary store. The static
 * read methods choose between this class and RocksHashDictionaryNew, and the constructor picks the
 * value file and hash table from the create mode in the options. The nested Builder restores a
 * backup in passes, one per ProcessingStep: namespaces, standard values and specials. Each pass
 * sorts 28-byte hash-plus-id records externally and commits them as SST files to the dictionary
 * store, and build() closes the builder's dictionary and reopens it without a create mode.
 */
package com.selrobex.drasator.dht.rocks;

import com.selrobex.drasator.dht.dictionary.HashDictionary.CreateMode;
import com.carrotsearch.hppc.LongLongHashMap;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Exceptions;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.dht.dictionary.BaseHashDictionary;
import com.selrobex.drasator.dht.dictionary.BuiltinDatatypes;
import com.selrobex.drasator.dht.dictionary.DictionaryMode;
import com.selrobex.drasator.dht.dictionary.HashDictionary;
import com.selrobex.drasator.dht.dictionary.Hasher;
import com.selrobex.drasator.dht.dictionary.RestoreBulkLoadValueFile;
import com.selrobex.drasator.dht.dictionary.RocksBulkLoadValueFile;
import com.selrobex.drasator.dht.dictionary.RocksValueFile;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.impl.DiskExternalSorter;
import com.selrobex.drasator.index.io.IndexBackup;
import com.selrobex.drasator.index.statistics.HPPCLongMultiset;
import com.selrobex.drasator.index.statistics.LongMultiset;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.index.ByteArrayCompressor;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.UnsignedBytes;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.starrocks.DictionarySstFileWriter;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.batches.RocksBatchManager;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.dht.dictionary.HashDictionary.CREATE_MODE;

/**
 * Hash Dictionary backed up by RocksDB.
 *
 */
public class RocksHashDictionary extends BaseHashDictionary {

	/**
	 * Concurrency passed to the hash table that repair() creates; no other code here uses it.
	 */
	private static final int CONCURRENCY_LEVEL = 16;

    /**
     * Temporary setting with a default of 0. The Builder sets it to the number of values loaded so
     * far before each restore pass, and build() sets it to the value file's estimated size.
     */
    public static final ConfigProperty<Long> CF_SIZE = MetaProperty.config("rocksdb.cf_size", 0L).temporary().build();

    private static final Logger LOGGER = LoggerFactory.getLogger(RocksHashDictionary.class);

	/**
	 * Dictionary store of the database. The hash table writes to it, Builder SST files are
	 * committed to it, and build() reaches the owning database through it.
	 */
	private final NativeKVStore mDictStore;

    /**
     * Open existing dictionary. Collision free dictionaries support building too.
     */
	public static MappingDictionary read(NativeDatabase theDb, Directory theDirectory, Metadata options) throws IOException {
	    // Without the legacy flag, the result is always the newer implementation.
	    return new RocksHashDictionaryNew(theDb, theDirectory, options);
	}

    /**
     * Open existing dictionary. Collision free dictionaries support building too.
     */
    public static MappingDictionary read(NativeDatabase theDb, Directory theDirectory, Metadata options, boolean legacy) throws IOException {
        // Only a true legacy flag selects this class; otherwise the result is the same as the
        // three-argument read.
        if (legacy) {
            return new RocksHashDictionary(theDb, theDirectory, options);
        }
        return new RocksHashDictionaryNew(theDb, theDirectory, options);
    }

	/**
	 * Both arguments are checked before the directory is cast, so a wrong directory type fails
	 * with an IllegalArgumentException instead of a ClassCastException.
	 */
	private RocksHashDictionary(NativeDatabase theDb, Directory theDirectory, Metadata options) throws IOException {
		super(options);
		Preconditions.checkArgument(theDirectory instanceof DiskDirectory, "Expecting a disk directory but got " + theDirectory);
		Preconditions.checkArgument(theDb != null, "No Database present when attempting to initialize the dictionary");
		final DiskDirectory aDiskDirectory = (DiskDirectory) theDirectory;
		// The hasher is fixed to SHA-1 whatever the options say, which matches the SHA-1 hashing
		// the Builder uses for its SST records.
		hasher = Hasher.SHA1; // only collision free hashers are supported
		assert hasher.isCollisionFree();

		final String fileName = DiskOptions.DICT_FILENAME.getDefaultValue();

        final NativeKVStore vtStore = theDb.valueTable();
        mDictStore = theDb.dictionary();
		// BUILD means bulk loading and RESTORE gets its own value file. Any other mode takes the
		// read-write path below.
		CreateMode createMode = options.get(CREATE_MODE);
        boolean bulkLoad = createMode == CreateMode.BUILD;
        Integer parallelism = options.get(DiskOptions.DICTIONARY_PARALLELISM);

        // A restore opens a bulk restore value file, then falls through to the bulk hash table
        // created at the end.
        if (createMode == CreateMode.RESTORE) {
            mValueFile = new RestoreBulkLoadValueFile(this, vtStore, options, aDiskDirectory.getRootDir());
        } else {
            // Non-bulk path: one batch per available processor is created, and the same list is
            // shared by the value file and the hash table.
            if (!bulkLoad) {
                List<RocksBatchManager> list = new ArrayList<>();
                for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
                    list.add(mDictStore.newDefaultBatch(false));
                }
                // Within this branch bulkLoad is false, so the mode stored in the options is
                // READ_WRITE before the value file reads them.
                DictionaryMode mode = bulkLoad ? (hasher.isCollisionFree() ? DictionaryMode.WRITE : DictionaryMode.WRITE_READ)
                                           : DictionaryMode.READ_WRITE;
                options.set(DictionaryMode.DICT_MODE, mode);
                mValueFile = new RocksValueFile(this, vtStore, options, aDiskDirectory.getRootDir(), list);
                // The parallelism defaults to 64 when the option is absent. The early return skips
                // the bulk hash table creation below.
                mIndexMap = new RocksHashTable(mDictStore, parallelism != null ? parallelism : 64, false, list);
                return;
            } else {
                // BUILD opens a bulk-load value file, and the bulk hash table is added after the
                // branch.
                mValueFile = new RocksBulkLoadValueFile(this, vtStore, options, aDiskDirectory.getRootDir());
            }
		}
        // Reached only for RESTORE and BUILD, which get a table created with the true flag and no
        // batch list.
        if (mIndexMap == null) {
            mIndexMap = new RocksHashTable(mDictStore, parallelism != null ? parallelism : 64, true);
        }
	}

    /**
     * Rebuilds the hash-to-id index from the value file. Each value is serialized, hashed with the
     * dictionary's hasher, and put into a fresh table with its serialized id. The table is
     * persisted only after every entry is added, and only then is isRepaired set. Progress is
     * reported through a print stream backed by this class's log4j logger.
     */
    @Override
    public void repair() throws IOException {
        ProgressMonitor pm = ProgressMonitor.create("Repairing dictionary",
                                                    mValueFile.estimatedSize(),
                                                    IoBuilder.forLogger(RocksHashDictionary.class).buildPrintStream());
        mIndexMap = new RocksHashTable(mDictStore, CONCURRENCY_LEVEL);
        Iterator<ObjectLongCursor<Value>> iterator = mValueFile.iterator();

        while (iterator.hasNext()) {
            ObjectLongCursor<Value> aCursor  = iterator.next();
            pm.increment(1);
            ByteOutput bytes = mValueFile.io().write(aCursor.key, this, true);
            byte[] hashBytes = hasher.hash(bytes.data, bytes.length);
            mIndexMap.put(hashBytes, VAL_SERIALIZER.serialize(aCursor.value));
        }
        pm.stop();
        LOGGER.warn("Dictionary repaired, persisting results");
        mIndexMap.persist();
        isRepaired = true;
    }


    /**
     * Creates a dictionary in create mode and either accepts values one at a time through the
     * delegating methods or restores them from an IndexBackup with loadDictionary. build() then
     * returns a dictionary reopened for normal use.
     */
    public static class Builder implements MappingDictionaryBuilder {

        private static final int SST_MEMORY_BUFFER_SIZE = 1024 * 1024;
        /**
         * This is counted in records, not bytes: dumpToSstFile starts a new SST file after 1024^3
         * = 1,073,741,824 records.
         */
        private static final long SST_FILE_SIZE = 1024 * 1024 * 1024;
        /**
         * The comparator and the SST dump rely on this layout: the hash comes first and the
         * trailing 8 bytes are the id.
         */
        private static final int DICTIONARY_VALUE_SIZE = 28; // 20 bytes hash + 8 bytes id
        /**
         * Number of records held in memory before a chunk is handed to the external sorter. It is
         * also given to the sorter as its estimated size.
         */
        private final int SORTING_CHUNK_SIZE = 1024 * 1024;

        /**
         * Each ordinal is the key under which loadDictionary counts values. The two titles label
         * the reading and writing progress monitors of a pass.
         */
        private enum ProcessingStep {
            NAMESPACES("Restoring namespaces", "Writing namespaces"),
            STANDARD("Restoring dictionary values", "Writing dictionary values"), // IRIs, bnodes, and complex literal terms
            SPECIALS("Restoring edge properties", "Writing edge properties"); // edge properties

            private final String mRestoringTitle, mWritingTitle;

            ProcessingStep(String theRestoringTitle, String theWritingTitle) {
                mWritingTitle = theWritingTitle;
                mRestoringTitle = theRestoringTitle;
            }
        }

        private final RocksHashDictionary dict;
        private final Metadata options;
        private final NativeDatabase mDb;
        private final DiskDirectory mDir;

        /**
         * CREATE_MODE defaults to BUILD on the builder's own copy of the options, so the inner
         * dictionary takes the bulk-load path unless the caller asks for RESTORE.
         */
        public Builder(NativeDatabase db, Directory theDirectory, Metadata theOptions) throws IOException {
            mDb = db;
            mDir = (DiskDirectory) theDirectory;
            options = theOptions.copy();
            if (!options.contains(CREATE_MODE)) {
                options.set(CREATE_MODE, CreateMode.BUILD);
            }
            dict = new RocksHashDictionary(db, theDirectory, options);
        }

        @Override
        public long add(Value value) {
            return dict.add(value);
        }

        @Override
        public long getID(Value value) {
            return dict.getID(value);
        }

        @Override
        public void persist() throws IOException {
            dict.persist();
        }

        @Override
        public long size() {
            return dict.size();
        }

        @Override
        public void add(Value value, long id) throws IllegalArgumentException {
            dict.add(value, id);
        }

        /**
         * Page settings come from the options, with a single page. loadValues overrides the file
         * name before building.
         */
        private static PageManagerBuilder createPages(Metadata theOptions) {
            return new PageManagerBuilder()
                    .fileName(theOptions.get(DiskOptions.PAGES_FILENAME))
                    .singlePage()
                    .fileSize(theOptions.get(DiskOptions.FILESIZE))
                    .pageSize(theOptions.get(DiskOptions.PAGESIZE));
        }


        /**
         * Ignores the id and serializes the value with the false flag through the current ValueIO.
         * It is used for the STANDARD and SPECIALS passes.
         */
        private final ValueWriter mValueWriter = new ValueWriter() {
            @Override
            public ByteOutput writeValue(long theId, Value theValue) throws IOException {
                return getValueIO().write(theValue, dict, false);
            }
        };

        /**
         * Runs the namespace pass first, and that pass also counts the values of every step. Each
         * later step with a nonzero count gets a new value file sized by the values loaded so far.
         * For example, with 10 namespaces, 100 standard values and 0 specials, STANDARD runs with
         * initializeValueFile(10, lastId), the count becomes 110, and SPECIALS is skipped.
         */
        @Override
        public void loadDictionary(final IndexBackup theBackup,
                                   final PrintStream theOutput,
                                   final CancellationPoint theCancellationPoint) {
            try {

                LongMultiset aCounts = new HPPCLongMultiset(new LongLongHashMap());

                long aValueCount = theBackup.getValueCount();

                // The namespace pass writes into the value file the constructor opened; later
                // passes replace it.
                long aLastRequestedId = processNameSpaces(theOutput, theCancellationPoint, theBackup, aCounts, aValueCount);


                List<ProcessingStep> aProcessingSteps = ImmutableList.of(ProcessingStep.STANDARD, ProcessingStep.SPECIALS);



                long aCount = aCounts.count(ProcessingStep.NAMESPACES.ordinal());

                for (ProcessingStep aStep : aProcessingSteps) {
                    if (aCounts.count(aStep.ordinal()) == 0) {
                        continue;
                    }

                    initializeValueFile(aCount, aLastRequestedId);

                    // Math.max keeps the highest of the ids returned so far, which is passed to
                    // the next value file.
                    aLastRequestedId = Math.max(loadValues(theOutput, theCancellationPoint, mValueWriter, theBackup, aStep, aValueCount, null), aLastRequestedId);

                    aCount += aCounts.count(aStep.ordinal());
                }
            } catch (IOException theE) {
                // Checked IOExceptions are rethrown unchecked, because the interface method
                // declares none.
                throw Utilities.rethrow(theE);
            }
        }

        /**
         * Loads the NAMESPACES step and fills theCounts with every step's count. Its writer
         * fetches the ValueIO once and wraps IOExceptions so they can cross the writer interface.
         */
        private long processNameSpaces(PrintStream theOutput, CancellationPoint theCancellationPoint, IndexBackup theBackup, LongMultiset theCounts, long theValueCount) {

            return loadValues(theOutput, theCancellationPoint, new ValueWriter() {
                final ValueIO mValueIO = getValueIO();

                @Override
                public ByteOutput writeValue(long theId, Value theValue) {

                    try {
                        return mValueIO.write(theValue, dict, false);
                    } catch (IOException theE) {
                        throw Utilities.rethrow(theE);
                    }
                }
            }, theBackup, ProcessingStep.NAMESPACES, theValueCount, theCounts);
        }


        /**
         * The current value file is closed before its replacement is opened. CF_SIZE is set only
         * on a copy, so the builder's own options keep their value.
         */
        private void initializeValueFile(long theDictionarySize, long theTheLastRequestedId) throws IOException {
            dict.mValueFile.close();

            Metadata aOptions = options.copy();
            aOptions.set(CF_SIZE, theDictionarySize);

            dict.mValueFile = new RestoreBulkLoadValueFile(dict,
                                                           mDb.valueTable(),
                                                           aOptions,
                                                           mDir.getRootDir(),
                                                           theTheLastRequestedId);
        }


        /**
         * Reads the whole backup on each call and handles only values of theCurrentStep. Each
         * value is written to the value file under its id, and a hash-plus-id record is queued for
         * external sorting. The sorted records then go into SST files. It returns the id of the
         * last matching value in backup order, or 255 when none match.
         */
        private long loadValues(PrintStream theOutput,
                                        CancellationPoint theCancellationPoint,
                                        ValueWriter theValueWriter,
                                        IndexBackup theBackup, ProcessingStep theCurrentStep, long theValueCount, LongMultiset theCounts) {

            ProgressMonitor aMonitor = ProgressMonitor.builder(theCurrentStep.mRestoringTitle).
                    maxProgress(theValueCount).
                    output(theOutput).
                    reportIntervalPercent(theValueCount > 1_000_000L ? 1 : 10).
                    build();
            long aCount = 0;
            long aLastRequestedId = 255;

            PageManager aPageManager = null;
            ExternalSorter<byte[]> aSorter = null;
            PageManagerBuilder aPageManagerBuilder = null;

            BufferList<byte[]> aBufferList = BufferLists.fixed(SORTING_CHUNK_SIZE);

            try (final CloseableIterator<ObjectLongCursor<Value>> aValues = theBackup.getValues()) {


                aPageManagerBuilder = createPages(options);

                // The page file is named "dictionary" no matter what the PAGES_FILENAME option
                // holds.
                aPageManager = aPageManagerBuilder.fileName("dictionary").build(mDir);

                Options theOptions = Options.of(IndexUpdateOptions.ESTIMATED_SIZE, SORTING_CHUNK_SIZE);
                aSorter = new DiskExternalSorter<>(aPageManager.createTempManager(),
                                                   theOptions,
                                                   new ByteArrayCompressor(DICTIONARY_VALUE_SIZE),
                                                   (left, right) -> {
                                                       // Records are compared as unsigned bytes over all
                                                       // but the trailing 8-byte id, with ties broken by
                                                       // length. Since records are all 28 bytes, equal
                                                       // hashes compare equal. For example, a first byte of
                                                       // 0x7F sorts before 0x80, while signed comparison
                                                       // would put 0x80 (-128) first.
                                                       int minLength = Math.min(left.length - 8, right.length - 8);

                                                       for (int i = 0; i < minLength; i++) {
                                                           int result = UnsignedBytes.compare(left[i], right[i]);

                                                           if (result != 0) {
                                                               return result;
                                                           }
                                                       }

                                                       return left.length - right.length;
                                                   });

                while (aValues.hasNext()) {
                    ObjectLongCursor<Value> aEntry = aValues.next();

                    long aId = aEntry.value;
                    Value aValue = aEntry.key;

                    ProcessingStep aStep = getStep(aValue);

                    // Counting happens before the step filter, so one pass with a non-null
                    // multiset counts values of all steps.
                    if (theCounts != null) {
                        theCounts.increment(aStep.ordinal());
                    }

                    if (aStep != theCurrentStep) {
                        continue;
                    }

                    aLastRequestedId = aId;

                    aCount++;

                    ByteOutput aByteOutput = theValueWriter.writeValue(aId, aValue);

                    dict.mValueFile.write(aByteOutput, aId);

                    // Hashes the same serialized bytes that went to the value file, so the key
                    // matches what the constructor's SHA-1 hasher would produce.
                    byte[] aHashBytes = Hasher.SHA1.hash(aByteOutput.data, aByteOutput.length);

                    // Each record needs its own array because the buffer list keeps the reference
                    // until the chunk is sorted. The 20 SHA-1 bytes are written first, then the
                    // 8-byte id, which fills all 28 bytes.
                    ByteOutput aOutput = new ByteOutput(new byte[DICTIONARY_VALUE_SIZE], 0);

                    aOutput.write(aHashBytes);
                    aOutput.writeLong(aId);

                    // When add reports true, the chunk is handed to the sorter and the buffer is
                    // cleared for reuse.
                    if (aBufferList.add(aOutput.data)) {
                        aSorter.values(aBufferList);
                        aBufferList.clear();
                    }

                    theCancellationPoint.check();

                    aMonitor.increment(1);
                }

                // Flushes the last partial chunk. It is not cleared because the buffer is not used
                // again.
                if (aBufferList.size() > 0) {
                    aSorter.values(aBufferList);
                }

                // finish() comes before dumpToSstFile calls sort(), so every chunk is included.
                aSorter.finish();


                aMonitor.stop();

                final ProgressMonitor aDumpingMonitor = ProgressMonitor.builder(theCurrentStep.mWritingTitle)
                                                                       .maxProgress(aCount)
                                                                       .output(theOutput)
                                                                       .reportIntervalPercent(aCount > 1_000_000L ? 1 : 10)
                                                                       .build();
                // SST records are written before the value file is persisted. Any exception below
                // is rethrown unchecked, and the finally block releases the sorter and pages
                // either way.
                dumpToSstFile(aSorter, aDumpingMonitor);
                dict.mValueFile.persist();
            } catch (Exception theE) {
                throw Utilities.rethrow(theE);
            } finally {
                closeResources(aPageManager, aPageManagerBuilder, aSorter);
            }

            return aLastRequestedId;
        }

        /**
         * IRIs with a non-empty local name are STANDARD only when URI compression is on; otherwise
         * they are NAMESPACES. A non-language literal shorter than the compression threshold is
         * SPECIALS when its datatype has no builtin index (UDF counts as -1) and literal type
         * compression is on. Example: label "abc" with threshold 10 and a UDF datatype gives
         * SPECIALS. Other literals and blank nodes are STANDARD, and any other value is SPECIALS.
         */
        private ProcessingStep getStep(Value theValue) {
            if (theValue instanceof IRI) {
                IRI uri = (IRI) theValue;
                String localName = uri.localName();
                if (getValueIO().isCompressURIs() && localName.length() > 0) {
                    return ProcessingStep.STANDARD;
                }
                return ProcessingStep.NAMESPACES;
            } else if (theValue instanceof Literal) {
                Literal theLiteral = (Literal) theValue;
                String label = theLiteral.label();
                Datatype aBuiltInDt = theLiteral.datatype();
                if (!Literal.isLanguageLiteral(theLiteral) && label.length() < getValueIO().getCompressLiteralThreshold()) {

                    byte datatypeIndex = aBuiltInDt != Datatype.UDF ? BuiltinDatatypes.getIndex(aBuiltInDt) : (byte) -1;
                    if (datatypeIndex < 0 && getValueIO().getCompressLiteralTypes()) {
                        return ProcessingStep.SPECIALS;
                    }
                }

                return ProcessingStep.STANDARD;
            } else if (theValue instanceof BNode) {
                return ProcessingStep.STANDARD;
            }
            return ProcessingStep.SPECIALS;
        }

        /**
         * Closes in order: page manager, then builder, then sorter. Nulls are skipped, so this
         * also works when setup failed partway, and exceptions are rethrown unchecked.
         */
        private void closeResources(PageManager thePageManager, PageManagerBuilder thePageManagerBuilder, ExternalSorter<byte[]> theSorter) {
            try {
                if (thePageManager != null) {
                    thePageManager.close();
                }

                if (thePageManagerBuilder != null) {
                    thePageManagerBuilder.clear();
                }

                if (theSorter != null) {
                    theSorter.close();
                }

            } catch (IndexException | IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }

        /**
         * Adds records in the sorter's order, since SST files take keys in ascending order. A file
         * is rolled over after SST_FILE_SIZE records: finish, commit to the dictionary store,
         * dispose, then open the next file with a higher counter. The monitor is stopped and the
         * current writer disposed in the finally block.
         */
        private void dumpToSstFile(ExternalSorter<byte[]> theSorter, ProgressMonitor theMonitor) throws IndexException {

            Iterator<byte[]> aIterator = theSorter.sort();
            int aCount = 0;

            DictionarySstFileWriter aSstFileWriter = createDictionarySstFileWriter(aCount);

            try {
                long aIteration = 0;

                while (aIterator.hasNext()) {
                    // The check runs before each add, so a file is closed only when another record
                    // is waiting. A file that ends exactly at the limit is committed by the check
                    // after the loop.
                    if (aIteration == SST_FILE_SIZE) {
                        aSstFileWriter.finish();
                        aSstFileWriter.commit(mDb.dictionary());
                        aSstFileWriter.dispose();
                        aCount++;
                        aSstFileWriter = createDictionarySstFileWriter(aCount);
                        aIteration = 0;
                    }

                    aSstFileWriter.add(aIterator.next());

                    theMonitor.increment(1);
                    aIteration++;
                }

                // With no records at all, the first writer is never finished or committed, only
                // disposed.
                if (aIteration > 0) {
                    aSstFileWriter.finish();
                    aSstFileWriter.commit(mDb.dictionary());
                }
            } finally {
                theMonitor.stop();
                aSstFileWriter.dispose();
            }
        }

        /**
         * The file name combines the current time in milliseconds and the counter. Any existing
         * file of that name is deleted first. The writer uses a 1 MB memory buffer and LZ4
         * compression.
         */
        private DictionarySstFileWriter createDictionarySstFileWriter(int theCount) {
            final Path aSstFilePath = mDir.getRootDir().resolve("dictionary_sst_file" + System.currentTimeMillis() + "_" + theCount + ".sst");

            try {
                Files.deleteIfExists(aSstFilePath);
            } catch (IOException theE) {
                throw Exceptions.rethrowChecked(theE);
            }

            return mDb.dictionary().newDictionarySstFileWriter(aSstFilePath.toAbsolutePath().toString(), SST_MEMORY_BUFFER_SIZE, IndexOptions.CompressionType.LZ4.value());
        }

        /**
         * Removing CREATE_MODE makes the reopened dictionary take the read-write path. The
         * builder's dictionary is closed first, and its estimated size is stored in CF_SIZE. The
         * result is this legacy class, reached through the dictionary store's owning database, and
         * IOExceptions are wrapped in RuntimeException.
         */
        @Override
        public MappingDictionary build() {
            options.remove(CREATE_MODE);
            try {
                dict.close();
                options.set(CF_SIZE, dict.mValueFile.estimatedSize());
                return new RocksHashDictionary(dict.mDictStore.getOwningDatabase(), mDir, options);
            } catch (IOException theE) {
                throw new RuntimeException(theE);
            }
        }

        /**
         * The value writers and getStep use this ValueIO, so serialization and step choice follow
         * the inner dictionary's settings.
         */
        @Override
        public ValueIO getValueIO() {
            return dict.getValueIO();
        }
    }
}
