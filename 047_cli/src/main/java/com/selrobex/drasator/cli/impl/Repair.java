/*
 * Asks the server to repair the database named by the inherited mDatabase field and prints the
 * text the server returns.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.DrasatorAdminSecureDatabase;
import com.google.inject.Inject;

import io.airlift.command.Command;

@Command(name = "repair",
         description = "Repairs a Drasator database.",
         discussion = "Repairs a corrupted Drasator database. " +
                 "This command needs a running Drasator server and the database to be offline. " +
                 "In the cluster this command can only be used if there is a single node. It cannot be used in clusters with more than 1 node.",
         examples = {"* Repair the database myDB:",
                     "    $ drasator-admin db repair myDB",
         })
public final class Repair extends DrasatorAdminSecureDatabase<Void> {

    @Inject
    public Repair(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        // The repair report is printed unchanged; a null return would print the word null.
        final String output = theConn.repair(mDatabase);
        System.out.println(output);
    }
}
