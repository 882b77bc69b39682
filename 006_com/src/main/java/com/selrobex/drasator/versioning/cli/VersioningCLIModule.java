/*
 * Plugs the versioning commands into the command-line tool through Guice. configure adds a
 * singleton CLIBinding to the set multibinding and registers VersioningOptions with
 * MetaProperties. When the binding is invoked with the CLI builder, it adds a "vcs" group holding
 * the list, commit, diff, query, revert and tag commands.
 */
package com.selrobex.drasator.versioning.cli;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.versioning.VersioningOptions;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

/**
 * CLI module to add new commands for versioning.
 * 
 */
public final class VersioningCLIModule extends AbstractModule implements CLIModule {

    @Override
    protected void configure() {
        // Multibinder adds an entry to a set rather than replacing a binding, so other modules can
        // contribute their own CLIBinding entries alongside this one.
        Multibinder.newSetBinder(binder(), CLIBinding.class)
                   .addBinding()
                   .to(VersioningCLIBinding.class)
                   .in(Singleton.class);
        MetaProperties.register(VersioningOptions.class);
    }

    /**
     * Holds no state and is reached only through the multibinding above.
     */
    private static final class VersioningCLIBinding implements CLIBinding {

        @Override
        public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
            // All commands are grouped under "vcs", e.g. "drasator vcs list myDb".
            theBuilder.withGroup("vcs")
                      .withDescription("Version Control for RDF graphs")
                    .withCommands(ListVersions.class,
                                  CommitVersion.class,
                                  DiffVersions.class,
                                  QueryVersions.class,
                                  RevertVersions.class,
                                  TagVersion.class);
        }
    }
}
