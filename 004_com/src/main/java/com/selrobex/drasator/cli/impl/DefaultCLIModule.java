package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CLIModule;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.security.SecurityOptions;
import com.google.inject.AbstractModule;
import com.google.inject.util.Providers;

import java.io.Console;

/**
 * <p>Module for the default injections required in the CLI.</p>
 */
public final class DefaultCLIModule extends AbstractModule implements CLIModule {

    @Override
    protected void configure() {
        // System.console() is null when there is no interactive terminal, so the bound Console may
        // be null.
        binder().bind(Console.class)
                .toProvider(Providers.<Console>of(System.console()));

        // A terminal allows reading a password from the console; otherwise it is read from
        // standard input.
        if (System.console() != null) {
            binder().bind(PasswordReader.class)
                    .to(ConsolePasswordReader.class);
        }
        else {
            binder().bind(PasswordReader.class)
                    .to(SystemInPasswordReader.class);
        }

        // Registration runs during configure(), so these options become known only once an
        // injector is built with this module.
        MetaProperties.register(IndexOptions.class);
        MetaProperties.register(DiskOptions.class);
        MetaProperties.register(SecurityOptions.class);
    }
}
