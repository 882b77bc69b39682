package com.selrobex.drasator.security;

import com.google.common.base.Joiner;

import org.apache.shiro.subject.Subject;

/**
 * <p>Security helpers under the name the server functions and the watchdog call them by; each one hands on to
 * {@link ShiroUtils}, which holds the permission checks of the authenticated subject.</p>
 */
public final class DrasatorSecurityUtils {

	/**
	 * The separator of the parts of a permission string, e.g. {@code read:db:myDb}
	 */
	private static final Joiner PERMISSION_JOINER = Joiner.on(SecurityConstants.PERMISSION_STRING_DELIMITER);

	private DrasatorSecurityUtils() {
		throw new AssertionError();
	}

	/**
	 * Require that the authenticated user may take {@code theAction} on the resource of type {@code theType} named
	 * {@code theName} and, for a multi-part resource (e.g. a named graph of a database), {@code theMoreNames}.
	 *
	 * @throws DrasatorAuthorizationException if there is no authenticated user or it lacks the permission
	 */
	public static void checkPermission(final ActionType theAction, final SecurityResourceType theType, final String theName,
	                                   final String... theMoreNames) throws DrasatorAuthorizationException {
		StringBuilder aName = new StringBuilder(theName);
		for (String aPart : theMoreNames) {
			aName.append('\\').append(aPart);
		}
		ShiroUtils.require(theAction, theType, aName.toString());
	}

	/**
	 * Create the permission string of the given parts, e.g. {@code createPermissionString("drasator", "*", "*", "*")}
	 * gives {@code drasator:*:*:*}
	 */
	public static String createPermissionString(final Object... theParts) {
		return PERMISSION_JOINER.join(theParts);
	}

	/**
	 * @see ShiroUtils#getAuthenticatedUsername()
	 */
	public static String getAuthenticatedUsername() throws DrasatorAuthorizationException {
		return ShiroUtils.getAuthenticatedUsername();
	}

	/**
	 * @see ShiroUtils#getAuthenticatedUserIP()
	 */
	public static String getAuthenticatedUserIP() {
		return ShiroUtils.getAuthenticatedUserIP();
	}

	/**
	 * @see ShiroUtils#createSuperUser(org.apache.shiro.mgt.SecurityManager)
	 */
	public static Subject createSuperUser(final org.apache.shiro.mgt.SecurityManager theSecurityManager) {
		return ShiroUtils.createSuperUser(theSecurityManager);
	}

	/**
	 * A subject that holds every permission, for the server's own work (e.g. the watchdog reading the databases)
	 */
	public static class SuperUser extends ShiroUtils.SuperUser {

		public SuperUser(final org.apache.shiro.mgt.SecurityManager theSecurityManager, final String theUser) {
			super(theSecurityManager, theUser);
		}
	}
}
