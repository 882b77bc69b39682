/*
 * Assigns an existing role to an existing user through the user manager, so the user gains the
 * role's permissions. Both names must begin with a letter or underscore and continue with letters,
 * digits, underscores or hyphens. An existing assignment becomes a CliException naming both, and a
 * missing user or role becomes one carrying the server's message. Other security exceptions
 * propagate as declared.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

@Command(name="addrole",
         description = "Assigns a role to a user.",
         discussion = "Associates a role with a user which will grant the user all the permissions explicitly "
                      + "assigned to the role.",
         examples = { "* Give the user 'bob' the role 'writer':",
                      "    $ drasator-admin user addrole --role writer bob" })
public final class UserAddRole extends SecureDrasatorAdminCommand<Void> {

    @Option(required = true,
            name = {"-R", "--role"},
            title = "role",
            description = "Role to be associated with the user.")
    @Pattern(regex = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
    public String mRole;

    @Arguments(required = true,
               title = "username",
               description = "User to be associated with the role.")
    @Pattern(regex = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
    public String mUsername;

    @Inject
    public UserAddRole(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure() throws DrasatorAuthorizationException, DrasatorSecurityException, CliException {
        try{
            // The user name is passed first and the role second; the success message takes them in
            // the reverse order.
            getAdminConnection().getUserManager().addUserRole(mUsername, mRole);
            System.out.println(get("user.add.role.success", mRole, mUsername));
        }
        catch (ResourceExistsException e){
            // Assigning a role the user already has fails with a message that names both the user
            // and the role.
            throw new CliException(get("user.add.role.existing", mUsername, mRole));
        }
        catch(ResourceNotFoundException e){
            // The server's message is used as is, because the missing item may be either the user
            // or the role.
            throw new CliException(e.getMessage());
        }
    }

}
