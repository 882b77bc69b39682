/*
 * Builds a value-to-id dictionary on two stores of a native database: the value table, wrapped by
 * one of three value-file classes, and the dictionary store, wrapped by a hash table that maps the
 * hash of each value's serialized bytes to its id. The constructor picks the hasher, loads or
 * creates an on-disk collision map, and chooses the value file from the create mode. If opening
 * the hash table fails, repair rebuilds it from the value file. Builder opens a dictionary in
 * build mode and forwards adds to it; build closes it and reopens a new instance without the
 * create mode.
 */
package com.selrobex.drasator.dht.rocks;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.dht.dictionary.BaseHashDictionary;
import com.selrobex.drasator.dht.dictionary.DictionaryMode;
import com.selrobex.drasator.dht.dictionary.DiskCollisionMap;
import com.selrobex.drasator.dht.dictionary.HashDictionary;
import com.selrobex.drasator.dht.dictionary.Hasher;
import com.selrobex.drasator.dht.dictionary.RestoreBulkLoadValueFile;
import com.selrobex.drasator.dht.dictionary.RocksBulkLoadValueFile;
import com.selrobex.drasator.dht.dictionary.RocksValueFile;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Preconditions;
import com.drasator.stark.Value;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A hash dictionary backed by RocksDB stores.
 *
 */
public class RocksHashDictionary extends BaseHashDictionary {

    /**
     * The parallelism of the hash table rebuilt during a repair
     */
    private static final int CONCURRENCY_LEVEL = 16;

    /**
     * The estimated size of the value file, recorded when a dictionary is built.
     */
    public static final ConfigProperty<Long> CF_SIZE = MetaProperty.<Long>config("rocksdb.cf_size", 0L).build();

