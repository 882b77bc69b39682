/*
 * Guice module for the CLI that binds the JVM console and picks a PasswordReader implementation
 * depending on whether a console is attached, then registers the index and disk option classes
 * with MetaProperties.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.google.inject.AbstractModule;
import com.google.inject.util.Providers;

import java.io.Console;

public final class DefaultCLIModule extends AbstractModule implements CLIModule {

	@Override
	protected void configure() {
		// System.console() is null when no terminal is attached, and in that case this binding
		// supplies null.
		binder().bind(Console.class).toProvider(Providers.of(System.console()));

		if (System.console() != null) {
			binder().bind(PasswordReader.class).to(ConsolePasswordReader.class);
		}
        else {
			binder().bind(PasswordReader.class).to(SystemInPasswordReader.class);
		}

		MetaProperties.register(IndexOptions.class);
		MetaProperties.register(DiskOptions.class);
	}
}
