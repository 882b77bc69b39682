/*
 * Adds one permission for a user. The action and object options are turned into an action type, a
 * resource type and a resource name, and these three go with the username to the permission
 * manager's addUserPerm. An action or object that cannot be resolved stops the command before any
 * server call. Not-found and already-exists responses are reported as CLI errors.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

/**
 * Grant user permissions.
 * 
 * 
 */
@Command(name="grant",
         description="Grants a permission to a user.")
public final class UserGrant extends SecureDrasatorAdminCommand<Void> {

	@Option(required=true,
	        name = { "-a", "--action" },
			description = "Action to be permitted: [read,write,create,delete,grant,revoke,execute,all].",
			title="action")
	@Pattern(regex = "(create|delete|read|write|revoke|grant|execute|all)")
	public String mAction;

	/**
	 * Admits a bare name, a lone "*", or a type followed by ":name" or ":*" parts. The type is one
	 * of user, role, db, named-graph, metadata, admin or "*", so "db:myDb" and "user:*" both fit.
	 */
	@Option(required=true,
	        name = { "-o", "--object" },
			description = "Target resource (user:username, db:databasename).",
			title="obj")
	@Pattern(regex = "([A-Za-z_]{1}[A-Za-z0-9_-]*|\\*|((user|role|db|named-graph|metadata|admin|\\*)(:(\\*|([A-Za-z_]{1}[A-Za-z0-9_-]*)))*))")
	public String mObject;

	@Arguments(description = "User to be granted the permission.",
	           required=true,
	           title="username")
	@Pattern(regex = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
	public String mGrantUsername;

	@Inject
	public UserGrant(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure() throws DrasatorSecurityException, CliException {
		// getActionType yields null for text it cannot map, and the check below turns that into an
		// error naming the given action.
		ActionType aActionType = getActionType(mAction);
		if (aActionType == null) {
			throw new CliException(get("user.grant.invalid.action", mAction));
		}

		SecurityResourceType aResourceType = getResourceType(mObject);
		if (aResourceType == null) {
			throw new CliException(get("user.grant.invalid.resource.type", mObject));
		}

		// The resource name is taken from the same object text that the resource type came from.
		String aResourceName = getResourceName(mObject);

		try {
			getAdminConnection().getPermissionManager().addUserPerm(mGrantUsername, aActionType, aResourceType, aResourceName);
			System.out.println(get("user.grant.success"));
		}
		catch (ResourceNotFoundException e) {
			throw new CliException(e.getMessage());
		}
		catch (ResourceExistsException e) {
			// Granting a permission the user already holds is reported as an error naming the
			// user, not ignored.
			throw new CliException(get("user.grant.permission.already.exists", mGrantUsername));
		}
	}
}
