package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.Permissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The permissions of a user or role as the server lists them: {@code {"permissions": [{"action": ..., ...}]}}.
 */
public final class PermissionList extends JsonOptionsObject {

	private List<PermissionsOptions> permissions;

	public List<PermissionsOptions> getPermissions() {
		return permissions;
	}

	public void setPermissions(final List<PermissionsOptions> thePermissions) {
		permissions = thePermissions;
	}

	/**
	 * The permissions of the list, granted to {@code theSubject}; an empty or missing list gives none.
	 */
	public static Collection<Permission> toPermissions(final String theSubject, final PermissionList theList) {
		final List<Permission> aPermissions = new ArrayList<>();
		if (theList == null || theList.getPermissions() == null) {
			return aPermissions;
		}

		for (PermissionsOptions aPerm : theList.getPermissions()) {
			aPermissions.add(Permissions.create(theSubject,
			                                    ActionType.fromString(aPerm.getAction()),
			                                    Permissions.type(aPerm.getResourceType()),
			                                    aPerm.getResource()));
		}
		return aPermissions;
	}
}
