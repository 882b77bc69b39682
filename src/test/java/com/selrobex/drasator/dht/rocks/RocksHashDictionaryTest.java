package com.selrobex.drasator.dht.rocks;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.dht.dictionary.BaseHashDictionary;
import com.selrobex.drasator.dht.dictionary.DictionaryCaches;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.drasator.stark.Values;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.NativeDatabase;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * The dictionary of a new database (RocksHashDictionary, as the bulk loader leaves it) on the native store, whose
 * dictionary block cache is strict as the server sets it.
 */
public class RocksHashDictionaryTest {

	@Rule
	public final TemporaryFolder mTmp = new TemporaryFolder();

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
