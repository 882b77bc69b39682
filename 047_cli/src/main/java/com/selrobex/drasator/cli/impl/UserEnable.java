/*
 * Command that marks one user as enabled through the admin connection's user manager and prints a
 * localized confirmation. A missing user is rethrown as a CliException naming that user, and the
 * username argument carries the same character pattern as the other user commands.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

/**
 * <p>Implementation of {@code drasator-admin user enable}</p>
 *
 */
@Command(name = "enable", description = "Enables a user.",
        discussion = "Enables a user so that the username can be used for login. ",
        examples = {"* Enable the user 'bob':",
                    "    $ drasator-admin user enable bob"})
public final class UserEnable extends SecureDrasatorAdminCommand<Void> {

    @Arguments(required = true,
               title = "username",
               description = "User name")
    @Pattern(regex = "^[A-Za-z0-9_]{1}[A-Za-z0-9_/\\-\\@\\.\\+]*$")
    public String mUsername;

    @Inject
    public UserEnable(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        try {
            // Passing true enables the user; the same call with false would be the disable
            // operation on this manager.
            theConn.getUserManager().setUserEnabled(mUsername, true);
            System.out.println(get("user.enable.success", mUsername));
        }
        catch (ResourceNotFoundException e) {
            // Only ResourceNotFoundException is translated; any other DrasatorException from the
            // call propagates unchanged through performSecure's throws clause.
            throw new CliException(get("no.such.user", mUsername));
        }
    }
}
