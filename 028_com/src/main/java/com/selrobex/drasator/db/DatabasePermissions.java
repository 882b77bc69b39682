package com.selrobex.drasator.db;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.SecurityResourceTypes;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityManager;

import java.util.stream.Stream;

public class DatabasePermissions {

	/**
	 * Grants an authenticated user full access to a database after creating it.
	 *
	 * @param dbName the database name
	 * @throws DrasatorException
	 */
	public static void grantPermissionsOnCreate(String dbName, org.apache.shiro.mgt.SecurityManager securityManager, DrasatorSecurityManager permissionManager) throws DrasatorException {
		// The username is read before switching to the superuser, so the grants go to the caller.
		String user = ShiroUtils.getAuthenticatedUsername();

		ShiroUtils.createSuperUser(securityManager).execute(() -> {
			// One ALL permission is created for each database resource type, all naming dbName.
			Stream<Permission> permissions = java.util.stream.StreamSupport.stream(SecurityResourceTypes.types().spliterator(), false)
				.filter(SecurityResourceType::isDatabaseType)
				.map(theResourceType -> Permissions.create(user, ActionType.ALL, CoreResourceType.USER, theResourceType, dbName));

			permissionManager.addPermissions(permissions);
		});
	}

	/**
	 * Revoke all permissions associated with a resource after dropping it.
	 *
	 * @param dbName the database name
	 * @throws DrasatorException
	 */
	public static void revokePermissionsOnDrop(String dbName, org.apache.shiro.mgt.SecurityManager securityManager, DrasatorSecurityManager permissionManager) throws DrasatorException {
		// Deletes the permission for any user and any resource type whose resource is dbName
		// followed by a backslash.
		ShiroUtils.createSuperUser(securityManager).execute(() -> {
			permissionManager.deletePermission(Permissions.create("*", ActionType.ALL, CoreResourceType.ALL, dbName + '\\'));

			// The lambda returns a value, unlike the one in grantPermissionsOnCreate.
			return null;
		});
	}
}
