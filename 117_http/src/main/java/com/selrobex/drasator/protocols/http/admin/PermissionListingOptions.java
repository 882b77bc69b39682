/*
 * Builds the JSON listing of permissions: each permission becomes a PermissionsOptions holding its
 * action's enum name, its resource type's id and its resource names, in the collection's order.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.security.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Permissions to send as a listing, in the shape of a {@link PermissionList}.
 */
public final class PermissionListingOptions extends JsonOptionsObject {

	private List<PermissionsOptions> permissions;

	/**
	 * An empty collection gives an empty list rather than a missing one.
	 */
	public PermissionListingOptions(final Collection<Permission> thePermissions) {
		permissions = new ArrayList<>();
		for (Permission aPermission : thePermissions) {
			final PermissionsOptions aOptions = new PermissionsOptions();
			aOptions.setAction(aPermission.getActionType().name());
			aOptions.setResourceType(aPermission.getResourceType().id());
			aOptions.setResources(aPermission.getResourceNames());
			permissions.add(aOptions);
		}
	}

	public List<PermissionsOptions> getPermissions() {
		return permissions;
	}
}
