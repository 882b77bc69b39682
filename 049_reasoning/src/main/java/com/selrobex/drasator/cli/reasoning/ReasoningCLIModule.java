/*
 * Guice module that registers the ReasoningOptions metadata properties and contributes a CLI
 * binding. That binding adds the reasoning command group with the explain, consistency and schema
 * commands.
 */
package com.selrobex.drasator.cli.reasoning;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

/**
 * <p>Registers the reasoning CLI extensions</p>
 * 
 */
public final class ReasoningCLIModule extends AbstractModule implements CLIModule {
	@Override
	protected void configure() {
		MetaProperties.register(ReasoningOptions.class);
		
		// The binding is added to the CLIBinding set multibinder as a singleton, so it sits
		// alongside any other bindings in the same set instead of replacing them.
		Multibinder.newSetBinder(binder(), CLIBinding.class).addBinding().to(ReasonerCLIBinding.class).in(Singleton.class);
	}
	
	private static final class ReasonerCLIBinding implements CLIBinding {
		@Override
		public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
			// The classes listed here form the whole reasoning group; a new reasoning command must
			// be added to this list to be reachable.
			theBuilder.withGroup("reasoning")
                    .withDescription("Commands which use the reasoning capabilities of a Drasator database")
                    .withMarkdownDescription("Reasoning is the software service that lets Drasator infer new, " +
                                             "unstated (i.e., implicit) information from the known (i.e., explicit) " +
                                             "data. Read all about Drasator's [reasoning capabilities](../../inference-engine).")
                    .withCommands(ExplainInference.class,
                                  IsConsistent.class,
                                  SchemaCmd.class
					);
		}
	}
}
