/*
 * Wraps one AdminClient connection behind the Drasator user, role, permission and query manager
 * interfaces, plus database admin calls. The constructor connects and stores the returned context
 * in mContext; every call then passes that context to mClient, and changePassword may replace it.
 * The public admin and security calls are synchronized on this instance and first check mClosed
 * through assertOpen, so after close() they all fail. Client failures become Drasator exceptions
 * through SPECClientUtil, with the security variant used for security, query, status and shutdown
 * calls.
 */
package com.selrobex.drasator.protocols.client.admin;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.OperationNotSupportedException;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceInUseException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.UserManager;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.openrdf.model.Resource;

import static com.selrobex.drasator.protocols.client.SPECClientUtil.toDrasatorException;
import static com.selrobex.drasator.protocols.client.SPECClientUtil.toDrasatorSecurityException;
import static com.google.common.base.Preconditions.checkArgument;

/**
 * <p>A class which encapsulates an {@link AdminClient} connection and provides synchronized access to the admin methods made available over the SPEC.</p>
 *
 */
public final class StatefulAdminClient<ConnectionContext> implements UserManager, RoleManager, PermissionManager, QueryManager {

	/**
	 * The client this instance encapsulates
	 */
	private final AdminClient<ConnectionContext> mClient;

	/**
	 * Our connection context to the remote server
	 */
	private ConnectionContext mContext;

	/**
	 * If this instance is closed, i.e. we shutdown this connection using {@link #close()}
	 */
	private boolean mClosed = false;

	/**
	 * Constructor. Connects to the server immediately.
	 */
	public StatefulAdminClient(final AdminClient<ConnectionContext> theClient, final String theUsername, final char[] thePassword) throws DrasatorException {
		mClient = theClient;

		// If connect throws, the constructor throws too and no instance is returned, so no caller
		// can reach a half-built client.
		try {
			// connect immediately
			mContext = mClient.connect(theUsername, thePassword);
		}
		catch (final ClientException e) {
			// Uses the plain conversion, so an authentication failure during connect surfaces as a
			// DrasatorAuthenticationException rather than a bare DrasatorException.
			throw toDrasatorException(e);
		}
	}

	/**
	 * Not synchronized: it reads mContext without the lock, so it can see a stale value while a
	 * concurrent changePassword replaces it.
	 */
	public ConnectionContext getContext() {
		return mContext;
	}

	/**
	 * Gives direct access to the wrapped client, bypassing both the lock and the closed check.
	 */
	public AdminClient<ConnectionContext> getClient() {
		return mClient;
	}

	/**
	 * Every operation calls this first. After close() it throws Guava's unchecked
	 * IllegalArgumentException, which is not converted to a DrasatorException.
	 */
	private void assertOpen() {
		checkArgument(!mClosed, "Client should still be open in order to invoke this method");
	}

	public synchronized void close() throws DrasatorException {
		if (!mClosed) {
			// mClient.close() runs under the instance lock, so it waits for any call already in
			// progress to finish.
			mClient.close();
			// Set only after mClient.close() returns, so if that call throws, the instance stays
			// open and a later close() tries again.
			mClosed = true;
		}
	}

	/**
	 * Admin calls share one pattern: check open, pass the shared mContext, and turn a
	 * ClientException into a DrasatorException. Conversion returns any DrasatorException found in
	 * the cause chain, otherwise a wrapper. Synchronizing on this instance serializes calls that
	 * share mContext.
	 */
	public synchronized String copy(final String theName, final String theNewName) throws DrasatorException {
		// assertOpen runs inside the lock, so a concurrent close() cannot slip in between the
		// check and the client call.
		assertOpen();
		try {
			return mClient.copy(mContext, theName, theNewName);
		}
		catch (final ClientException e) {
			throw toDrasatorException(e);
		}
	}

	public synchronized String migrate(final String theName) throws DrasatorException {
		assertOpen();
		try {
			return mClient.migrate(mContext, theName);
		}
		catch (final ClientException e) {
			throw toDrasatorException(e);
		}
	}

