/*
 * Guice module that registers the document-store options with MetaProperties and adds a singleton
 * CLIBinding to a multibound set. That binding adds a "doc" command group holding the put, delete,
 * get and count commands.
 */
package com.selrobex.drasator.docs.cli;

import com.selrobex.drasator.cli.CLIBinding;
import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.docs.StardocsOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import io.airlift.command.Cli;

import java.util.concurrent.Callable;

/**
 * Module class for injecting CLI classes
 */
public class StardocsCLIModule extends AbstractModule implements CLIModule {

    @Override
    protected void configure() {
        MetaProperties.register(StardocsOptions.class);

        // Multibinder adds to a shared Set<CLIBinding> instead of claiming a single binding, so
        // other modules can contribute their own command groups without a binding conflict.
        Multibinder.newSetBinder(binder(), CLIBinding.class).addBinding().to(VersioningCLIBinding.class).in(Singleton.class);
    }

    private static final class VersioningCLIBinding implements CLIBinding {
        @Override
        @SuppressWarnings("unchecked")
        public void bind(final Cli.CliBuilder<Callable<?>> theBuilder) {
            // The group name is the command prefix, giving invocations such as "drasator doc put".
            theBuilder.withGroup("doc")
                      .withDescription("Unstructured document processing")
                      .withCommands(DocPut.class, DocDelete.class, DocGet.class, DocCount.class);
        }
    }
}
