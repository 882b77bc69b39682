/*
 * Wraps another SystemSecurityManager and forwards nearly every call to it unchanged, adding
 * token-based behaviour for the user named by the current Shiro subject's api-token-realm
 * principal. getCurrentJwtUser reads that principal from the calling thread.
 * roleAssignments(User), effectiveUserPermissions and roleAssignmentExists use it to add one role
 * per group name listed in the token, on top of what the delegate stores. Role assignment and both
 * setPassword overloads first refuse users whose stored encrypted password is empty. Beyond the
 * delegate and the resource factory, which builds Role and RoleAssignment values from group names,
 * the wrapper keeps no state of its own.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.drasator.security.IllegalPasswordException;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceFactory;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;

import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TokenSystemSecurityManager acts as a decorator around another SystemSecurityManager to enforce user-created groups argument to JWT token auth.
 * Otherwise it passes all functionality through to the delegate object.
 */
public class TokenSystemSecurityManager implements SystemSecurityManager
{

	private static final Logger LOGGER = LoggerFactory.getLogger(TokenSystemSecurityManager.class);

	/**
	 * Target of every forwarded call; this class stores no users, roles, assignments or
	 * permissions itself and only adds token-derived roles and permissions when they are read.
	 */
	public SystemSecurityManager delegateManager;

	/**
	 * Builds Role and RoleAssignment objects from token group names on each call; none of those
	 * objects is ever added to the delegate.
	 */
	protected final SecurityResourceFactory mResourceFactory;

	/**
	 * Wraps the given manager; the resource factory is used only by the two token-aware read
	 * methods, roleAssignments(User) and effectiveUserPermissions.
	 */
	public TokenSystemSecurityManager(final SystemSecurityManager manager, final SecurityResourceFactory aResourceFactory)
	{
		this.delegateManager = manager;
		this.mResourceFactory = aResourceFactory;
	}

	/**
	 * Returns the token request attached to the calling thread's Shiro subject. It returns null
	 * when there is no subject, no principals, no principal from the api-token-realm, or when the
	 * first such principal is not a JwtAuthRequest. Because it reads ThreadContext, the result
	 * depends on the request thread making the call, not on the User argument the callers pass.
	 */
	protected JwtAuthRequest getCurrentJwtUser()
	{

		final Subject subject = ThreadContext.getSubject();
		if (subject == null)
		{
			return null;
		}

		final PrincipalCollection princCollection = subject.getPrincipals();
		if (princCollection == null)
		{
			return null;
		}

		// Uses the same realm name string that TokenSystemSecurityManagerFactory.getName returns;
		// principals stored under any other realm name are not seen, and every token-aware method
		// then falls back to plain delegation.
		final Collection principals = princCollection.fromRealm("api-token-realm");
		if (principals.isEmpty())
		{
			return null;
		}

		// Only the first principal from that realm is examined; get() cannot fail here because the
		// empty case has already returned.
		final Object o = principals.stream().findFirst().get();
		if (!(o instanceof JwtAuthRequest))
		{
			LOGGER.warn("All principals in the ApiTokenRealm should be of type JwtAuthRequest");
			return null;
		}

		return (JwtAuthRequest) o;
	}

	/**
	 * Check if a given user has an empty password, which means that it was auto-created
	 * rather than added to Drasator, and therefore the operation is not allowed for it.
	 * 
	 * @param theUser    The user to check.
	 * @param theMessage The error message passed has one string pattern to inject the username.
	 */
	private void assertNotAutoAddUser(final User theUser, final String theMessage)
	{
		// An empty stored password and a failed lookup both end in the same unchecked
		// UnsupportedOperationException, so callers never see the checked SecurityManagerException
		// from this guard.
		try
		{
			// if the user has no password at all, assume they are a group user
			if (encryptedPassword(theUser).isEmpty())
			{
				// theMessage is a format string with one %s; for example "Cannot assign roles to
				// auto-created user %s" with the user name svc1 yields "Cannot assign roles to
				// auto-created user svc1".
				throw new UnsupportedOperationException(String.format(theMessage, theUser.name()));
			}
		}
		catch (SecurityManagerException e)
		{
			// A failed password lookup is treated like an auto-created user, so the guarded
			// operation is refused rather than attempted.
			throw new UnsupportedOperationException(String.format(theMessage, theUser.name()));
		}
	}

	@Override
	public void refresh() throws SecurityManagerException
	{
		// Forwarding methods like this one add no behaviour; their results and exceptions come
		// straight from the delegate.
		delegateManager.refresh();
	}

	@Override
	public void addListener(final SystemSecurityManager.SecurityChangedListener theListener)
	{
		delegateManager.addListener(theListener);
	}

