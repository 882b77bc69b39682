/*
 * Adds one CLI binding to the Guice-managed set of CLIBinding instances, and that binding
 * registers an "entity-resolution" command group on the airlift CLI builder. The group's only
 * command is EntityResolutionResolveEntitiesCmd.
 */
package com.selrobex.drasator.entityresolution.cli;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

/**
 * Contributes the entity-resolution command group to the Drasator CLI through Guice.
 */
public class EntityResolutionCLIModule extends AbstractModule implements CLIModule {
    public EntityResolutionCLIModule() {
    }

    protected void configure() {
        // addBinding adds to the set rather than replacing other modules' bindings, and Singleton
        // scope yields one binding instance per injector.
        Multibinder.newSetBinder(this.binder(), CLIBinding.class).addBinding().to(EntityResolutionCLIBinding.class).in(Singleton.class);
    }

    private static final class EntityResolutionCLIBinding implements CLIBinding {
        private EntityResolutionCLIBinding() {
        }

        public void bind(Cli.CliBuilder<Callable<?>> theBuilder) {
            // The empty Class array fills the varargs tail, so resolve is the group's sole
            // command.
            theBuilder.withGroup("entity-resolution").withDescription("Commands for entity resolution").withMarkdownDescription("Drasator Entity Resolution provides a way to match real-world entities based on their properties using fuzzy matching techniques. Read more about [Entity Resolution](../../entity-resolution).")
                    .withCommands(EntityResolutionResolveEntitiesCmd.class, new Class[0]);
        }
    }
}
