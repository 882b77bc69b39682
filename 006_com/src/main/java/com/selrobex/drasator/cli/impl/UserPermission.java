/*
 * Lists every permission a user holds, both directly and through roles. It validates the output
 * format first. It then gathers the user's own permissions and each role's permissions into a map
 * keyed by source, leaving out sources that have none. The map goes to outputPermissionStrings
 * from the Permission base class, or a no-permissions message is printed when the map is empty.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.dataexporter.TabularOutputFactory;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.Pattern;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * List user permissions.
 * 
 * 
 */
@Command(name="permission", description="Lists user permissions.")
public final class UserPermission extends Permission {

	@Option(name = { "-f", "--format" }, description = "Output format, one of [TEXT, CSV, HTML]. The default is 'TEXT'.", title="format")
	public String mFormat = "TEXT";

	@Arguments(description = "User whose permissions are to be listed.", required=true, title="username")
	@Pattern(regex = "[A-Za-z_]{1}[A-Za-z0-9_-]*")
	public String mPermissionUsername;

	@Inject
	public UserPermission(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure() throws DrasatorSecurityException, CliException {
		try {
			// Checked before any server call, so an unsupported format fails without fetching
			// anything.
			if (!TabularOutputFactory.isSupportedFormat(mFormat)) {
				throw new CliException(get("user.permission.unsupported.format", mFormat));
			}

			Map<String, Collection<String>> aPermissionsBySource = Maps.newHashMap();

			Set<String> aUserPermissions = Sets.newHashSet(getAdminConnection().getPermissionManager().getUserPerms(mPermissionUsername));
			// Brackets set the user's own entry apart from role entries, which use the bare role
			// name; for user bob the key is "[bob]".
			String aUserSource = "[" + mPermissionUsername + "]";
			if (!aUserPermissions.isEmpty()) {
				aPermissionsBySource.put(aUserSource, aUserPermissions);
			}

			// Copying into a hash set collapses duplicate role names, so each role's permissions
			// are fetched only once.
			Set<String> aRoles = Sets.newHashSet(getAdminConnection().getUserManager().getUserRoles(mPermissionUsername));

			for (String aRole : aRoles) {
				Set<String> aRolePerms = Sets.newHashSet(getAdminConnection().getPermissionManager().getRolePerms(aRole));

				if (!aRolePerms.isEmpty()) {
					aPermissionsBySource.put(aRole, aRolePerms);
				}
			}
			if (aPermissionsBySource.isEmpty()) {
				System.out.println(get("user.no.permissions", mPermissionUsername));
			}
			else {
				outputPermissionStrings(aPermissionsBySource, mFormat, true);
			}
		}
		catch (ResourceNotFoundException e) {
			// Any ResourceNotFoundException from the lookups above is reported with the
			// no.such.user message for the requested name.
			throw new CliException(get("no.such.user", mPermissionUsername));
		}
	}
}
