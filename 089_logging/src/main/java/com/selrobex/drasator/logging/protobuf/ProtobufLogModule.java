/*
 * Guice module that adds the binary and text protobuf writer factories, each as a singleton, to
 * the injectable set of LogWriterFactory; other modules may add to the same set.
 */
package com.selrobex.drasator.logging.protobuf;

import com.selrobex.drasator.logging.LogWriterFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

public final class ProtobufLogModule extends AbstractModule {

	@Override
	protected void configure() {
		Multibinder.newSetBinder(binder(), LogWriterFactory.class).addBinding().to(ProtobufBinaryLogWriterFactory.class).in(Singleton.class);
		Multibinder.newSetBinder(binder(), LogWriterFactory.class).addBinding().to(ProtobufTextLogWriterFactory.class).in(Singleton.class);
	}
}
