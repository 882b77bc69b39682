/*
 * Command that takes one role away from one user through the admin connection's user manager and
 * prints a localized confirmation naming the role and the user. Both the role option and the
 * username argument carry the same character pattern. A not-found failure is rethrown as a
 * CliException that carries the exception's own message.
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
import io.airlift.command.Option;

/**
 * <p>Implementation of {@code drasator-admin user removerole}</p>
 *
 */
@Command(name = "removerole", description = "Removes a role from a user.",
        discussion = "Removes a role from a user effectively removing all permissions granted to the user via the role.",
        examples = {"* Remove the 'writer' role from the user 'bob':",
                    "    $ drasator-admin user removerole --role writer bob"})
public final class UserRemoveRole extends SecureDrasatorAdminCommand<Void> {

    @Option(required = true,
            name = {"-R", "--role"},
            title = "role",
            description = "Role to be removed.")
    @Pattern(regex = "^[A-Za-z0-9_]{1}[A-Za-z0-9_/\\-\\@\\.\\+]*$")
    public String mRole;

    @Arguments(required = true,
               title = "username",
               description = "User whose role is to be removed.")
    @Pattern(regex = "^[A-Za-z0-9_]{1}[A-Za-z0-9_/\\-\\@\\.\\+]*$")
    public String mUsername;

    @Inject
    public UserRemoveRole(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(AdminConnection theConn) throws DrasatorException {
        try {
            // Argument order is user first, role second, matching the order in the command's usage
            // example.
            theConn.getUserManager().deleteUserRole(mUsername, mRole);
            System.out.println(get("user.remove.role.success", mRole, mUsername));
        }
        catch (ResourceNotFoundException e) {
            // The exception's message is used as is rather than a localized text, since either the
            // user or the role may be the missing resource.
            throw new CliException(e.getMessage());
        }
    }
}
