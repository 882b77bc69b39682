/*
 * Static helpers around Shiro's current subject. They turn named resources and permissions into
 * sets of strings, and check authentication, a given permission or the superuser permission. The
 * superuser check first requires an authenticated subject, then tests the wildcard permission from
 * getSuperuserPermissionString, turning Shiro's AuthorizationException into
 * DrasatorAuthorizationException. isSuperUser wraps that check as a boolean.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.NamedResource;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityUtils;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;

public final class SecurityUtils {

	private SecurityUtils() {
		// Throwing here stops even a reflective call from making an instance.
		throw new AssertionError();
	}

	/**
	 * Names go into a hash set, so resources with equal names collapse to one string and order is
	 * lost; a null collection fails at size().
	 */
	public static <ID> Set<String> getStrings(final Collection<? extends NamedResource<ID>> theResources) {

		Set<String> result = Sets.newHashSetWithExpectedSize(theResources.size());

		for (NamedResource<ID> aResource : theResources) {
			result.add(aResource.name());
		}

		return result;
	}
	
	public static <ID> Set<String> getPermissionStrings(final Collection<Permission<ID>> thePermissions) {

		Set<String> result = Sets.newHashSetWithExpectedSize(thePermissions.size());

		for (Permission<ID> permission : thePermissions) {
			PermissionObject<ID> permissionObject = permission.object();
			// Action, object type and object name form the string; two permissions that give the
			// same string count once.
			result.add(DrasatorSecurityUtils.createPermissionString(permission.action(), permissionObject.type(), permissionObject.name()));
		}

		return result;
	}

	public static <ID> void checkPermission(final ActionType theAction, final PermissionObject<ID> thePermissionObject)
			throws DrasatorAuthorizationException {
		DrasatorSecurityUtils.checkPermission(theAction, thePermissionObject.type(), thePermissionObject.name());
	}

	public static void checkSubjectASuperUser() throws DrasatorAuthorizationException {
		// The class is fully qualified because this class has the same simple name as Shiro's;
		// getSubject returns Shiro's subject for the current thread.
		Subject aSubject = org.apache.shiro.SecurityUtils.getSubject();

		if (!aSubject.isAuthenticated()) {
			throw new DrasatorAuthorizationException("This operation requires an authenticated user.");
		}

		try {
			// Being superuser means holding the permission built by getSuperuserPermissionString.
			// Any AuthorizationException from Shiro is rethrown as the Drasator exception.
			aSubject.checkPermission(getSuperuserPermissionString());
		}
		catch (AuthorizationException e) {
			// Principals may be null, in which case the message shows {}.
			PrincipalCollection aCollection = aSubject.getPrincipals();
			throw new DrasatorAuthorizationException(String.format("Permission denied for user \"%s\"",
			                                                      aCollection == null ? "{}" : aCollection.toString()));
		}
	}

	public static boolean isSuperUser() {
		try {
			checkSubjectASuperUser();
			return true;
		} catch (DrasatorAuthorizationException e) {
			// An unauthenticated subject also ends here, so false covers both failure cases.
			return false;
		}
	}

	public static void checkAuthentication() throws DrasatorAuthorizationException {
		Subject aSubject = org.apache.shiro.SecurityUtils.getSubject();

		if (!aSubject.isAuthenticated()) {
			throw new DrasatorAuthorizationException("This operation requires an authenticated user.");
		}
	}

	/**
	 * Returns the permission string that corresponds to the superuser
	 */
	public static String getSuperuserPermissionString() {
		// This call passes four arguments, with "*" for each of the last three, unlike the
		// three-argument call in getPermissionStrings.
		return DrasatorSecurityUtils.createPermissionString("drasator",
		                                                   "*",
		                                                   "*",
		                                                   "*");
	}
}
