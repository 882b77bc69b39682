/*
 * Guice module wiring the command-line tool's console and password input, and registering option
 * classes with MetaProperties while the injector is configured.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.db.index.literals.LiteralIndexOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.security.SecurityOptions;
import com.google.inject.AbstractModule;
import com.google.inject.util.Providers;

import java.io.Console;

import org.apache.tinkerpop.gremlin.structure.io.graphml.GraphMLOptions;

public final class DefaultCLIModule extends AbstractModule implements CLIModule {

	@Override
	@SuppressWarnings("deprecation")
	protected void configure() {
		// System.console() is read once, at configuration time, and is null when the JVM has no
		// interactive console.
		binder().bind(Console.class)
				.toProvider(Providers.of(System.console()));
		
		// Without a console, such as when input is redirected, passwords are read from standard
		// input instead.
		if (System.console() != null) {
			binder().bind(PasswordReader.class).to(ConsolePasswordReader.class);
		} else {
			binder().bind(PasswordReader.class).to(SystemInPasswordReader.class);
		}
		
		MetaProperties.register(IndexOptions.class);
		MetaProperties.register(DiskOptions.class);
		MetaProperties.register(SecurityOptions.class);
		MetaProperties.register(LiteralIndexOptions.class);
		MetaProperties.register(GraphMLOptions.class);
	}
}
