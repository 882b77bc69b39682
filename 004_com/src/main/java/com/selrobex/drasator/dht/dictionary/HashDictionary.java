/*
 * Maps values to ids on disk: a paged hash table keyed by the hash of each value's bytes stores
 * the id, and a separate value file holds the values. The constructor picks the hasher, loads or
 * creates the collision map (.hcf), chooses a value file kind from the create mode, and then
 * builds the .key table. In READ mode with auto repair on, a failed table build is followed by
 * repair, which rebuilds the table from the value file. Builder opens a dictionary in BUILD mode
 * for loading, and build() closes it and reopens it without a create mode.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.dht.HashFunctions;
import com.selrobex.drasator.dht.impl.PagedDiskHashTableBuilder;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Preconditions;
import com.drasator.stark.Value;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dictionary built on top of a hash table and streaming values file
 */
public class HashDictionary extends BaseHashDictionary {

	/**
	 * Defaults to READ, so a plain open expects an existing dictionary. BUILD makes builder()
	 * clear the index file.
	 */
	public static final ConfigProperty<CreateMode> CREATE_MODE =
	    MetaProperty.config("index.dictionary.create.mode", CreateMode.READ)
	                .diskIndex()
	                .temporary()
		            .creatable()
		            .build();

	/**
	 * Consulted only when the index table fails to build. It has an effect only in READ mode,
	 * because every other mode rethrows.
	 */
	@SuppressWarnings("deprecation")
	private static final ConfigProperty<Boolean> AUTO_REPAIR =
		MetaProperty.config("index.dictionary.auto.repair", true)
		            .temporary()
		            .creatable()
		            .build();

  private static final PagedDiskHashTableBuilder.PageType DEFAULT_PAGE_TYPE = PagedDiskHashTableBuilder.PageType.DIRECT;

	public static final int MAGIC = 0x548DF197;

	public static final int VERSION = 4;

	@SuppressWarnings("hiding")
	private static final Logger LOGGER = LoggerFactory.getLogger(HashDictionary.class);

	private Path mIndexFile;

	public HashDictionary(final Directory theDirectory, final Metadata options) throws IOException {
		super(options);

		Preconditions.checkArgument(theDirectory instanceof DiskDirectory,
		                            "Expecting a disk directory but got " + theDirectory);

		DiskDirectory aDiskDirectory = (DiskDirectory) theDirectory;

		// Uses MURMUR when dictionary minimization is on and SHA1 otherwise. An existing collision
		// file can override this choice below.
		hasher = options.is(DiskOptions.DICT_MINIMIZE) ? Hasher.MURMUR : Hasher.SHA1;

		String aFileName = DiskOptions.DICT_FILENAME.getDefaultValue();
		Path aCollisionFile = aDiskDirectory.getRootDir().resolve(aFileName + ".hcf");
		if (Files.exists(aCollisionFile)) {
			mCollisionMap = DiskCollisionMap.read(aCollisionFile);

			// A stored hasher id above zero wins over the option, so keys of an existing
			// dictionary are hashed the same way they were written.
			if (mCollisionMap.hasherId() > 0) {
				hasher = Hasher.forID(mCollisionMap.hasherId());
			}
		}
		else {
			mCollisionMap = new DiskCollisionMap(VERSION, aCollisionFile, hasher.id());
		}

		mIndexFile = aDiskDirectory.getRootDir().resolve(aFileName + ".key");

		Path aValueFile = aDiskDirectory.getRootDir().resolve(aFileName + ".val");

		CreateMode aCreateMode = options.get(CREATE_MODE);
		boolean bulkLoad = (aCreateMode == CreateMode.BUILD);

		// RESTORE always uses the restore value file, whatever the hasher.
		if (aCreateMode == CreateMode.RESTORE) {
			mValueFile = new RestoreValueFile(this, aValueFile.toFile(), options);
		}
		else {
			// a collision free hasher lets a fresh build use the bulk load value file,
			// otherwise values go to a memory mapped file
			if (hasher.isCollisionFree() && bulkLoad) {
				mValueFile = new BulkLoadValueFile(this, aValueFile, options);
			}
			else {
				mValueFile  = new MMapValueFile(this, aValueFile.toFile(), options);
			}
		}

		PagedDiskHashTableBuilder aBuilder = builder(options);

		// Fixed-length hashes set a fixed key size of bits()/8 bytes, so a 160-bit hash gives
		// 20-byte keys. Other hashers store compact entries instead.
		if (hasher.isFixedLength()) {
			aBuilder.fixedKeyLength(hasher.bits() / 8);
		}
		else {
			aBuilder.compactEntry(true);
		}

		try {
			mIndexMap = aBuilder.build();
		}
		catch (Exception e) {
			// A build failure is fatal when auto repair is off or the mode is not READ. The value
			// file is closed first, and then the original exception is rethrown.
			if (!options.is(AUTO_REPAIR) || aCreateMode != CreateMode.READ) {
				closeValueFile(e);
				throw e;
			}

			LOGGER.warn("Dictionary is corrupted, will try to repair automatically", e);
			try {
				repair();
			}
			catch (Exception re) {
				closeValueFile(re);
				throw re;
			}
		}
	}

