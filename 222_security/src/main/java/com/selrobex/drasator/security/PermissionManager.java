package com.selrobex.drasator.security;

import java.util.Collection;

/**
 * <p>Grants, revokes and lists the {@link Permission permissions} of users and roles.</p>
 */
public interface PermissionManager {

	/**
	 * Grant the permission to the role that is its subject
	 */
	void addRolePerm(Permission thePermission) throws DrasatorSecurityException;

	/**
	 * Revoke the permission from the role that is its subject
	 */
	void deleteRolePerm(Permission thePermission) throws DrasatorSecurityException;

	/**
	 * Grant the permission to the user that is its subject
	 */
	void addUserPerm(Permission thePermission) throws DrasatorSecurityException;

	/**
	 * Revoke the permission from the user that is its subject
	 */
	void deleteUserPerm(Permission thePermission) throws DrasatorSecurityException;

	/**
	 * @return the permissions granted to the user itself
	 */
	Collection<Permission> getUserPerms(String theUser) throws DrasatorSecurityException;

	/**
	 * @return the permissions the user holds: its own and those of its roles
	 */
	Collection<Permission> getEffectiveUserPerms(String theUser) throws DrasatorSecurityException;

	/**
	 * @return the permissions granted to the role
	 */
	Collection<Permission> getRolePerms(String theRole) throws DrasatorSecurityException;
}
