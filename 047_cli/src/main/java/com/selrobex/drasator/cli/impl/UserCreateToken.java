/*
 * Admin command that asks the connection's token manager for a new API token and prints it to
 * standard output.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;

@Command(name = "token",
         description = "Generate a new API token for the user.",
         discussion = "Generate a new API token for the user.",
         examples = {" * Generate a new API token for the user",
                      "   $ drasator-admin user token -u username -p password"})
public final class UserCreateToken extends SecureDrasatorAdminCommand<Void> {

    /**
     * Constructor for setting the password reader.
     * 
     * @param theReader the reader used to prompt for a password
     */
    @Inject
    public UserCreateToken(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        // Prints the token on a line of its own, with no label, so the output can be used
        // directly.
        System.out.println(theConn.getTokenManager().createNewToken());
    }

}
