/*
 * Guice module for the memory index. It adds DefaultMemIndexReader to the set of Reader bindings
 * annotated with Memory, and binds the Memory-annotated selectivity statistics factory to the
 * memory implementation. The bulk loader class is exposed through a static method rather than a
 * binding.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.io.Reader;
import com.selrobex.drasator.index.statistics.MemCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.spi.annotations.Memory;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

public final class MemoryIndexModule extends AbstractModule {

    @Override
    protected void configure() {

        // A set binder lets other modules add further Readers to the same Memory-annotated set.
        Multibinder.newSetBinder(binder(), Reader.class, Memory.class)
           .addBinding()
           .to(DefaultMemIndexReader.class);

        bind(SelectivityStatistics.Factory.class)
                .annotatedWith(Memory.class)
                .to(MemCharacteristicSetStatistics.Factory.class);
    }

    public static Class<? extends IndexBulkLoader> getLoaderClass() {
        return BAIndexLoader.class;
    }
}
