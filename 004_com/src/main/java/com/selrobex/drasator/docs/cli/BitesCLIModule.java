/*
 * Guice module that registers BitesOptions with MetaProperties and adds a singleton CLIBinding to
 * a Multibinder set, so the CLI builder gains a "doc" command group for put, delete, get, count
 * and reindex.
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

public class BitesCLIModule extends AbstractModule implements CLIModule {

	@Override
	protected void configure() {

        MetaProperties.register(BitesOptions.class);

        // A set binding lets other modules contribute their own CLIBinding entries alongside this
        // one.
        Multibinder.newSetBinder(binder(), CLIBinding.class)
			.addBinding()
			.to(VersioningCLIBinding.class)
			.in(Singleton.class);
	}

	private static final class VersioningCLIBinding implements CLIBinding {
		@Override
		public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
			// Adds the group and its commands to the builder passed in.
			theBuilder
					.withGroup("doc")
					.withDescription("Unstructured document processing")
					.withCommands(DocPut.class, DocDelete.class, DocGet.class, DocCount.class, DocReindex.class);
		}
	}
}
