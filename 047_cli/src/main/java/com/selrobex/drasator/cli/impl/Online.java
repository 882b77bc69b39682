/*
 * Brings the named database back online through the admin connection. A missing or blank name
 * prints an error message and skips the server call. Otherwise the success message is printed
 * after online returns.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.DrasatorAdminSecureDatabase;
import com.google.inject.Inject;

import io.airlift.command.Command;

/**
 * <p>The implementation of the {@code drasator-admin db online} command.</p>
 * 
 */
@Command (name = "online",
          description = "Brings a database online.",
          discussion = "Brings an offline database back online so that it can accept connections. " +
          			   "Bringing a database online can be expensive depending on how large the " +
          			   "database is and what, if any, housekeeping needs to be done in order to get " +
          			   "the database ready to handle connections.",
          examples = {"* Bring the database 'foo' online:",
                      "    $ drasator-admin db online foo"})
public final class Online extends DrasatorAdminSecureDatabase<Void> {

    @Inject
    public Online(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
        String aName = mDatabase;
        // Blank names are caught with trim, and the error is printed rather than thrown.
        if (aName == null || aName.trim().equals("")) {
            System.out.println(get("online.error.noname"));
        }
        else {
            // If this throws, the exception propagates and the success message is not printed.
            theConn.online(aName);
            System.out.println(get("online.success", aName));
        }
    }
}
