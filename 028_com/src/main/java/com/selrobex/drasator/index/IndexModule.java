/*
 * Guice module that binds the index I/O, the dictionary caches and the license-based size limit,
 * registers the index options, and installs either the Rocks modules with MVCC or the disk module,
 * alongside the memory module in both cases. Bulk loaders are built through an assisted factory
 * whose disk binding follows the same choice, and a provider wraps that factory as the
 * IndexBulkLoaderFactory.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.dht.dictionary.DictionaryCaches;
import com.selrobex.drasator.index.disk.DiskIndexModule;
import com.selrobex.drasator.index.disk.rocks.RocksIndexModule;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.index.memory.MemoryIndexModule;
import com.selrobex.drasator.index.mvcc.MvccModule;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.spi.annotations.Disk;
import com.selrobex.drasator.spi.annotations.Memory;
import com.selrobex.mvcc.api.Txn;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import java.io.File;

import javax.annotation.Nullable;

/**
 * <p>
 * Bind an {@link IndexIO}
 * </p>
 */
public final class IndexModule extends AbstractModule {

	/**
	 * Read only when configure runs, so it must be set before the injector is created; it picks
	 * both the installed modules and the disk loader class.
	 */
	public static boolean useRocks = true;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void configure() {
		bind(IndexIO.class).in(Singleton.class);
		bind(DictionaryCaches.class).in(Singleton.class);

		MetaProperties.register(IndexOptions.class);
		bind(IndexLimit.class).to(IndexLicenseLimit.class);

		if (useRocks) {
			install(new MvccModule());
			install(new RocksIndexModule());
		}
		else{
			install(new DiskIndexModule());
		}
		install(new MemoryIndexModule());
		// The disk and memory qualifiers each map IndexBulkLoader to one implementation class, and
		// the Loaders methods choose among them by their annotation.
		install(new FactoryModuleBuilder()
            .implement(IndexBulkLoader.class, Disk.class, (useRocks ? RocksIndexModule.getLoaderClass() : DiskIndexModule.getLoaderClass()))
            .implement(IndexBulkLoader.class, Memory.class, MemoryIndexModule.getLoaderClass())
            .build(Loaders.class));
	}

	/**
	 * The loaders' assisted constructors. Guice's assisted factory takes every method of its interface for a
	 * constructor call, so it can't be IndexBulkLoaderFactory, whose default methods hand on to its abstract ones.
	 */
	public interface Loaders {
		@Disk
		IndexBulkLoader disk(File theHome, Metadata theOptions) throws IndexException;

		@Disk
		IndexBulkLoader disk(File theHome, Metadata theOptions, Txn theTxn) throws IndexException;

		@Memory
		IndexBulkLoader memory(@Nullable File theHome, Metadata theOptions) throws IndexException;
	}

	/**
	 * The bulk loader factory over the loaders' constructors; with no transaction, the constructor that begins its own.
	 */
	@Provides
	@Singleton
	IndexBulkLoaderFactory loaderFactory(final Loaders theLoaders) {
		return new IndexBulkLoaderFactory() {
			@Override
			public IndexBulkLoader createDiskIndexBulkLoader(final File theHome, final Metadata theOptions, @Nullable final Txn theTxn) throws IndexException {
				// A null transaction selects the constructor without one; otherwise the given
				// transaction is passed through.
				return theTxn == null ? theLoaders.disk(theHome, theOptions) : theLoaders.disk(theHome, theOptions, theTxn);
			}

			@Override
			public IndexBulkLoader createMemIndexBulkLoader(@Nullable final File theHome, final Metadata theOptions) throws IndexException {
				return theLoaders.memory(theHome, theOptions);
			}
		};
	}
}
