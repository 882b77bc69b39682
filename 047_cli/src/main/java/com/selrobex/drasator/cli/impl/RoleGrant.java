/*
 * Implements the role grant command. It takes the first action value and resolves it and the -o
 * object into an action type, a resource type and a resource name. It then adds the resulting
 * permission to the role through the permission manager. Server failures of the caught kinds
 * become CliExceptions with localized messages, and other DrasatorExceptions propagate to the
 * caller.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInvalidNameException;
import com.selrobex.drasator.security.ResourceInvalidTypeException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

@Command(name = "grant",
		 description = "Grants a permission to a role.",
		 discussion = "Grants the specified permission to the role.  Only one action (-a/--action) can be specified per role grant.",
		 examples = {"* Grant the 'aRoleName' role the 'create' permission over db:*, ie, the permission to create databases",
				        "    $ drasator-admin role grant -a create -o db:* aRoleName"}
	    )
public final class RoleGrant extends SecureDrasatorAdminCommand<Void> {

	// Appears in the --action help text; it lists the accepted action words but is not used for
	// validation here.
	public static final String PERMISSION_ACTIONS = "[read,write,create,delete,grant,revoke,execute,all]";

	// Declared as a list with arity 1, so repeated -a flags are collected rather than rejected;
	// only the first entry is used.
	@Option(required = true,
			name = {"-a", "--action"},
			arity = 1,
			description = "Action to be permitted: " + PERMISSION_ACTIONS + ".",
			title = "action")
	public List<String> mAction;

	@Option(required = true,
			name = {"-o", "--object"},
			description = "Target resource (user:username, db:databasename).",
			title = "obj")
	public String mObject;

	@Arguments(required = true, description = "Role to which the permission is to be added.", title = "role name")
	public String mRole;

	@Inject
	public RoleGrant(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(AdminConnection theConn) throws DrasatorException {

		if (mAction.isEmpty()) {
			throw new CliException("grant.missing.action");
		}

		// The list is known to be non-empty here, so the null default is never returned; with -a
		// read -a write this yields read.
		final String aFirst = Iterables.getFirst(mAction, null);

		// Extra actions are ignored after a notice that names the one action that will be granted.
		if (mAction.size() > 1) {
			System.out.println(get("grant.multiple.values", aFirst));
		}

		final ActionType aActionType = getActionType(aFirst);

		if (aActionType == null) {
			throw new CliException(get("grant.invalid.action", mAction));
		}

		// The resource type and the resource name both come from the same -o value, such as
		// db:myDb, through getResourceType and getResourceName.
		final SecurityResourceType aResourceType = getResourceType(mObject);

		final String aResourceName = getResourceName(mObject);

		try {
			// The resource name is split on backslashes into its parts, so a\b becomes [a, b] and
			// a name without a backslash becomes a one-element list.
			theConn.getPermissionManager()
			       .addRolePerm(Permissions.create(mRole,
			                                           aActionType,
			                                           aResourceType,
			                                           Splitter.on('\\').splitToList(aResourceName)));
			System.out.println(get("grant.success"));
		}
		catch (ResourceNotFoundException e) {
			throw new CliException(e.getMessage());
		}
		catch (ResourceExistsException e) {
			throw new CliException(get("grant.permission.already.exists",
			                    "Role", mRole));
		}
		catch (ResourceInvalidTypeException e) { // invalid resource type
			throw new CliException(get("grant.invalid.resource.type",
			                     aResourceType.id()));
		}
		catch (ResourceInvalidNameException e) { // invalid resource name
			throw new CliException(get("grant.invalid.resource.name", aResourceName));
		}
	}
}
