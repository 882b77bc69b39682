/*
 * Command that prints a fixed product version line and two help lines to standard output, then
 * returns null as its Void result.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.DrasatorCommand;

import io.airlift.command.Command;

/**
 * <p>Implementation of {@code drasator-admin version}</p>
 *
 */
@Command(name ="version", description = "Prints information about this version of Drasator.")
public final class Version implements DrasatorCommand<Void> {
    @Override
    public Void call() throws Exception {
        System.out.println("Drasator 12.0.0");
        System.out.println("For information on Drasator, please visit http://drasator.com.");
        System.out.println("For help using Drasator, visit the documentation http://docs.drasator.com.");

        return null;
    }
}
