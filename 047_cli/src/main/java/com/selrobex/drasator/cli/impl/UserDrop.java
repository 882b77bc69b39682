/*
 * Command that deletes one user through the admin connection's user manager and prints a localized
 * success line. A missing user or a refused deletion is rethrown as a CliException with a
 * localized message, and the username argument carries a pattern annotation that limits its
 * characters.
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

@Command(
        name = "remove",
        description = "Removes a user."
)
public final class UserDrop extends SecureDrasatorAdminCommand<Void> {

    @Arguments(
            required = true,
            description = "User to be removed.",
            title = "username"
    )
    @Pattern(regex = "^[A-Za-z0-9_]{1}[A-Za-z0-9_/\\-\\@\\.\\+]*$")
    public String mDropUsername;

    @Inject
    public UserDrop(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        try {
            theConn.getUserManager().deleteUser(mDropUsername);
            // Reached only if deleteUser returned without throwing, so the success line never
            // follows a failed deletion.
            System.out.println(get("user.drop.success", mDropUsername));
        }
        catch (ResourceNotFoundException e) {
            // The not-found exception's own message is dropped; the user sees only the localized
            // text naming the requested user.
            throw new CliException(get("no.such.user", mDropUsername));
        } catch (OperationNotSupportedException e) {
            // Unlike the not-found case, the server's explanation from the exception message is
            // carried into the localized text.
            throw new CliException(get("user.drop.not.permitted", e.getMessage()));
        }
    }
}
