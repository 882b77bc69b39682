/*
 * Wires the index layer in Guice: a single shared IndexIO, index options registered for metadata
 * processing, the license-based size limit, the disk and memory modules, and a bulk loader
 * factory.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.index.disk.DiskIndexModule;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.index.memory.MemoryIndexModule;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.spi.annotations.Disk;
import com.selrobex.drasator.spi.annotations.Memory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;

/**
 * Guice module for the index storage layer.
 *
 *
 */
public final class IndexModule extends AbstractModule {

    @Override
    protected void configure() {

        bind(IndexIO.class).in(Singleton.class);

        // Add the options to be processed by Metadata
        MetaProperties.register(IndexOptions.class);

        bind(IndexLimit.class).to(IndexLicenseLimit.class);

        install(new DiskIndexModule());

        install(new MemoryIndexModule());

        // Assisted-inject factory: a request annotated with Disk or Memory builds the loader class
        // reported by the matching module.
        install(new FactoryModuleBuilder()
                        .implement(IndexBulkLoader.class, Disk.class, DiskIndexModule.getLoaderClass())
                        .implement(IndexBulkLoader.class, Memory.class, MemoryIndexModule.getLoaderClass())
                        .build(IndexBulkLoaderFactory.class));
    }
}
