/*
 * Deletes one named role through the admin connection's role manager, passing the force flag
 * along, and prints a keyed success message. The two failures the role manager can raise, an
 * unknown role and a role still in use, are each turned into a CliException carrying a keyed
 * message rather than passed on as is.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

@Command(name = "remove",
         description = "Removes an existing user role.",
         discussion = "A role cannot be removed if it is in use by one or more users of the system. If a role to be dropped is in use, you must either manually remove all existing role assignments or use the force '--force' flag, which will automatically remove all role assignments before deleting the role."
)
public final class RoleDrop extends SecureDrasatorAdminCommand<Void> {

	/**
	 * Defaults to false, so a role that is still assigned is refused unless the flag is given;
	 * arity 0 means the flag takes no value after it.
	 */
	@Option(name = {"--force", "-f"},
	        description = "Force removal flag. If this flag is set, the role and all role assignments concerning it will be removed.",
	        arity = 0)
	public boolean mForce = false;

	@Arguments(description = "Role to remove.",
	           title = "role name",
	           required = true)
	public String mRole;

	@Inject
	public RoleDrop(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
		try {
			// The success message is printed only if deleteRole returns without throwing.
			theConn.getRoleManager()
				   .deleteRole(mRole, mForce);

			System.out.println(get("role.drop.success", mRole));			
		}
		catch (ResourceNotFoundException e) {
			throw new CliException(get("role.drop.no.such.role", mRole));
		}
		catch (ResourceInUseException e) {
			// A role still in use after a forced delete gets its own message, so that outcome can
			// be told apart from the unforced case.
			if (mForce) {
				throw new CliException(get("role.drop.in.use.after.force", mRole));
			}

			throw new CliException(get("role.drop.in.use.no.force", mRole));
		}
	}
}
