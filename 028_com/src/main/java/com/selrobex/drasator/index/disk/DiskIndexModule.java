/*
 * Guice module that wires up the disk index. It binds the @Disk selectivity statistics factory to
 * the class of EMPTY_FACTORY and adds DefaultDiskIndexReader to the @Disk reader set. It registers
 * DiskOptions and StatisticsMetadata with MetaProperties and chooses the channel-file, array tree
 * page and array keys implementations for the disk factories. getLoaderClass names the concurrent
 * loader used for bulk loading.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.disk.btree.Keys;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.impl.ArrayKeys;
import com.selrobex.drasator.index.disk.btree.impl.ArrayTreePage;
import com.selrobex.drasator.index.disk.statistics.StatisticsMetadata;
import com.selrobex.drasator.index.io.Reader;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.spi.annotations.Disk;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class DiskIndexModule extends AbstractModule {
    @Override
    protected void configure() {
       bind(SelectivityStatistics.Factory.class)
       		 .annotatedWith(Disk.class)
       		 .to(SelectivityStatistics.EMPTY_FACTORY.getClass());
       
       Multibinder.newSetBinder(binder(), Reader.class, Disk.class).addBinding().to(DefaultDiskIndexReader.class);

       // Registration is a side effect that runs each time an injector configures this module.
       MetaProperties.register(DiskOptions.class);
       MetaProperties.register(StatisticsMetadata.class);

       bind(DiskFile.Factory.class).to(ChannelFile.Factory.class);
       bind(TreePage.Factory.class).to(ArrayTreePage.Factory.class);
       bind(Keys.Factory.class).to(ArrayKeys.Factory.class);

    }

    public static Class<? extends IndexBulkLoader> getLoaderClass() {
        return ConcurrentDiskIndexLoader.class;
    }
}
