package com.selrobex.barc.client;

import com.selrobex.barc.BarcModule;
import com.selrobex.barc.DefaultThrowableCodec;
import com.selrobex.barc.ThrowableCodec;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

/**
 * The bindings a client of the binary protocol needs to encode and decode packets: the BARC codecs, payload and
 * message type decoders and message streams ({@link BarcModule}), and the codec of exceptions sent as errors. A
 * protocol's module (e.g. SNARL's) adds its codecs and the codecs of its connection context.
 */
public final class BigPacketClientModule extends AbstractModule {

	@Override
	protected void configure() {
		install(new BarcModule());

		Multibinder.newSetBinder(binder(), ThrowableCodec.class).addBinding().to(DefaultThrowableCodec.class);
	}
}
