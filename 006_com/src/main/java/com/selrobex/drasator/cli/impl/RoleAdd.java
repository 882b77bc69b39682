/*
 * Adds one role named by the command argument, rejecting names longer than 64 characters before
 * contacting the server, and turns an already-existing role into a readable CliException.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

@Command(name="add",
         description = "Adds a new role.")
public final class RoleAdd extends SecureDrasatorAdminCommand<Void> {

    /**
     * The pattern requires a letter or underscore first, then letters, digits, underscores or
     * hyphens, so names such as "2admin" or "a.b" are refused.
     */
    @Arguments(description = "Role to add.",
               title = "role",
               required = true)
    @Pattern(regex = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
    public String mRole;

    @Inject
    public RoleAdd(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure() throws DrasatorSecurityException, CliException {
        try {
            // This check is local: a 65-character name fails here without any call to the role
            // manager.
            if (mRole.length() > 64) {
                throw new CliException(get("role.add.length.limit.exceeded", mRole));
            }

            getAdminConnection().getRoleManager().addRole(mRole);
            System.out.println(get("role.add.success", mRole));
        }
        catch (ResourceExistsException e) {
            // Only the duplicate case is translated; other security exceptions leave the method as
            // declared.
            throw new CliException(get("role.add.already.exists", mRole));
        }
    }
}