    /**
     * The default logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RocksHashDictionary.class);

    private final NativeKVStore mDictStore;

    public static RocksHashDictionary read(final NativeDatabase theDb, final Directory theDirectory, Metadata options) throws IOException {
        return new RocksHashDictionary(theDb, theDirectory, options);
    }

    private RocksHashDictionary(final NativeDatabase theDb, final Directory theDirectory, Metadata options) throws IOException {
        super(options);
        Preconditions.checkArgument(theDirectory instanceof DiskDirectory, "Expecting a disk directory but got " + theDirectory);
        DiskDirectory diskDirectory = (DiskDirectory) theDirectory;

        // The default comes from DICT_MINIMIZE, but a collision file with a positive hasher id
        // overrides it, so an existing dictionary keeps the hasher it was written with.
        hasher = options.is(DiskOptions.DICT_MINIMIZE) ? Hasher.MURMUR : Hasher.SHA1;

        String fileName = DiskOptions.DICT_FILENAME.getDefaultValue();
        Path collisionFile = diskDirectory.getRootDir().resolve(fileName + ".hcf");
        if (Files.exists(collisionFile)) {
            mCollisionMap = DiskCollisionMap.read(collisionFile);
            if (mCollisionMap.hasherId() > 0) {
                hasher = Hasher.forID(mCollisionMap.hasherId());
            }
        } else {
            // With no collision file, a new map records the current hasher's id, which lets a
            // later open restore that hasher through the check above.
            mCollisionMap = new DiskCollisionMap(4, collisionFile, hasher.id());
        }

        // the value file depends on the create mode and on whether the hasher is collision free
        boolean isBulkMode;
        NativeKVStore vtStore = theDb.valueTable();
        NativeKVStore dictStore = theDb.dictionary();
        HashDictionary.CreateMode createMode = (HashDictionary.CreateMode) options.get(HashDictionary.CREATE_MODE);
        boolean bulkLoad = createMode == HashDictionary.CreateMode.BUILD;
        // RESTORE always takes the bulk path, whatever the hasher.
        if (createMode == HashDictionary.CreateMode.RESTORE) {
            mValueFile = new RestoreBulkLoadValueFile(this, vtStore, options, diskDirectory.getRootDir());
            isBulkMode = true;
        } else if (hasher.isCollisionFree() && bulkLoad) {
            mValueFile = new RocksBulkLoadValueFile(this, vtStore, options, diskDirectory.getRootDir());
            isBulkMode = true;
        } else {
            DictionaryMode mode;
            if (bulkLoad) {
                // A build whose hasher may collide uses WRITE_READ rather than WRITE. Any mode
                // other than BUILD or RESTORE, including none, uses READ_WRITE.
                mode = hasher.isCollisionFree() ? DictionaryMode.WRITE : DictionaryMode.WRITE_READ;
            } else {
                mode = DictionaryMode.READ_WRITE;
            }
            // The mode is stored in the options before the value file is created, because the
            // options are handed to its constructor.
            options.set(DictionaryMode.DICT_MODE, mode);
            mValueFile = new RocksValueFile(this, vtStore, options, diskDirectory.getRootDir());
            isBulkMode = false;
        }

        // Assigned before the hash table is opened, because repair() in the catch below builds its
        // new table on mDictStore.
        mDictStore = dictStore;

        try {
            Integer parallelism = (Integer) options.get(DiskOptions.DICTIONARY_PARALLELISM);
            // A missing parallelism option defaults to 64. isBulkMode tells the table whether a
            // bulk value file was chosen above.
            mIndexMap = new RocksHashTable(dictStore, (parallelism == null ? 64 : parallelism), isBulkMode);
        } catch (Exception e) {
            // Any exception while opening is treated as corruption, and the table is rebuilt
            // instead of the error being passed on.
            LOGGER.error("Corrupted disk hash table, repair required");
            repair();
        }
    }

    @Override
    public void repair() throws IOException {
        ProgressMonitor pm = ProgressMonitor.create("Repairing dictionary", mValueFile.estimatedSize(), IoBuilder.forLogger(RocksHashDictionary.class).buildPrintStream());
        // The rebuilt table uses the fixed concurrency level and no bulk flag.
        mIndexMap = new RocksHashTable(mDictStore, CONCURRENCY_LEVEL);
        Iterator<ObjectLongCursor<Value>> iterator = mValueFile.iterator();
        while (iterator.hasNext()) {
            ObjectLongCursor<Value> cursor = iterator.next();
            pm.increment(1);
            // Each stored value is serialized again with theAdd true, so namespace and datatype
            // IRIs get ids instead of making write return null. The hash of those bytes becomes
            // the key for the stored id.
            ByteOutput bytes = mValueFile.io().write(cursor.key, this, true);
            byte[] hashBytes = hasher.hash(bytes.data, bytes.length);
            mIndexMap.put(hashBytes, VAL_SERIALIZER.serialize(cursor.value));
        }

        pm.stop();
        LOGGER.warn("Dictionary repaired, persisting results");
        // The table is persisted only after every entry has been re-inserted, and isRepaired is
        // set only after the persist succeeds.
        mIndexMap.persist();
        this.isRepaired = true;
    }

    public static class Builder implements MappingDictionaryBuilder {
        private final RocksHashDictionary dict;
        private final Metadata options;
        private final Directory mDir;

        public Builder(NativeDatabase db, Directory theDirectory, final Metadata theOptions) throws IOException {
            mDir = theDirectory;
            // The options are copied so that removing CREATE_MODE in build() does not change the
            // caller's metadata. BUILD is the default only when the caller gave no mode.
            options = theOptions.copy();
            if (!options.contains(HashDictionary.CREATE_MODE)) {
                options.set(HashDictionary.CREATE_MODE, HashDictionary.CreateMode.BUILD);
            }
            dict = new RocksHashDictionary(db, theDirectory, options);
        }

        @Override
        public long add(Value value) {
            return dict.add(value);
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

        @Override
        public MappingDictionary build() {
            // With no create mode, the reopened instance takes the READ_WRITE branch. For example,
            // createMode is null, so bulkLoad is false and RESTORE does not match.
            options.remove(HashDictionary.CREATE_MODE);
            try {
                dict.close();
                // The estimated size is recorded after close and before the reopen, so the new
                // instance's options carry CF_SIZE.
                options.set(RocksHashDictionary.CF_SIZE, dict.mValueFile.estimatedSize());
                return new RocksHashDictionary(dict.mDictStore.getOwningDatabase(), mDir, options);
            } catch (IOException e) {
                // build() declares no checked exceptions, so an IOException from closing or
                // reopening is wrapped.
                throw new RuntimeException(e);
            }
        }
    }
}