	/**
	 * Any close error is attached as suppressed to the given cause, so the original failure stays
	 * the one that is thrown.
	 */
	private void closeValueFile(Exception theCause) {
		try {
			mValueFile.close();
		}
		catch (Exception ce) {
			theCause.addSuppressed(ce);
		}
	}

	/**
	 * Rebuilds the index from the value file. It clears the .key table, then re-serializes each
	 * stored value with the value IO, hashes those bytes, and puts hash to id, with the id
	 * serialized by VAL_SERIALIZER. It then persists the table and sets isRepaired.
	 */
	@Override
	public void repair() throws IOException {
		ProgressMonitor pm = ProgressMonitor.create("Repairing dictionary",
		                                            mValueFile.estimatedSize(),
		                                            IoBuilder.forLogger(HashDictionary.class).buildPrintStream());

		// Apart from CREATE_MODE, the options read by builder() come from this single-entry
		// Metadata, not from the dictionary's own options.
		mIndexMap = builder(Metadata.of(CREATE_MODE, CreateMode.BUILD))
						.clear(true)
						.build();

		Iterator<ObjectLongCursor<Value>> iterator = mValueFile.iterator();
		while (iterator.hasNext()) {
			ObjectLongCursor<Value> aCursor = iterator.next();
			// Progress is counted one value at a time against the value file's estimated size.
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
	 * Build strategy for the disk dictionary.
	 */
	public enum CreateMode {

		/**
		 * Build a new dictionary; the index file is cleared on open.
		 */
		BUILD,

		/**
		 * Restore a previously created dictionary using a restore value file.
		 */
		RESTORE,

		/**
		 * Open an existing dictionary; a corrupted index may be repaired automatically.
		 */
		READ
	}


	/**
	 * Loader for a new dictionary. It sets CREATE_MODE to BUILD unless the options already name a
	 * mode, so the index is cleared on open and a collision-free hasher gets the bulk load value
	 * file.
	 */
	public static final class Builder implements MappingDictionaryBuilder {
		private final HashDictionary dict;
		private final Directory dir;
		private final Metadata options;

		public Builder(Directory dir, Metadata options) throws IOException {
			this.dir = dir;
			this.options = options.copy();

			if (!this.options.contains(CREATE_MODE)) {
				this.options.set(CREATE_MODE, CreateMode.BUILD);
			}

			this.dict = new HashDictionary(dir, this.options);
		}

		@Override
		public long add(Value theValue) {
			return dict.getOrAddID(theValue, true);
		}

		@Override
		public void persist() throws IOException {
			dict.persist();
		}

		/**
		 * Fails when getOrAddUncached returns an id other than theID; for example, if 9 was
		 * requested and 7 came back, this throws.
		 */
		@Override
		public void add(Value theValue, long theID) throws IllegalArgumentException {
			long aId = dict.getOrAddUncached(theValue, true, theID);
			if (aId != theID) {
				throw new IllegalArgumentException("ID already exists for " + theValue);
			}
		}

		@Override
		public long size() {
			return dict.size();
		}

		/**
		 * Closes the loading dictionary and reopens it with CREATE_MODE removed, so it opens under
		 * the READ default and the index is not cleared. An IOException is wrapped in a
		 * RuntimeException.
		 */
		@Override
		public HashDictionary build() {
			HashDictionary aDict = dict;

			try {
				aDict.close();
				options.remove(CREATE_MODE);
				aDict = new HashDictionary(dir, options);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

			return aDict;
		}

		@Override
		public void dispose() {
			dict.dispose();
		}

		@Override
		public ValueIO getValueIO() {
			return dict.getValueIO();
		}

		@Override
		public long getID(Value theValue) {
			return dict.getID(theValue);
		}
	}

	/**
	 * Table settings shared by the constructor and repair. The table is cleared only in BUILD,
	 * opened read-only when DICT_MODE is READ_ONLY, and starts at 1 << 16 = 65536 bytes. The hash
	 * function is the identity, because keys are already hash bytes.
	 */
	private PagedDiskHashTableBuilder builder(Metadata options) {
		return new PagedDiskHashTableBuilder(mIndexFile)
						.clear(options.get(CREATE_MODE) == CreateMode.BUILD)
		        .pageType(DEFAULT_PAGE_TYPE)
		        .persistBeforeClose(false)
		        .readOnly(options.get(DictionaryMode.DICT_MODE) == DictionaryMode.READ_ONLY)
		        .pageSizeInBytes(options.get(DiskOptions.DICT_PAGE_SIZE))
		        .initTableSizeInBytes(1 << 16)
		        .overflowRatioThreshold(0.35f)
		        .fillRatioThreshold(0.95f)
		        .hashFunction(HashFunctions.IDENTITY)
		        .progressOutput(options.get(IndexOptions.PROGRESS_OUTPUT));
	}
}
