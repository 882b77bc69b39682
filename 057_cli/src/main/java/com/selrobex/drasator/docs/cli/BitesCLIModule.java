/*
 * Adds the "doc" command group to the command line through Guice. configure registers BitesOptions
 * with MetaProperties and contributes a singleton BitesCLIBinding to the CLIBinding set, and that
 * binding attaches the put, delete, get, count and reindex commands to the airlift Cli builder
 * under one group.
 */
package com.selrobex.drasator.docs.cli;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.docs.BitesOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

/**
 * <p>CLI module for bites commands.</p>
 *
 */
public class BitesCLIModule extends AbstractModule implements CLIModule {

	@Override
	protected void configure() {
		MetaProperties.register(BitesOptions.class);

		// A set binder lets several modules each add their own CLIBinding to one shared set; this
		// module adds one instance, kept as a singleton.
		Multibinder.newSetBinder(binder(), CLIBinding.class)
			.addBinding()
			.to(BitesCLIBinding.class)
			.in(Singleton.class);
	}

	private static final class BitesCLIBinding implements CLIBinding {

		@Override
		public void bind(Cli.CliBuilder<Callable<?>> theBuilder) {
			// Grouping under "doc" means each command runs as "drasator doc <name>", e.g. "drasator
			// doc put".
			theBuilder
					.withGroup("doc")
					.withDescription("Unstructured document processing")
					.withCommands(DocPut.class,
					              DocDelete.class,
					              DocGet.class,
					              DocCount.class,
					              DocReindex.class);
		}
	}
}
