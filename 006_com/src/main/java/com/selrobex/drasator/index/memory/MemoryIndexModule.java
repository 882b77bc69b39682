/*
 * Configures Guice for the memory index. It adds DefaultMemIndexReader to the set of Reader
 * bindings qualified with Memory, and binds the Memory-qualified selectivity statistics factory to
 * the characteristic-set factory. getLoaderClass lets callers get the bulk loader type,
 * BAIndexLoader, without injection.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.io.Reader;
import com.selrobex.drasator.index.statistics.MemCharacteristicSetStatistics;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.spi.annotations.Memory;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * Binds and provides factory methods for different memory index persistence classes
 */
public final class MemoryIndexModule extends AbstractModule {
    @Override
    protected void configure() {
        Multibinder<Reader> aBinder = Multibinder.newSetBinder(binder(), Reader.class, Memory.class);
        aBinder.addBinding().to(DefaultMemIndexReader.class);

        bind(SelectivityStatistics.Factory.class).annotatedWith(Memory.class).to(MemCharacteristicSetStatistics.Factory.class);
    }

    public static Class<? extends IndexBulkLoader> getLoaderClass() {
        return BAIndexLoader.class;
    }
}
