/*
 * Guice module that wires the disk index stack to one native storage kernel. configure() binds the
 * disk selectivity-statistics factory and adds two readers to the Disk-annotated Reader set. It
 * also registers the disk and statistics property classes and binds the file factory and the
 * transaction store. The provider methods build the kernel once, as a singleton under the home
 * directory, and take the mutable transaction store from it, so the TransactionStore binding
 * resolves to the kernel's own store. The kernel is disposed through a lifecycle shutdown hook.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.lifecycle.Lifecycle;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.TransactionStore;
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
        // Disk-annotated consumers of selectivity statistics receive the characteristic-sets
        // factory.
        bind(SelectivityStatistics.Factory.class).annotatedWith(Disk.class).to(RocksCharacteristicSetsStatistics.Factory.class);

        // Both readers join the same Disk-annotated set; RocksIndexReader reports format version 4
        // and also accepts version 1.
        Multibinder<Reader> readerMultibinder = Multibinder.newSetBinder(binder(), Reader.class, Disk.class);
        readerMultibinder.addBinding().to(RocksIndexReader.class);
        readerMultibinder.addBinding().to(DefaultDiskIndexReader.class);

        // MetaProperties.register runs as a side effect each time the module is configured, not
        // through a binding.
        MetaProperties.register(DiskOptions.class);
        MetaProperties.register(StatisticsMetadata.class);

        bind(DiskFile.Factory.class).to(ChannelFile.Factory.class);

        // MutableTransactionStore is itself provided from the kernel by getTransactionStore, so
        // both types lead to one singleton store.
        bind(TransactionStore.class).to(MutableTransactionStore.class);
    }

    /**
     * gets the bulk loader class for the rocks index module.
     *
     * @return rv of the loader class
     */
    public static Class<? extends IndexBulkLoader> getLoaderClass() {
        // The loader type is exposed statically for callers; the module itself does not bind it.
        return RocksConcurrentIndexLoader.class;
    }

    @Provides
    @Singleton
    public MutableTransactionStore getTransactionStore(NativeStorageKernel theStorageKernel) {
        // Because the kernel is a parameter, Guice builds the kernel singleton before this store
        // exists.
        return theStorageKernel.getTransactionStore();
    }

    @Provides
    @Singleton
    public NativeStorageKernel getStorageKernel(@Named("drasator.home") File drasatorHome, DrasatorConfiguration theConfiguration, Lifecycle theLifecycle) throws IOException {
        // Files.createDirectories creates each directory when absent and throws IOException when
        // the path exists but is not a directory.
        Path drasatorHomePath = drasatorHome.toPath();
        Path rocksDataDir = Files.createDirectories(drasatorHomePath.resolve("data"));
        Path rocksSstDataDir = Files.createDirectories(drasatorHomePath.resolve("tmp_sst_data"));

        //get general mem config
        MemoryConfiguration memoryConfig = theConfiguration.getMemoryConfiguration();

        //get Rocks opts
        NativeStorageKernel.KernelOptions kernelOpts = NativeStorageKernel.newOptions(rocksDataDir.toAbsolutePath().toString());

        // The memory budget is the STARROCKS share of the general memory configuration. Every
        // other setting is read directly from the Drasator configuration.
        kernelOpts
            .setMemoryBudget(memoryConfig.getMemory(MemoryConfiguration.NativeComponent.STARROCKS_SIZE))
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
            .setMaxWalSize(theConfiguration.get(DrasatorConfiguration.ROCKS_MAX_TOTAL_WAL_SIZE));

        // open() runs only after every option is set: the options carry the data directory, and
        // open() receives the tmp_sst_data directory as a separate path.
        NativeStorageKernel kernel = NativeStorageKernel.open(kernelOpts, rocksSstDataDir.toAbsolutePath().toString());

        // The method reference is cast to AutoCloseable to fit the hook signature; this hook is
        // the only place here that disposes the kernel.
        theLifecycle.addShutdownHook((AutoCloseable) kernel::dispose);

        return kernel;
    }
}
