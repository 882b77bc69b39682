/*
 * Wraps a SystemSecurityManager so that each update to users, roles, role assignments, permissions
 * and passwords runs inside one index write transaction, begun and committed here on a connection
 * this object keeps open for its lifetime. The main constructor opens that connection and builds a
 * SystemSecurityManagerImpl from an IndexAuthenticationManager and an IndexAuthorizationManager.
 * Both are given a NoTransactionIndexConnection wrapped around the same connection, while begin
 * and commit happen only in this class. Queries are forwarded to the delegate without opening a
 * writer. Writes and most reads are synchronized on this instance. dispose tears down the delegate
 * and then the connection.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.impl.NoTransactionIndexConnection;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.PermissionSubject;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.Role;
import com.selrobex.drasator.security.RoleAssignment;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.impl.DefaultPasswordPolicyEnforcer;
import com.selrobex.drasator.security.impl.DefaultSecurityResourceFactory;
import com.selrobex.drasator.security.impl.IndexBasedExistingSecurityResourcesLoader;
import com.selrobex.drasator.security.impl.SystemSecurityManagerImpl;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import javax.inject.Provider;

public final class IndexBackedSystemSecurityManager implements SystemSecurityManager, Refreshable {

	/**
	 * Delegate that holds all the security logic; every method here forwards to it, and the update
	 * methods wrap the call in a writer transaction.
	 */
	private final SystemSecurityManager mSecurityManager;

	/**
	 * Connection that supplies a writer for each update; it is closed in dispose, including when
	 * it was handed in through the test constructor.
	 */
	private final IndexConnection mConnection;

	public IndexBackedSystemSecurityManager(final Provider<Index> theIndex) throws IndexException, SecurityManagerException {
		// Uses a fixed DefaultPasswordPolicyEnforcer; its arguments are interpreted by that class,
		// not here.
		this(theIndex, new DefaultPasswordPolicyEnforcer(4, 1024, "[\\w@#$%]+"));
	}

	public IndexBackedSystemSecurityManager(final Provider<Index> theIndex, final PasswordPolicyEnforcer thePasswordPolicyEnforcer) throws IndexException, SecurityManagerException {
		// The provider is asked once, so the connection and the resource loader work on the same
		// Index instance.
		Index aIndex = theIndex.get();

		mConnection = aIndex.openConnection();

		// The delegate managers get this wrapper, while the outer update methods call begin and
		// commit on the unwrapped mConnection.
		IndexConnection aConn = new NoTransactionIndexConnection(mConnection);

		// One loader is shared by the authentication and authorization managers; it is built from
		// the Index itself rather than from the connection.
		IndexBasedExistingSecurityResourcesLoader aLoader =
		        new IndexBasedExistingSecurityResourcesLoader(aIndex, DefaultSecurityResourceFactory.Instance);

		mSecurityManager = new SystemSecurityManagerImpl(new IndexAuthenticationManager(aConn, aLoader),
				                                         new IndexAuthorizationManager(aConn, aLoader),
				                                         thePasswordPolicyEnforcer,
				                                         DefaultSecurityResourceFactory.Instance);
	}

	/**
	 * Takes a ready connection and delegate and opens nothing; dispose still closes the given
	 * connection and disposes the given delegate.
	 */
	@VisibleForTesting
	public IndexBackedSystemSecurityManager(final IndexConnection theIndexConnection, final SystemSecurityManager theSystemSecurityManager) throws IndexException {
		mConnection = theIndexConnection;

		mSecurityManager = theSystemSecurityManager;
	}

	@Override
	public void refresh() throws SecurityManagerException {
		// Refresh is forwarded only when the delegate implements Refreshable; otherwise the call
		// does nothing.
		if (mSecurityManager instanceof Refreshable) {
			((Refreshable)mSecurityManager).refresh();
		}
	}

	@Override
	public void addListener(final SecurityChangedListener theListener) {
		mSecurityManager.addListener(theListener);
	}

	@Override
	public synchronized void add(final PermissionResource thePermission) throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			// Begin must come before the delegate call so that the delegate's index changes fall
			// inside this transaction.
			aWriter.begin();
			mSecurityManager.add(thePermission);
			// Commit is reached only when the delegate returns normally.
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			// Runs on success and on failure alike, so no writer stays open between calls.
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public synchronized void add(final User theUser, final char[] thePassword) throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();

		try {
			aWriter.begin();
			// The user is added before its password is set. If setPassword throws, commit is
			// skipped for both steps.
			mSecurityManager.add(theUser);
			mSecurityManager.setPassword(theUser, thePassword);
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public synchronized void add(final Role theRole) throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			aWriter.begin();
			mSecurityManager.add(theRole);
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public synchronized void add(final RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			aWriter.begin();
			mSecurityManager.add(theRoleAssignment);
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public synchronized void add(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			aWriter.begin();
			mSecurityManager.add(theUser);
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public synchronized void delete(final PermissionResource thePermission) throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			aWriter.begin();
			mSecurityManager.delete(thePermission);
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public synchronized void delete(final Role theRole, final boolean force) throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			aWriter.begin();
			mSecurityManager.delete(theRole, force);
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public synchronized void delete(final RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			aWriter.begin();
			mSecurityManager.delete(theRoleAssignment);
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public synchronized void delete(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			aWriter.begin();
			mSecurityManager.delete(theUser);
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public synchronized void deleteAllPermissions() throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			aWriter.begin();
			mSecurityManager.deleteAllPermissions();
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public synchronized void deleteAllRoleAssignments() throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			aWriter.begin();
			mSecurityManager.deleteAllRoleAssignments();
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public synchronized void deleteAllRoles(final boolean force) throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			aWriter.begin();
			mSecurityManager.deleteAllRoles(force);
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public synchronized void deleteAllUsers() throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			aWriter.begin();
			mSecurityManager.deleteAllUsers();
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public void dispose() {
		try {
			mSecurityManager.dispose();
		}
		finally {
			IndexUtils.closeQuietly(mConnection);
		}
	}

	@Override
	public synchronized ImmutableSet<PermissionResource> effectiveUserPermissions(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.effectiveUserPermissions(theUser);
	}

	@Override
	public synchronized String encryptedPassword(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.encryptedPassword(theUser);
	}

	@Override
	public synchronized boolean isSuperUser(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.isSuperUser(theUser);
	}

	@Override
	public synchronized boolean isUserEnabled(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.isUserEnabled(theUser);
	}

	@Override
	public synchronized boolean permissionExists(final PermissionResource thePermission) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.permissionExists(thePermission);
	}

	@Override
	public ImmutableCollection<PermissionResource> permissions() throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.permissions();
	}

	@Override
	public synchronized ImmutableSet<PermissionResource> permissionsOf(final PermissionSubject theSubject) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.permissionsOf(theSubject);
	}

	@Override
	public synchronized ImmutableSet<PermissionResource> permissionsOver(final PermissionObject theObject) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.permissionsOver(theObject);
	}

	@Override
	public synchronized boolean roleAssignmentExists(final RoleAssignment theRoleAssignment) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.roleAssignmentExists(theRoleAssignment);
	}

	@Override
	public synchronized ImmutableSet<RoleAssignment> roleAssignments(final Role theRole) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.roleAssignments(theRole);
	}

	@Override
	public ImmutableSet<RoleAssignment> roleAssignments() throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.roleAssignments();
	}

	@Override
	public synchronized ImmutableSet<RoleAssignment> roleAssignments(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.roleAssignments(theUser);
	}

	@Override
	public synchronized boolean roleExists(final Role theRole) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.roleExists(theRole);
	}

	@Override
	public synchronized ImmutableSet<Role> roles() throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.roles();
	}

	@Override
	public synchronized void setPassword(final User theUser, final char[] theNewPassword) throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			aWriter.begin();
			mSecurityManager.setPassword(theUser, theNewPassword);
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public synchronized void setSuperuser(final User theUser, final boolean theSuperuser) throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			aWriter.begin();
			mSecurityManager.setSuperuser(theUser, theSuperuser);
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public synchronized void setUserEnabled(final User theUser, final boolean theEnabled) throws SecurityManagerException, DrasatorSecurityException {
		IndexWriter aWriter = mConnection.getWriter();
		try {
			aWriter.begin();
			mSecurityManager.setUserEnabled(theUser, theEnabled);
			aWriter.commit();
		}
		catch (IndexException e) {
			throw new SecurityManagerException("There was a problem updating the index.", e);
		}
		finally {
			IndexUtils.closeQuietly(aWriter);
		}
	}

	@Override
	public synchronized boolean userExists(final User theUser) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.userExists(theUser);
	}

	@Override
	public synchronized ImmutableSet<User> users() throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.users();
	}

	@Override
	public synchronized boolean verifyPassword(final User theUser, final char[] thePassword) throws SecurityManagerException, DrasatorSecurityException {
		return mSecurityManager.verifyPassword(theUser, thePassword);
	}
}
