/*
 * Configures the Guice bindings for the disk index: the selectivity statistics factory and a
 * reader under the Disk annotation, the disk option keys, and the file, tree page and keys
 * factories.
 */
package com.selrobex.drasator.index.disk;

import com.selrobex.common.io.disk.ChannelFile;
import com.selrobex.common.io.disk.DiskFile;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.disk.btree.Keys;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.impl.ArrayKeys;
import com.selrobex.drasator.index.disk.btree.impl.ArrayTreePage;
import com.selrobex.drasator.index.disk.statistics.DiskCharacteristicSetsStatistics;
import com.selrobex.drasator.index.io.Reader;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.spi.annotations.Disk;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * The module for providing a disk index
 */
public final class DiskIndexModule extends AbstractModule {
	@Override
	protected void configure() {
		bind(SelectivityStatistics.Factory.class).annotatedWith(Disk.class).to(DiskCharacteristicSetsStatistics.Factory.class);
		// This is a set binder, so the reader is added to the Disk-annotated Reader set rather
		// than replacing other bindings in it.
		Multibinder.newSetBinder(binder(), Reader.class, Disk.class).addBinding().to(DefaultDiskIndexReader.class);
		
		//register disk options
		MetaProperties.register(DiskOptions.class);

		bind(DiskFile.Factory.class).to(ChannelFile.Factory.class);
		bind(TreePage.Factory.class).to(ArrayTreePage.Factory.class);
		bind(Keys.Factory.class).to(ArrayKeys.Factory.class);
	}

	/**
	 * Static, so callers can get the bulk-loader class without building an injector.
	 */
	public static Class<? extends IndexBulkLoader> getLoaderClass() {
		return ConcurrentDiskIndexLoader.class;
	}
}
