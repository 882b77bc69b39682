package com.selrobex.drasator.security;

import com.selrobex.drasator.ServerUserManager;

import java.util.stream.Stream;

/**
 * <p>Interface for <i>managing</i> Drasator security.</p>
 *
 */
public interface DrasatorSecurityManager extends ServerUserManager, RoleManager, PermissionManager {

	/**
	 * Grant each of the permissions to its subject, a user or a role as its subject type says; none is granted
	 * unless the caller may grant them all.
	 */
	void addPermissions(Stream<Permission> thePermissions) throws DrasatorSecurityException;

	/**
	 * Revoke the stored permissions that the permission matches, its wildcards (subject, action, type, name, or
	 * a name ending in a backslash for every part under it) included.
	 */
	void deletePermission(Permission thePermission) throws DrasatorSecurityException, SecurityManagerException;
}
