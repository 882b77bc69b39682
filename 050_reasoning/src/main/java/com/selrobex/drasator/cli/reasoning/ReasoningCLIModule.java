/*
 * Guice module that adds the reasoning command group to the CLI. configure registers the reasoning
 * meta properties and contributes a singleton binding to the CLIBinding set. That binding adds a
 * "reasoning" group holding the explain, consistency and schema commands.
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
 * Guice module for the reasoning commands in the Drasator Command-line Interface.
 */
public final class ReasoningCLIModule extends AbstractModule implements CLIModule {

    @Override
    protected void configure() {
        // Register reasoning meta properties
        MetaProperties.register(ReasoningOptions.class);

        // A set multibinder lets this module add to the CLIBinding set that other modules may also
        // contribute to, rather than claiming a single binding.
        Multibinder<CLIBinding> aMulti = Multibinder.newSetBinder(binder(), CLIBinding.class);
        aMulti.addBinding().to(ReasonerCLIBinding.class).in(Singleton.class);
    }

    private static final class ReasonerCLIBinding implements CLIBinding {

        @Override
        public void bind(Cli.CliBuilder<Callable<?>> theBuilder) {
            // Explain, consistency and schema are the three commands placed in the reasoning
            // group.
            theBuilder.withGroup("reasoning")
                    .withDescription("Commands which use the reasoning capabilities of a Drasator database")
                    .withCommands(ExplainInference.class, IsConsistent.class, ExportSchema.class);
        }
    }
}
