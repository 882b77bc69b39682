/*
 * Registers the document options with MetaProperties and adds one entry to Guice's set of
 * CLIBinding instances, which contributes a "doc" command group with put, delete, get, count and
 * reindex commands.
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
 * Guice module for adding the various commands to DrasaTor's 'drasator' command line program
 */
public class StardocsCLIModule extends AbstractModule implements CLIModule {
	@Override
	protected void configure() {
		MetaProperties.register(BitesOptions.class);

		// A set binder lets other modules add their own CLIBinding entries to the same set without
		// replacing this one.
		Multibinder.newSetBinder(binder(), CLIBinding.class).addBinding().to(VersioningCLIBinding.class).in(Singleton.class);
	}

	private static final class VersioningCLIBinding implements CLIBinding {
		@Override
		public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
			// Nests the five commands under the "doc" group name.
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
