/*
 * Registers ReasoningOptions with MetaProperties and adds one singleton CLIBinding to a Guice
 * multibound set. That binding puts the explain and consistency commands under a "reasoning" group
 * when the CLI builder is assembled.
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
 * <p>Guice bindings for the reasoning CLI commands.</p>
 * 
 */
public final class ReasoningCLIModule extends AbstractModule implements CLIModule {

	public ReasoningCLIModule() {

	}

	@Override
	protected void configure() {
		MetaProperties.register(ReasoningOptions.class);

		// A multibinder lets other modules add their own CLIBinding to the same set without
		// clashing.
		Multibinder.newSetBinder(binder(), CLIBinding.class)
		           .addBinding()
		           .to(ReasonerCLIBinding.class)
		           .in(Singleton.class);

	}

	/**
	 * Private, so it is reachable only through the multibinding above.
	 */
	private static final class ReasonerCLIBinding implements CLIBinding {

		@Override
		public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
			theBuilder.withGroup("reasoning")
			          .withDescription("Commands which use the reasoning capabilities of a Drasator database")
			          .withCommands(ExplainInference.class, IsConsistent.class);
		}
	}
}
