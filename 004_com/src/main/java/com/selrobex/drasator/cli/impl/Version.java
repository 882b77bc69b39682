/*
 * Prints three fixed lines of product version and help information to standard output, then
 * returns null, since the command's result type is Void and it needs no connection.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.DrasatorCommand;

import io.airlift.command.Command;

@Command (name = "version", description = "Prints information about this version of Drasator.")
public final class Version implements DrasatorCommand<Void> {

    @Override
    public Void call() throws Exception {
        System.out.println("Drasator 7.0.0-beta2");
        System.out.println("For information on Drasator, please visit http://drasator.com.");
        System.out.println("For help using Drasator, visit the documentation http://docs.drasator.com.");

        return null;
    }
}
