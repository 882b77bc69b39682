/*
 * Stands in for a security manager where user, role and permission management is not available.
 * Each management and query method throws OperationNotSupportedException wrapping an
 * UnsupportedOperationException, so callers meet the missing support at their first call rather
 * than getting empty results. isSuperUser is the one method that answers, and it needs no stored
 * state to do so.
 */
package com.selrobex.drasator.security;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.stream.Stream;

/**
 * <p>Security manager that supports no management operations; only the <i>anonymous</i> user is treated as a super user.</p>
 */
@Singleton
public class DummySecurityManager implements DrasatorSecurityManager {

	/**
	 * Private and annotated for injection, so Guice builds the single instance and other code
	 * cannot construct one.
	 */
	@Inject
	private DummySecurityManager() {
	}

	/**
	 * The password array is neither read nor cleared here, so clearing it stays with the caller.
	 */
	public void changePassword(final String theUsername, final char[] theNewPassword) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	public void deleteUser(final String theUsername) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	public Collection<String> getAllUsers() throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	public Collection<String> getUserRoles(final String theUserName) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	public boolean isSuperUser(final String theUserName) throws DrasatorSecurityException {
		// The literal is compared to the argument, so a null name yields false rather than an
		// exception. The match is exact and case-sensitive, so "Anonymous" is not a super user.
		return "anonymous".equals(theUserName);
	}

	/**
	 * Throws even for the anonymous user, so code that checks enablement before super-user status
	 * fails at this call.
	 */
	public boolean isUserEnabled(final String theUserName) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	public void setUserEnabled(final String theUserName, final boolean theEnabled) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	public void setUserRoles(final String theUserName, final Collection<String> theRoles) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	@Override
	public void addPermissions(final Stream<Permission> thePermissions) throws DrasatorSecurityException {
		// The stream is never consumed, so no permission is granted and no element of a lazy
		// stream is evaluated.
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	@Override
	public void deletePermission(final Permission thePermission) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	@Override
	public void addRolePerm(final Permission thePermission) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	@Override
	public void addUserPerm(final Permission thePermission) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	@Override
	public void deleteRolePerm(final Permission thePermission) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	@Override
	public void deleteUserPerm(final Permission thePermission) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	/**
	 * Queries throw as well rather than returning an empty collection, so a caller can tell
	 * missing support from an empty result only by catching the exception.
	 */
	@Override
	public Collection<Permission> getEffectiveUserPerms(final String theUserName) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	@Override
	public Collection<Permission> getRolePerms(final String theRoleName) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	@Override
	public Collection<Permission> getUserPerms(final String theUserName) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	@Override
	public void addRole(final String theRole) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	@Override
	public void deleteRole(final String theRole, final boolean isForce) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	@Override
	public Collection<String> getAllRoles() throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	public Collection<String> getUsersWithRole(final String theRoleName) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	@Override
	public void addUser(final String theUsername, final boolean theSuper, final char[] thePW) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	/**
	 * This overload declares no checked exception yet throws OperationNotSupportedException, which
	 * shows that type is unchecked; callers of the other methods are not forced to catch it
	 * either.
	 */
	@Override
	public void addUser(final String theUsername, final boolean theSuper, final PasswordData thePassword) {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	@Override
	public void changeUserPassword(final String theUsername, final PasswordData thePassword) {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	@Override
	public void addUserRole(final String theUserName, final String theRoleName) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}

	@Override
	public void deleteUserRole(final String theUserName, final String theRoleName) throws DrasatorSecurityException {
		throw new OperationNotSupportedException(new UnsupportedOperationException());
	}
}