	@Override
	public void add(final User theUser) throws SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.add(theUser);
	}

	@Override
	public void add(final User theUser, final char[] thePassword)
			throws IllegalPasswordException, ResourceExistsException, SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.add(theUser, thePassword);
	}

	@Override
	public void add(final User theUser, final PasswordData thePwMetadata)
			throws IllegalPasswordException, ResourceExistsException, SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.add(theUser, thePwMetadata);
	}

	@Override
	public void add(final Role theRole) throws ResourceExistsException, SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.add(theRole);
	}

	@Override
	public void add(final RoleAssignment theRoleAssignment)
			throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{
		// Refuses the assignment before anything reaches the delegate when the user's stored
		// password is empty; roles for such users come only from the token at read time, through
		// roleAssignments(User).
		assertNotAutoAddUser(theRoleAssignment.user(), "Cannot assign roles to auto-created user %s");

		delegateManager.add(theRoleAssignment);
	}

	@Override
	public void add(final PermissionResource thePermission)
			throws ResourceExistsException, ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.add(thePermission);
	}

	@Override
	public void add(final List<PermissionResource> thePermissions) throws SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.add(thePermissions);
	}

	@Override
	public void delete(final User theUser) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.delete(theUser);
	}

	@Override
	public void delete(final Role theRole, final boolean force)
			throws ResourceNotFoundException, ResourceInUseException, SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.delete(theRole, force);
	}

	@Override
	public void delete(final RoleAssignment theRoleAssignment)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.delete(theRoleAssignment);
	}

	@Override
	public void delete(final PermissionResource thePermission)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.delete(thePermission);
	}

	@Override
	public void delete(final List<PermissionResource> thePermission) throws SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.delete(thePermission);
	}

	@Override
	public void deleteAllUsers() throws SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.deleteAllUsers();
	}

	@Override
	public void deleteAllRoles(final boolean force) throws ResourceInUseException, SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.deleteAllRoles(force);
	}

	@Override
	public void deleteAllRoleAssignments() throws SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.deleteAllRoleAssignments();
	}

	@Override
	public void deleteAllPermissions() throws SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.deleteAllPermissions();
	}

	@Override
	public ImmutableSet<User> users() throws SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.users();
	}

	@Override
	public ImmutableSet<Role> roles() throws SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.roles();
	}


	/**
	 * This alters the behaviour of the underlying Drasator Security Manager to always include the
	 * groups we are using as roles request-time.
	 * @param theUser    The target user
	 */
	@Override
	public ImmutableSet<RoleAssignment> roleAssignments(final User theUser)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{

		// The delegate's stored assignments are fetched in every case; the token branch only adds
		// to them.
		ImmutableSet<RoleAssignment> drasatorRoles = delegateManager.roleAssignments(theUser);

		JwtAuthRequest jwt = getCurrentJwtUser();
		// Token roles are added only when the token's subject equals this user's name, so looking
		// up any other user during a token request gets the delegate's answer alone. Example:
		// token subject svc1 with groups [ops, dev] and a stored assignment svc1->admin gives
		// {svc1->ops, svc1->dev, svc1->admin}.
		if (jwt != null && jwt.requestedSubject.equals(theUser.name()))
		{
			// These asserts run only when the JVM has assertions enabled; otherwise the user and
			// role existence checks are skipped.
			assert delegateManager.userExists(theUser);

			ImmutableSet.Builder<RoleAssignment> aRoleAssignments = ImmutableSet.builder();

			// for each group, add a corresponding role
			for (String group : jwt.getRequestedGroups())
			{
				// The Role is built from the group name alone and is only used to form the
				// returned assignment.
				Role r = mResourceFactory.createRole(group);
				assert roleExists(r);

				aRoleAssignments.add(mResourceFactory.createRoleAssignment(theUser, r));
			}

			// always add Drasator's roles
			aRoleAssignments.addAll(drasatorRoles);

			// ImmutableSet.Builder drops elements equal to one already added, so an assignment
			// that is both in the token and in storage appears only once.
			return aRoleAssignments.build();
		}
		else
		{
			// just call through - no special handling
			return drasatorRoles;
		}
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments(final Role theRole)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.roleAssignments(theRole);
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments() throws SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.roleAssignments();
	}

	@Override
	public ImmutableSet<PermissionResource> permissionsOf(PermissionSubject theSubject)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.permissionsOf(theSubject);
	}

	@Override
	public ImmutableSet<PermissionResource> permissionsOver(PermissionObject theObject)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.permissionsOver(theObject);
	}

	/**
	 * This alters the behaviour of the underlying Drasator Security Manager to always include permissions
	 * for all of the user-created groups that were requested.
	 * @param theUser    The target user
	 */
	@Override
	public ImmutableSet<PermissionResource> effectiveUserPermissions(final User theUser)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{

		JwtAuthRequest jwt = getCurrentJwtUser();

		// Same subject check as roleAssignments(User). Example: groups [ops], whose role grants
		// read on X, plus a stored user holding write on Y, yields {read X, write Y}; if the
		// delegate has no such user, the result is only {read X}.
		if (jwt != null && jwt.requestedSubject.equals(theUser.name()))
		{

			// get our list of groups, and get the permissions for each one individually
			ImmutableSet.Builder<PermissionResource> aPermissions = ImmutableSet.builder();
			for (String group : jwt.getRequestedGroups())
			{
				Role r = mResourceFactory.createRole(group);
				// Permissions granted to each group's role are read from the delegate, one call
				// per group.
				ImmutableSet<PermissionResource> prs = delegateManager.permissionsOf(r);
				aPermissions.addAll(prs);
			}

			// if the underlying system has the user that matches the JWT user, add their permissions into the mix too
			if (delegateManager.userExists(theUser))
			{
				// get all of their effective permissions as per usual
				ImmutableSet<PermissionResource> systemPerms = delegateManager.effectiveUserPermissions(theUser);

				// The user's own effective permissions are merged only when the delegate stores
				// this user, so a token subject with no stored account still gets its group
				// permissions and the per-user lookup is never called.
				aPermissions.addAll(systemPerms);
			}

			return aPermissions.build();
		}
		else
		{
			// Outside a matching token request, the delegate's answer is returned unchanged.
			return delegateManager.effectiveUserPermissions(theUser);
		}
	}

	@Override
	public String encryptedPassword(final User theUser)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.encryptedPassword(theUser);
	}

	@Override
	public String sha1Password(final User theUser)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.sha1Password(theUser);
	}

	@Override
	public Long passwordChangedTime(final User theUser) throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.passwordChangedTime(theUser);
	}

	@Override
	public boolean userExists(final User theUser) throws SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.userExists(theUser);
	}

	@Override
	public boolean roleExists(final Role theRole) throws SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.roleExists(theRole);
	}

	@Override
	public boolean roleAssignmentExists(final RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException
	{
		// Example: with token subject svc1 and groups [ops], the assignment svc1->ops reports true
		// without asking the delegate, because || short-circuits; svc1->admin falls through to the
		// delegate's stored assignments.
		JwtAuthRequest jwt = getCurrentJwtUser();

		// For the token's subject, the answer comes from the token's group names, matched
		// against the role's name, and from the assignments stored in the delegate, so it
		// agrees with roleAssignments(User).
		return (jwt != null && jwt.requestedSubject.equals(theRoleAssignment.user().name())
		        && jwt.getRequestedGroups().contains(theRoleAssignment.role().name()))
		       || delegateManager.roleAssignmentExists(theRoleAssignment);
	}

	@Override
	public boolean permissionExists(final PermissionResource thePermission) throws SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.permissionExists(thePermission);
	}

	@Override
	public ImmutableCollection<PermissionResource> permissions() throws SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.permissions();
	}

	@Override
	public boolean isSuperUser(final User theUser) throws SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.isSuperUser(theUser);
	}

	@Override
	public boolean isUserEnabled(final User theUser) throws SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.isUserEnabled(theUser);
	}

	@Override
	public boolean verifyPassword(final User theUser, char[] thePassword)
			throws ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{
		return delegateManager.verifyPassword(theUser, thePassword);
	}

	@Override
	public void setPassword(final User theUser, final char[] thePassword)
			throws ResourceNotFoundException, IllegalPasswordException, SecurityManagerException, DrasatorSecurityException
	{
		// Users with an empty stored password are refused before the delegate is asked to change
		// anything.
		assertNotAutoAddUser(theUser, "Cannot change password for auto-created user %s");
		delegateManager.setPassword(theUser, thePassword);
	}

	@Override
	public void setPassword(final User theUser, final PasswordData thePwMetadata)
			throws ResourceNotFoundException, IllegalPasswordException, SecurityManagerException, DrasatorSecurityException
	{
		// Same guard and message as the char[] overload.
		assertNotAutoAddUser(theUser, "Cannot change password for auto-created user %s");
		delegateManager.setPassword(theUser, thePwMetadata);
	}

	@Override
	public void setUserEnabled(final User theUser, final boolean theEnabled)
			throws OperationNotSupportedException, ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.setUserEnabled(theUser, theEnabled);
	}

	@Override
	public void setSuperuser(final User theUser, final boolean theSuperuser)
			throws OperationNotSupportedException, ResourceNotFoundException, SecurityManagerException, DrasatorSecurityException
	{
		delegateManager.setSuperuser(theUser, theSuperuser);
	}

	@Override
	public void dispose()
	{
		// Disposal is forwarded; the wrapper holds nothing of its own to release.
		delegateManager.dispose();
	}


}
