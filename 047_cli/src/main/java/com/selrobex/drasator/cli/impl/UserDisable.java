/*
 * Admin command that disables a named user so the name can no longer be used to log in.
 * performSecure calls setUserEnabled with false and maps the missing-user and refused-operation
 * exceptions to CliExceptions built from message keys.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

/**
 * Disable an existing user so that the user cannot log in.
 *
 */
@Command (name = "disable",
        description = "Disables a user.",
        discussion = "Disables a user so that the username can no longer be used to login. The last enabled superuser cannot be disabled.",
        examples = {"* Disable the user 'bob':",
                "    $ drasator-admin user disable bob"})
public final class UserDisable extends SecureDrasatorAdminCommand<Void> {

    /**
     * The username to disable.
     */
    @Arguments (required = true,
            title = "username",
            description = "User to be disabled.")
    @Pattern (regex = "^[A-Za-z0-9_]{1}[A-Za-z0-9_/\\-\\@\\.\\+]*$")
    public String mUsername;

    /**
     * Constructor for setting the password reader.
     *
     * @param theReader the reader used to prompt for a password
     */
    @Inject
    public UserDisable(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        try {
            // Passing false disables the account rather than deleting it.
            theConn.getUserManager().setUserEnabled(mUsername, false);
            System.out.println(get("user.disable.success", mUsername));
        }
        catch (ResourceNotFoundException e) {
            // Raised when no user has this name.
            throw new CliException(get("no.such.user", mUsername));
        }
        catch (OperationNotSupportedException e) {
            // Raised when the server refuses to disable this user; the command's help text gives
            // the last enabled superuser as such a case.
            throw new CliException(get("user.disable.not.permitted", mUsername));
        }
    }

}
