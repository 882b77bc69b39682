/*
 * Looks up the permissions granted to one role and prints them with the inherited
 * outputPermissionStrings, or prints a keyed message when the role has none. An unknown role
 * becomes a CliException.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.Collection;

@Command(name = "permission",
         description = "Lists the permissions associated to a role."
)
public final class RolePermission extends Permission {

	@Arguments(required=true,
	           description = "Role whose permissions are to be retrieved.",
	           title="role name")
	public String mRolename;

	@Inject
	public RolePermission(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
		try {
			// The security Permission type is fully qualified because this command's own
			// superclass is also named Permission.
			Collection<com.selrobex.drasator.security.Permission> permissions = theConn.getPermissionManager().getRolePerms(mRolename);

			// An empty collection prints a message instead of an empty listing.
			if (permissions.isEmpty()) {
				System.out.println(get("role.no.permissions", mRolename));
			}
			else {
				outputPermissionStrings(permissions);
			}
		}
		catch (ResourceNotFoundException e) {
			throw new CliException(get("role.permission.no.such.role", mRolename));
		}
	}
}
