/*
 * Adds the binary and the text protobuf log writer factories, each a singleton, to one Guice set
 * binding of LogWriterFactory, so consumers of that set can pick a format.
 */
package com.selrobex.drasator.logging.protobuf;

import com.selrobex.drasator.logging.LogWriterFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

/**
 * <p>AbstractModule for binding the binary and textual protobuf log writer factories.</p>
 *
 */
public final class ProtobufLogModule extends AbstractModule {

	@Override
	protected void configure() {
        // Repeated newSetBinder calls for one type share one set, so both bindings end up in it.
        Multibinder.newSetBinder(binder(), LogWriterFactory.class)
            .addBinding().to(ProtobufBinaryLogWriterFactory.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), LogWriterFactory.class)
            .addBinding().to(ProtobufTextLogWriterFactory.class).in(Singleton.class);
	}

}
