package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

/**
 * Assign a role to a user to allow the user to have all the permissions of that role
 *
 */
@Command (name = "addrole",
        description = "Assigns a role to a user.",
        discussion = "Associates a role with a user which will grant the user all the permissions explicitly assigned to the role.",
        examples = {"* Give the user 'bob' the role 'writer':",
                "    $ drasator-admin user addrole --role writer bob"})
public final class UserAddRole extends SecureDrasatorAdminCommand<Void> {

    /**
     * The name of the role to assign to a user.
     */
    @Option (required = true,
            name = {"-R", "--role"},
            title = "role",
            description = "Role to be associated with the user.")
    @Pattern (regex = "^[A-Za-z0-9_]{1}[A-Za-z0-9_/\\-\\@\\.\\+]*$")
    public String mRole;

    /**
     * The name of the user to assign a role to.
     */
    @Arguments (required = true,
            title = "username",
            description = "User to be associated with the role.")
    @Pattern (regex = "^[A-Za-z0-9_]{1}[A-Za-z0-9_/\\-\\@\\.\\+]*$")
    public String mUsername;

    /**
     * Constructor for setting the password reader.
     *
     * @param theReader the reader used to prompt for a password
     */
    @Inject
    public UserAddRole(final PasswordReader theReader) {
        super(theReader);
    }

    // An existing assignment is reported with its own message. A not-found error passes its
    // message through unchanged, because either the user or the role may be the missing one.
    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        try {
            theConn.getUserManager().addUserRole(mUsername, mRole);
            System.out.println(get("user.add.role.success", mRole, mUsername));
        }
        catch (ResourceExistsException e) {
            throw new CliException(get("user.add.role.existing", mUsername, mRole));
        }
        catch (ResourceNotFoundException e) {
            throw new CliException(e.getMessage());
        }
    }

}