	public synchronized String drop(final String theName) throws DrasatorException {
		assertOpen();
		try {
			// Like the other admin calls here, drop adds no checks of its own on theName and
			// leaves validation to mClient.
			return mClient.drop(mContext, theName);
		}
		catch (final ClientException e) {
			throw toDrasatorException(e);
		}
	}

	/**
	 * Not synchronized itself; the lock and the open check are taken in the four-argument create
	 * it delegates to. Duplicate files in theFiles collapse into one map key.
	 */
	String create(final String theName, final Metadata theOptions, final Collection<File> theFiles) throws DrasatorException {
		final Map<File, Resource> aMap = Maps.newHashMap();
		for (File aFile : theFiles) {
			// Each file maps to a null Resource; e.g. [a.ttl, b.ttl] becomes {a.ttl=null,
			// b.ttl=null}, which is passed on with theCopyToServer false.
			aMap.put(aFile, null);
		}

		return create(theName, theOptions, aMap, false);
	}

	public synchronized String create(final String theName, final Metadata theOptions, final Map<File, Resource> theFiles, final boolean theCopyToServer) throws DrasatorException {
		assertOpen();
		try {
			// theFiles is handed over as given; the overload above supplies a fresh HashMap, so
			// that map is never shared with its caller.
			return mClient.create(mContext, theName, theOptions, theFiles, theCopyToServer);
		}
		catch (final ClientException e) {
			throw toDrasatorException(e);
		}
	}

	public synchronized String optimize(final String theName) throws DrasatorException {
		assertOpen();
		try {
			return mClient.optimize(mContext, theName);
		}
		catch (final ClientException e) {
			throw toDrasatorException(e);
		}
	}

	public synchronized String online(final String theName) throws DrasatorException {
		assertOpen();
		try {
			// online takes only a name, while offline below also takes a timeout.
			return mClient.online(mContext, theName);
		}
		catch (final ClientException e) {
			throw toDrasatorException(e);
		}
	}

	public synchronized String offline(final String theName, final long theTimeOutInMs) throws DrasatorException {
		assertOpen();
		try {
			// The timeout in milliseconds is passed through unchanged, and no range check happens
			// here.
			return mClient.offline(mContext, theName, theTimeOutInMs);
		}
		catch (final ClientException e) {
			throw toDrasatorException(e);
		}
	}

	public synchronized Collection<String> list() throws DrasatorException {
		assertOpen();
		try {
			// The collection comes straight from mClient; no copy is made here.
			return mClient.list(mContext);
		}
		catch (final ClientException e) {
			throw toDrasatorException(e);
		}
	}

	public synchronized String set(final String theName, final String theOptionName, final String theOptionValue) throws DrasatorException {
		assertOpen();
		try {
			// theOptionName and theOptionValue are plain strings, and no parsing or check of the
			// value happens here.
			return mClient.set(mContext, theName, theOptionName, theOptionValue);
		}
		catch (final ClientException e) {
			throw toDrasatorException(e);
		}
	}

	public synchronized Metadata get(final String theName, final Collection<String> theOptionNames) throws DrasatorException {
		assertOpen();
		try {
			return mClient.get(mContext, theName, theOptionNames);
		}
		catch (final ClientException e) {
			throw toDrasatorException(e);
		}
	}

	public synchronized String backup(final String theDb, final File theBackup) throws DrasatorException {
		assertOpen();
		try {
			// theBackup is passed as a File, and this class does not check that it exists.
			return mClient.backup(mContext, theDb, theBackup);
		}
		catch (final ClientException e) {
			throw toDrasatorException(e);
		}
	}

	public synchronized String restore(final File theBackup, final boolean theOverwrite, final String theName) throws DrasatorException {
		assertOpen();
		try {
			// theOverwrite and theName are passed straight through to the client.
			return mClient.restore(mContext, theBackup, theOverwrite, theName);
		}
		catch (final ClientException e) {
			throw toDrasatorException(e);
		}
	}

