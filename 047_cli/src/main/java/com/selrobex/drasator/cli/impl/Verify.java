/*
 * Runs the verify admin command: it calls verify on the admin connection for the database held in
 * the inherited mDatabase field and prints the returned report to standard output.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.DrasatorAdminSecureDatabase;
import com.google.inject.Inject;

import io.airlift.command.Command;

@Command(name = "verify",
         description = "Verify the integrity of index  and check for index corruption.",
         discussion = "Verifies if a Drasator database is valid or not. Invalid databases are corrupted and there is no guarantee that operations against a corrupted index will complete or return correct results.",
         examples = {"* Verify the database myDB:",
                     "    $ drasator-admin db verify myDB"
         }
)
public final class Verify extends DrasatorAdminSecureDatabase<Void> {

    // Guice supplies the PasswordReader, which is handed unchanged to the superclass constructor.
    @Inject
    public Verify(final PasswordReader theReader) {
        super(theReader);
    }

    // mDatabase is not declared in this class; it is inherited from the superclass.
    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        // The verify report is printed unchanged; a DrasatorException from the check propagates
        // instead of being printed.
        String output = theConn.verify(mDatabase);
        // println appends a line separator after the report text.
        System.out.println(output);
    }
}
