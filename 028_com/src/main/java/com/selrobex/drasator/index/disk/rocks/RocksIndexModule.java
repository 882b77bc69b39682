/*
 * Wires the Rocks-backed storage into the injector. configure() binds the disk statistics factory,
 * the reader sets, the file factory and the transaction store, and registers the option classes.
 * Two singleton providers build the native storage kernel from the configuration and expose its
 * transaction store. Requests for TransactionStore therefore resolve through
 * MutableTransactionStore to the store that the one kernel owns. The kernel provider creates its
 * directories under drasator.home and ties the kernel's disposal to the lifecycle's shutdown.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.lifecycle.Lifecycle;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.TransactionStore;
import com.selrobex.mvcc.api.oracle.TimestampGenerator;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.disk.DefaultDiskIndexReader;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.statistics.RocksCharacteristicSetsStatistics;
import com.selrobex.drasator.index.disk.statistics.StatisticsMetadata;
import com.selrobex.drasator.index.io.Reader;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.spi.annotations.Disk;
import com.selrobex.drasator.spi.annotations.Memory;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class RocksIndexModule extends AbstractModule {
    @Override
    protected void configure() {
        // Anything that asks for the @Disk selectivity statistics factory gets the Rocks
        // characteristic-set statistics.
        bind(SelectivityStatistics.Factory.class).annotatedWith(Disk.class).to(RocksCharacteristicSetsStatistics.Factory.class);

        // The @Disk reader set holds two readers, the Rocks reader and the default disk reader;
        // both are added to one set.
        Multibinder<Reader> readerMultibinder = Multibinder.newSetBinder(binder(), Reader.class, Disk.class);
        readerMultibinder.addBinding().to(RocksIndexReader.class);
        readerMultibinder.addBinding().to(DefaultDiskIndexReader.class);
        // The kernel loads a memory database into Rocks too, so the Rocks reader also reads the @Memory indexes.
        Multibinder.newSetBinder(binder(), Reader.class, Memory.class).addBinding().to(RocksIndexReader.class);

        // The option classes are registered so that their metadata properties are known before any
        // index reads them.
        MetaProperties.register(DiskOptions.class);
        MetaProperties.register(StatisticsMetadata.class);

        // Disk files are served through the channel-based implementation.
        bind(DiskFile.Factory.class).to(ChannelFile.Factory.class);
        // This is a linked binding, so TransactionStore resolves to the MutableTransactionStore
        // from the singleton provider below.
        bind(TransactionStore.class).to(MutableTransactionStore.class);
    }

    /**
     * Exposes the loader type that RocksIndexBulkLoaderFactory builds, so callers can name it
     * without creating an instance.
     */
    public static Class<? extends IndexBulkLoader> getLoaderClass() {
        return RocksConcurrentIndexLoader.class;
    }

    /**
     * The store belongs to the kernel, so requesting it forces the kernel provider to run first.
     */
    @Provides
    @Singleton
    public MutableTransactionStore getTransactionStore(NativeStorageKernel theStorageKernel) {
        return theStorageKernel.getTransactionStore();
    }

    /**
     * Creates the single native kernel for the injector; an IOException from creating directories
     * or opening the kernel propagates to whoever triggers the injection.
     */
    @Provides
    @Singleton
    public NativeStorageKernel getStorageKernel(@Named("drasator.home") File drasatorHome,
                                                DrasatorConfiguration theConfiguration,
                                                TimestampGenerator theTimestampGenerator,
                                                CancellationManager theCancellationManager,
                                                Lifecycle theLifecycle)
            throws IOException {
        Path drasatorHomePath = drasatorHome.toPath();

        // Creates the data directory if it is missing and leaves it alone if it exists; the
        // returned path roots the kernel options.
        Path rocksDataDir = Files.createDirectories(
                drasatorHomePath.resolve("data")
        );

        // A separate scratch directory under the home, passed to the kernel at open time.
        Path rocksSstDataDir = Files.createDirectories(
                drasatorHomePath.resolve("tmp_sst_data")
        );

        // Read once here; it supplies the memory budget set in the chain below.
        final MemoryConfiguration aMemConfig = theConfiguration.getMemoryConfiguration();

        // The data directory is given as an absolute path. The remaining settings in the chain are
        // each copied from the configuration key whose name matches the setter.
        NativeStorageKernel.KernelOptions kernelOpts = NativeStorageKernel
                .newOptions(rocksDataDir.toAbsolutePath().toString());
        // The memory budget is the STARROCKS_SIZE share of the memory configuration, and the chain
        // is seeded with the generator's last timestamp. The key file paths are resolved against
        // drasator.home, so an absolute configured path is used as given.
        kernelOpts.setMemoryBudget(aMemConfig.getMemory(MemoryConfiguration.NativeComponent.STARROCKS_SIZE))
                .setMemoryMode(theConfiguration.get(DrasatorConfiguration.MEMORY_MODE))
                .setCacheIndexBlocks(theConfiguration.get(DrasatorConfiguration.ROCKS_CACHE_INDEX_BLOCKS))
                .setStrictBlockCacheCapacity(theConfiguration.get(DrasatorConfiguration.ROCKS_CACHE_STRICT_CAPACITY))
                .setBlockSize(theConfiguration.get(DrasatorConfiguration.ROCKS_BLOCK_SIZE_BYTES))
                .setCacheDictionaryIndexBlocks(theConfiguration.get(DrasatorConfiguration.ROCKS_CACHE_DICTIONARY_INDEX_BLOCKS))
                .setStrictDictionaryBlockCacheCapacity(theConfiguration.get(DrasatorConfiguration.ROCKS_DICTIONARY_CACHE_STRICT_CAPACITY))
                .setCacheTxnIndexBlocks(theConfiguration.get(DrasatorConfiguration.ROCKS_CACHE_TXN_INDEX_BLOCKS))
                .setStrictTxnBlockCacheCapacity(theConfiguration.get(DrasatorConfiguration.ROCKS_TXN_CACHE_STRICT_CAPACITY))
                .setGatherRocksNativeStatistics(theConfiguration.get(DrasatorConfiguration.ROCKS_STATISTICS_TIMING))
                .setNumCfLevels(theConfiguration.get(DrasatorConfiguration.ROCKS_CF_LEVELS))
                .setParallelism(theConfiguration.get(DrasatorConfiguration.ROCKS_PARALLELISM))
                .setBloomBitsPerKey(theConfiguration.get(DrasatorConfiguration.ROCKS_BLOOM_BITS_PER_KEY))
                .setCleanDuplicateDatabases(theConfiguration.get(DrasatorConfiguration.ROCKS_CLEAN_DUPLICATE_DATABASES))
                .setMaxWalSize(theConfiguration.get(DrasatorConfiguration.ROCKS_MAX_TOTAL_WAL_SIZE))
                .setInitialMatTimestamp(theTimestampGenerator.lastGeneratedTimestamp())
                .setInfoLogLevel(theConfiguration.get(DrasatorConfiguration.ROCKS_INFO_LOG_LEVEL))
                .setInfoLogMaxSize(theConfiguration.get(DrasatorConfiguration.ROCKS_INFO_LOG_MAX_SIZE))
                .setInfoLogKeepNum(theConfiguration.get(DrasatorConfiguration.ROCKS_INFO_LOG_KEEP_NUM))
                .setStarrocksEnableSnmp(theConfiguration.get(DrasatorConfiguration.ROCKS_ENABLE_SNMP))
                .setEnvOptionsMmapReads(theConfiguration.get(DrasatorConfiguration.ROCKS_ENVOPTIONS_USE_MMAP_READS))
                .setEnvOptionsMmapWrites(theConfiguration.get(DrasatorConfiguration.ROCKS_ENVOPTIONS_USE_MMAP_WRITES))
                .setEnvOptionsDirectReads(theConfiguration.get(DrasatorConfiguration.ROCKS_ENVOPTIONS_USE_DIRECT_READS))
                .setEnvOptionsDirectWrites(theConfiguration.get(DrasatorConfiguration.ROCKS_ENVOPTIONS_USE_DIRECT_WRITES))
                .setServerKeyFilename(drasatorHomePath.resolve(theConfiguration.get(DrasatorConfiguration.DRASATOR_SERVER_KEY)).toString())
                .setServerPassPhrase(theConfiguration.get(DrasatorConfiguration.DRASATOR_SERVER_PASSPHRASE))
                .setProtectedFilename("drasator.files.keys",
                        drasatorHomePath.resolve(theConfiguration.get(DrasatorConfiguration.DRASATOR_FILES_KEYS)).toString());
        if (null != theConfiguration.get(DrasatorConfiguration.KRB5_KEYTAB)) {
        }
        // Opening needs the finished options, so every setting must be applied before this call.
        NativeStorageKernel kernel = NativeStorageKernel
                .open(kernelOpts, rocksSstDataDir.toAbsolutePath(), theCancellationManager);
        // the kernel's shutdown closes the lifecycle, which disposes the native kernel (and closes its store), so
        // that the home can be opened again
        theLifecycle.addShutdownHook((AutoCloseable) kernel::dispose);
        // Because the provider is a singleton, every consumer of the kernel or its transaction
        // store shares this instance.
        return kernel;
    }
}