	/**
	 * Security operations convert through toDrasatorSecurityException, so a failure always surfaces
	 * as a DrasatorSecurityException. That is either the security exception found in the cause
	 * chain or a new wrapper around the ClientException.
	 */
	@Override
	public synchronized void addUser(String theUsername, boolean theSuperuser, char[] thePassword) throws DrasatorSecurityException, ResourceExistsException, DrasatorAuthorizationException {
		assertOpen();
		try {
			// The password array is passed as is; this method neither copies nor clears it.
			mClient.addUser(mContext, theUsername, theSuperuser, thePassword);
		}
		catch (ClientException e) {
			// Example: a ClientException with no security or Drasator exception in its chain
			// becomes a new DrasatorSecurityException wrapping that ClientException.
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized void deleteUser(String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, OperationNotSupportedException, DrasatorAuthorizationException {
		assertOpen();
		try {
			// Failures reach the caller only as the converted DrasatorSecurityException, never as
			// the raw ClientException.
			mClient.deleteUser(mContext, theUsername);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized Collection<String> getAllUsers() throws DrasatorSecurityException, DrasatorAuthorizationException {
		assertOpen();
		try {
			return mClient.getAllUsers(mContext);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized void changePassword(String theUsername, char[] theNewPassword) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
		assertOpen();
		try {
			// The call returns a context that replaces mContext, so every later call uses it; if
			// the call throws, the assignment is skipped and the old context stays.
			mContext = mClient.changePassword(mContext, theUsername, theNewPassword);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized Collection<String> getUserRoles(String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
		assertOpen();
		try {
			return mClient.getUserRoles(mContext, theUsername);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized void setUserRoles(String theUserName, Collection<String> theRoles) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
		assertOpen();
		try {
			// theRoles is passed straight to the client, and this method does not check it for
			// null or duplicates.
			mClient.setUserRoles(mContext, theUserName, theRoles);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized boolean isSuperUser(String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
		assertOpen();
		try {
			return mClient.isSuperUser(mContext, theUsername);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized boolean isUserEnabled(String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
		assertOpen();
		try {
			return mClient.isUserEnabled(mContext, theUsername);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized void setUserEnabled(String theUsername, boolean theEnabled) throws DrasatorSecurityException, ResourceNotFoundException, OperationNotSupportedException, DrasatorAuthorizationException {
		assertOpen();
		try {
			mClient.setUserEnabled(mContext, theUsername, theEnabled);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized void addRole(String theRole) throws DrasatorSecurityException, DrasatorAuthorizationException, ResourceExistsException {
		assertOpen();
		try {
			mClient.addRole(mContext, theRole);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized void deleteRole(String theRole, boolean isForce) throws DrasatorSecurityException, ResourceNotFoundException, ResourceInUseException, DrasatorAuthorizationException {
		assertOpen();
		try {
			// isForce is passed through unchanged, and its effect is decided by mClient.
			mClient.deleteRole(mContext, theRole, isForce);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized Collection<String> getAllRoles() throws DrasatorSecurityException, DrasatorAuthorizationException {
		assertOpen();
		try {
			return mClient.getAllRoles(mContext);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized Collection<String> getUsersWithRole(String theRole) throws DrasatorSecurityException, DrasatorAuthorizationException, ResourceNotFoundException {
		assertOpen();
		try {
			return mClient.getUsersWithRole(mContext, theRole);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized void addRolePerm(String theRolename, ActionType theActionType,
										 SecurityResourceType theResourceType, String theResourceName) throws DrasatorSecurityException, ResourceNotFoundException, ResourceExistsException, DrasatorAuthorizationException {
		assertOpen();
		try {
			// The role, action, resource type and resource name are passed through unchanged, in
			// that order.
			mClient.addRolePerm(mContext, theRolename, theActionType, theResourceType, theResourceName);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized void deleteRolePerm(String theRolename, ActionType theActionType,
											SecurityResourceType theResourceType, String theResourceName) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
		assertOpen();
		try {
			// Mirrors addRolePerm, using the same argument order.
			mClient.deleteRolePerm(mContext, theRolename, theActionType, theResourceType, theResourceName);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized void addUserPerm(String theUsername, ActionType theActionType,
										 SecurityResourceType theResourceType, String theResourceName) throws DrasatorSecurityException, ResourceNotFoundException, ResourceExistsException, DrasatorAuthorizationException {
		assertOpen();
		try {
			mClient.addUserPerm(mContext, theUsername, theActionType, theResourceType, theResourceName);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized void deleteUserPerm(String theUsername, ActionType theActionType,
											SecurityResourceType theResourceType, String theResourceName) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
		assertOpen();
		try {
			mClient.deleteUserPerm(mContext, theUsername, theActionType, theResourceType, theResourceName);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized Collection<String> getUserPerms(String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
		assertOpen();
		try {
			return mClient.getUserPerms(mContext, theUsername);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized Collection<String> getEffectiveUserPerms(String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
		assertOpen();
		try {
			// Calls a different client method than getUserPerms does, and no merging of role
			// permissions happens in this class.
			return mClient.getEffectiveUserPerms(mContext, theUsername);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized Collection<String> getRolePerms(String theUsername) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
		assertOpen();
		try {
			return mClient.getRolePerms(mContext, theUsername);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	/**
	 * This method is synchronized, so it does not run while another synchronized call holds the
	 * lock on this instance. It declares DrasatorException but converts failures with
	 * toDrasatorSecurityException.
	 */
	@Override
	public synchronized Collection<QueryInfo> getAllQueries() throws DrasatorException {
		assertOpen();
		try {
			// Failures convert through the security variant, so a non-security DrasatorException
			// in the chain is not thrown as itself but wrapped.
			return mClient.queryList(mContext);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized void killQuery(String theID) throws DrasatorException {
		assertOpen();
		try {
			// theID goes to queryKill unchanged, and no lookup is made first to see whether the
			// query exists.
			mClient.queryKill(mContext, theID);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized QueryInfo getQuery(String theID) throws DrasatorException {
		assertOpen();
		try {
			return mClient.queryGet(mContext, theID);
		}
		catch (ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	/**
	 * Failures here are converted to a DrasatorSecurityException even though the method declares
	 * DrasatorException.
	 */
	public synchronized Metadata currentStatus() throws DrasatorException {
		assertOpen();
		try {
			// The status comes back as Metadata straight from mClient.
			return mClient.currentStatus(mContext);
		}
		catch (final ClientException ce) {
			throw toDrasatorSecurityException(ce);
		}
	}

	public synchronized void shutdown() throws DrasatorSecurityException {
		assertOpen();
		try {
			// Leaves mClosed unchanged, so assertOpen still passes after this call until close()
			// is called.
			mClient.shutdown(mContext);
		}
		catch (final ClientException e) {
			// Even a plain connection failure surfaces here as a DrasatorSecurityException, the
			// only checked type this method declares.
			throw toDrasatorSecurityException(e);
		}
	}

	/**
	 * This method is synchronized, like setUserRoles, so it does not run alongside another locked
	 * call on this instance.
	 */
	@Override
	public synchronized void addUserRole(final String theUsername, final String theRole) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
		assertOpen();
		try {
			// Adds a single role, whereas setUserRoles hands over a whole collection.
			mClient.addUserRole(mContext, theUsername, theRole);
		}
		catch (final ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}

	@Override
	public synchronized void deleteUserRole(final String theUsername, final String theRole) throws DrasatorSecurityException, ResourceNotFoundException, DrasatorAuthorizationException {
		assertOpen();
		try {
			// Removes one role from the user, and errors go through the same security conversion
			// as in addUserRole.
			mClient.deleteUserRole(mContext, theUsername, theRole);
		}
		catch (final ClientException e) {
			throw toDrasatorSecurityException(e);
		}
	}
}
