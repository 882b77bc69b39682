package com.selrobex.drasator.dht.rocks;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.dht.dictionary.BaseHashDictionary;
import com.selrobex.drasator.dht.dictionary.DictionaryCaches;
import com.selrobex.drasator.dht.dictionary.MMapValueFile;
import com.selrobex.drasator.dht.dictionary.RestoreValueFile;
import com.selrobex.drasator.dht.dictionary.ValueFile;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.drasator.stark.Values;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The dictionary of a new database (RocksHashDictionary, as the bulk loader leaves it) on the native store, whose
 * dictionary block cache is strict as the server sets it.
 */
public class RocksHashDictionaryTest {

	@Rule
	public final TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * A restored value file whose records end exactly on a segment boundary writes that whole segment.
	 */
	@Test
	public void restoreWritesASegmentFilledToItsEnd() throws Exception {
		final File aFile = mTmp.newFile("values");
		final RestoreValueFile aValues = new RestoreValueFile(null, aFile, Metadata.create().set(ValueFile.SEGMENT_SIZE, 512));
		final byte[] aRecord = new byte[256];
		Arrays.fill(aRecord, (byte) 7);
		try {
			aValues.write(new ByteOutput(aRecord), 256);
			aValues.persist();
		}
		finally {
			aValues.close();
		}
		assertArrayEquals(aRecord, Arrays.copyOfRange(Files.readAllBytes(aFile.toPath()), 256, 512));
	}

	/**
	 * Closing a memory mapped value file closes the file it opened.
	 */
	@Test
	public void closingAMappedValueFileClosesItsFile() throws Exception {
		final var aValues = new MMapValueFile(null, mTmp.newFile("mapped"), Metadata.create().set(ValueFile.SEGMENT_SIZE, 512)) {
			final FileChannel mFile = channel;
		};
		aValues.close();
		assertFalse(aValues.mFile.isOpen());
	}

	/**
	 * Looking up a literal of a datatype the dictionary has never seen finds nothing and leaves the datatype out.
	 */
	@Test
	public void lookingUpALiteralDoesNotAddItsDatatype() throws Exception {
		final NativeStorageKernel aKernel = NativeStorageKernel.open(NativeStorageKernel.newOptions(mTmp.newFolder("data").toString()), new CancellationManager());
		try {
			final NativeDatabase aDb = aKernel.createDatabase("db", new TxnImpl(10, IsolationLevel.SNAPSHOT_ISOLATION, Txn.State.ACTIVE, true));
			final Metadata aOptions = Metadata.create().set(BaseHashDictionary.DICT_CACHES, new DictionaryCaches(new DrasatorConfiguration()));
			final MappingDictionary aDict = RocksHashDictionary.read(aDb, new DiskDirectory(mTmp.newFolder("dict"), new ChannelFile.Factory()), aOptions, true);
			try {
				assertEquals(-3L, aDict.getID(Values.literal("1", Values.iri("urn:dt"))));
				assertEquals(-3L, aDict.getID(Values.iri("urn:dt")));
			}
			finally {
				aDict.close();
			}
		}
		finally {
			aKernel.dispose();
		}
	}

	/**
	 * Another database's creation empties the dictionary block cache while the IRIs of this one are read: each
	 * read, and its namespace's, still answers (a namespace read failed, and the IRI came back "null" + its local name).
	 */
	@Test
	public void readsIRIsWhileTheBlockCacheIsCleanedUp() throws Exception {
		final NativeStorageKernel aKernel = NativeStorageKernel.open(NativeStorageKernel.newOptions(mTmp.newFolder("data").toString())
		                                                                                .setStrictDictionaryBlockCacheCapacity(true), new CancellationManager());
		try {
			final NativeDatabase aDb = aKernel.createDatabase("db", new TxnImpl(10, IsolationLevel.SNAPSHOT_ISOLATION, Txn.State.ACTIVE, true));
			final Metadata aOptions = Metadata.create().set(BaseHashDictionary.DICT_CACHES, new DictionaryCaches(new DrasatorConfiguration()));
			final DiskDirectory aDir = new DiskDirectory(mTmp.newFolder("dict"), new ChannelFile.Factory());
			final MappingDictionary aWritten = RocksHashDictionary.read(aDb, aDir, aOptions, true);
			final long[] aIds = new long[5000];
			for (int i = 0; i < aIds.length; i++) {
				aIds[i] = aWritten.add(Values.iri("urn:ns" + i + ":Person"));
			}
			aWritten.close();
			aDb.valueTable().flush();
			// read afresh, from the store's files through the block cache
			final MappingDictionary aDict = RocksHashDictionary.read(aDb, aDir, aOptions.copy(), true);
			final AtomicBoolean aDone = new AtomicBoolean();
			final CompletableFuture<Void> aCleanups = CompletableFuture.runAsync(() -> {
				while (!aDone.get()) {
					aDb.dictionary().cleanupBlockCache();
				}
			});
			try {
				for (int i = 0; i < aIds.length; i++) {
					assertEquals("urn:ns" + i + ":Person", String.valueOf(aDict.getValue(aIds[i])));
				}
			}
			finally {
				aDone.set(true);
				aCleanups.join();
				aDict.close();
			}
		}
		finally {
			aKernel.dispose();
		}
	}
}
