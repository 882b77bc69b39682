/*
 * Sends a shutdown request to one Drasator server through the AdminConnection that the
 * SecureDrasatorAdminCommand base class passes to performSecure, then prints a confirmation.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;

@Command(name = "stop",
         description = "Issues a shutdown request to a single Drasator server.",
         discussion = "Initiates the shutdown of a Drasator server. All pending jobs are cancelled, but running jobs " +
                      "are allowed to complete. Databases are taken offline immediately, rolling back all pending " +
                      "transactions.",
         examples = {"* Stop the database running at the default location:",
                     "    $ drasator-admin server stop",
                     "",
                     "* Stop a database running remotely:",
                     "    $ drasator-admin --server http://203.0.113.78:5820 server stop"})
public final class ServerStop extends SecureDrasatorAdminCommand<Void> {

    @Inject
    public ServerStop(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        // The message below is printed only if shutdown() returns without throwing. A
        // DrasatorException propagates to the caller, and no confirmation is printed. The text
        // claims only that the request was received, not that the server has stopped.
        theConn.shutdown();
        System.out.println("Drasator server successfully received the shutdown request.");
    }
}
