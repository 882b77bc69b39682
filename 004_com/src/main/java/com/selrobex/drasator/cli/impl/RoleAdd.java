/*
 * Implements the admin command that creates a role: the name must match the @Pattern regex and be
 * at most 64 characters. It is then added through the role manager and a success message is
 * printed.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ResourceExistsException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

/**
 * <p>Add a new role</p>
 *
 */
@Command(name = "add",
		description = "Adds a new role.")
public final class RoleAdd extends SecureDrasatorAdminCommand<Void> {

    /**
     * The first character must be a letter or underscore, and the rest letters, digits,
     * underscore, slash, hyphen, at sign or dot; e.g. "_ops.team" passes, "9ops" does not.
     */
    @Arguments(description = "Role to add.",
               title = "role",
               required = true)
    @Pattern(
    		regex = "[A-Za-z_]{1}[A-Za-z0-9_/\\-\\@\\.]*"
    )
	public String mRole;

    @Inject
	public RoleAdd(final PasswordReader thePasswordReader) {
        super(thePasswordReader);
	}

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
    	try {
    		// Runs before the role manager is contacted, so a 65-character name fails without any
    		// server call.
    		if (mRole.length() > 64) {
    			throw new CliException(get("role.add.length.limit.exceeded", mRole));
    		}
            theConn.getRoleManager().addRole(mRole);
            System.out.println(get("role.add.success", mRole));
        }
        catch (ResourceExistsException e) {
    		throw new CliException(get("role.add.already.exists", mRole));
    	}
    }
}
