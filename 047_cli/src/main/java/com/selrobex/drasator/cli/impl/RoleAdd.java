/*
 * Implements the role add command: it checks the length of the role name, creates the role through
 * the connection's role manager, and turns an already-existing role into a CLI error.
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

@Command(name = "add", description = "Adds a new role.")
public final class RoleAdd extends SecureDrasatorAdminCommand<Void> {

	/**
	 * The name must start with a letter, digit or underscore and may go on with those characters
	 * plus / - @ . +, so ops.team passes and .ops does not.
	 */
	@Arguments(description = "Role to add.", title = "role", required = true)
	@Pattern(regex = "^[A-Za-z0-9_]{1}[A-Za-z0-9_/\\-\\@\\.\\+]*$")
	public String mRole;

	@Inject
	public RoleAdd(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(AdminConnection theConn) throws DrasatorException {
		try {
			// Names of up to 4095 characters pass; 4096 or more are rejected before the server is
			// contacted.
			if(mRole.length()>4095){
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
