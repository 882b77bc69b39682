/*
 * Wraps one AdminClient and passes every administrative call on to it, returning its result and
 * letting any ClientException propagate untouched. Each method reaches the wrapped client through
 * delegate() rather than the field. A subclass can therefore override one method to add behaviour
 * around a single forwarded call, or override delegate() to redirect every call at once. Apart
 * from that one reference, the class keeps no state of its own. Connection contexts from connect
 * or changePassword come straight from the wrapped client and are passed back to it unchanged.
 */
package com.selrobex.drasator.protocols.client.admin;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.Permission;
import com.google.common.collect.ForwardingObject;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import org.openrdf.model.Resource;

/**
 * <p>Delegating implementation of an {@link AdminClient}</p>
 */
public class DelegatingAdminClient<ConnectionContext> extends ForwardingObject implements AdminClient<ConnectionContext> {
	/**
	 * The only state, set once by the constructor and never reassigned, so every forwarded call
	 * goes to the same underlying client unless delegate() is overridden.
	 */
	private final AdminClient<ConnectionContext> mDelegate;

	/**
	 * Stores the wrapped client as given. The wrapper and any other holder of that client
	 * therefore share its connection and closed state.
	 */
	public DelegatingAdminClient(AdminClient<ConnectionContext> theDelegate) {
		mDelegate = theDelegate;
	}

	/**
	 * Hook used by every forwarding method below and, through Guava's ForwardingObject, by
	 * toString. Overriding it changes where all calls go.
	 */
	@Override
	protected AdminClient<ConnectionContext> delegate() {
		return mDelegate;
	}

	@Override
	public ConnectionContext connect(String theUser, char[] thePW) throws ClientException {
		return delegate().connect(theUser, thePW);
	}

	/**
	 * Closing the wrapper closes the wrapped client itself, so other code holding that client sees
	 * the effect too.
	 */
	@Override
	public void close() {
		delegate().close();
	}

	/**
	 * Declared by the Client supertype rather than AdminClient. It reports the wrapped client's
	 * state, so a close made directly on that client shows here as well.
	 */
	@Override
	public boolean isClosed() {
		return delegate().isClosed();
	}

	@Override
	public Collection<String> list(ConnectionContext theConnectionContext) throws ClientException {
		return delegate().list(theConnectionContext);
	}

	@Override
	public String copy(ConnectionContext theConnectionContext, String theDbToCopy, String theTarget) throws ClientException {
		return delegate().copy(theConnectionContext, theDbToCopy, theTarget);
	}

	@Override
	public String drop(ConnectionContext theConnectionContext, String theDb) throws ClientException {
		return delegate().drop(theConnectionContext, theDb);
	}

	/**
	 * The bulk-load map and the copy flag travel in one call. This wrapper never reads the files,
	 * so whether they are taken from the local disk or expected on the server depends only on how
	 * the wrapped client handles theCopyToServer.
	 */
	@Override
	public String create(ConnectionContext theConnectionContext,
								String theName,
								Metadata theDbOptions,
								Map<Path, Resource> toFilesToBulkLoad,
								boolean theCopyToServer) throws ClientException {
		return delegate().create(theConnectionContext, theName, theDbOptions, toFilesToBulkLoad, theCopyToServer);
	}

	@Override
	public String optimize(ConnectionContext theConnectionContext, String theDb) throws ClientException {
		return delegate().optimize(theConnectionContext, theDb);
	}

	@Override
	public String online(ConnectionContext theConnectionContext, String theDb) throws ClientException {
		return delegate().online(theConnectionContext, theDb);
	}

	/**
	 * The timeout is forwarded in milliseconds with no conversion; for example, 30000 reaches the
	 * wrapped client as thirty seconds.
	 */
	@Override
	public String offline(ConnectionContext theConnectionContext, String theDb, long theTimeoutInMs) throws ClientException {
		return delegate().offline(theConnectionContext, theDb, theTimeoutInMs);
	}

	@Override
	public String set(ConnectionContext theConnectionContext, String theDb, String theOptionName, String theOptionValue) throws ClientException {
		return delegate().set(theConnectionContext, theDb, theOptionName, theOptionValue);
	}

	/**
	 * An empty option-name collection is passed on as is, which under the interface contract asks
	 * for every option rather than none.
	 */
	@Override
	public Metadata get(ConnectionContext theConnectionContext, String theDb, Collection<String> theOptionNames) throws ClientException {
		return delegate().get(theConnectionContext, theDb, theOptionNames);
	}

	@Override
	public String backup(ConnectionContext theConnectionContext, String theDb, File theBackup) throws ClientException {
		return delegate().backup(theConnectionContext, theDb, theBackup);
	}

	@Override
	public String repair(ConnectionContext theConnectionContext, String theDb) throws ClientException {
		return delegate().repair(theConnectionContext, theDb);
	}

	/**
	 * A null theName reaches the wrapped client unchanged, which per the interface keeps the
	 * database name stored in the backup.
	 */
	@Override
	public String restore(ConnectionContext theConnectionContext, File theBackupLocation, boolean theOverwrite, String theName) throws ClientException {
		return delegate().restore(theConnectionContext, theBackupLocation, theOverwrite, theName);
	}

	@Override
	public void addUser(ConnectionContext theConnectionContext, String theUsername, boolean theSuperuser, char[] thePassword) throws ClientException {
		delegate().addUser(theConnectionContext, theUsername, theSuperuser, thePassword);
	}

	@Override
	public void deleteUser(ConnectionContext theConnectionContext, String theUsername) throws ClientException {
		delegate().deleteUser(theConnectionContext, theUsername);
	}

	@Override
	public Collection<String> getAllUsers(ConnectionContext theConnectionContext) throws ClientException {
		return delegate().getAllUsers(theConnectionContext);
	}

	/**
	 * Returns whatever new context the wrapped client produces. Callers should switch to it,
	 * because per the interface a context built from theUsername's old password may no longer be
	 * valid after this call.
	 */
	@Override
	public ConnectionContext changePassword(ConnectionContext theConnectionContext, String theUsername, char[] theNewPassword) throws ClientException {
		return delegate().changePassword(theConnectionContext, theUsername, theNewPassword);
	}

	@Override
	public Collection<String> getUserRoles(ConnectionContext theConnectionContext, String theUsername) throws ClientException {
		return delegate().getUserRoles(theConnectionContext, theUsername);
	}

	/**
	 * Replaces the user's whole role set in one forwarded call, unlike addUserRole and
	 * deleteUserRole below, which each change a single role.
	 */
	@Override
	public void setUserRoles(ConnectionContext theConnectionContext, String theUserName, Collection<String> theRoles) throws ClientException {
		delegate().setUserRoles(theConnectionContext, theUserName, theRoles);
	}

	@Override
	public void addUserRole(ConnectionContext theConnectionContext, String theUserName, String theRole) throws ClientException {
		delegate().addUserRole(theConnectionContext, theUserName, theRole);
	}

	@Override
	public void deleteUserRole(ConnectionContext theConnectionContext, String theUserName, String theRole) throws ClientException {
		delegate().deleteUserRole(theConnectionContext, theUserName, theRole);
	}

	@Override
	public boolean isSuperUser(ConnectionContext theConnectionContext, String theUsername) throws ClientException {
		return delegate().isSuperUser(theConnectionContext, theUsername);
	}

	@Override
	public boolean isUserEnabled(ConnectionContext theConnectionContext, String theUsername) throws ClientException {
		return delegate().isUserEnabled(theConnectionContext, theUsername);
	}

	@Override
	public void setUserEnabled(ConnectionContext theConnectionContext, String theUsername, boolean theEnabled) throws ClientException {
		delegate().setUserEnabled(theConnectionContext, theUsername, theEnabled);
	}

	@Override
	public void addRole(ConnectionContext theConnectionContext, String theRole) throws ClientException {
		delegate().addRole(theConnectionContext, theRole);
	}

	/**
	 * isForce is forwarded exactly as given; this class makes no decision about roles that are
	 * still assigned to users.
	 */
	@Override
	public void deleteRole(ConnectionContext theConnectionContext, String theRole, boolean isForce) throws ClientException {
		delegate().deleteRole(theConnectionContext, theRole, isForce);
	}

	@Override
	public Collection<String> getAllRoles(ConnectionContext theConnectionContext) throws ClientException {
		return delegate().getAllRoles(theConnectionContext);
	}

	@Override
	public Collection<String> getUsersWithRole(ConnectionContext theConnectionContext, String theRole) throws ClientException {
		return delegate().getUsersWithRole(theConnectionContext, theRole);
	}

	/**
	 * The same Permission reference is passed on to the wrapped client; nothing here inspects,
	 * copies or validates it. The same holds for the three permission calls that follow.
	 */
	@Override
	public void addRolePerm(ConnectionContext theConnectionContext, Permission thePermission) throws ClientException {
		delegate().addRolePerm(theConnectionContext, thePermission);
	}

	@Override
	public void deleteRolePerm(ConnectionContext theConnectionContext, Permission thePermission) throws ClientException {
		delegate().deleteRolePerm(theConnectionContext, thePermission);
	}

	@Override
	public void addUserPerm(ConnectionContext theConnectionContext, Permission thePermission) throws ClientException {
		delegate().addUserPerm(theConnectionContext, thePermission);
	}

	@Override
	public void deleteUserPerm(ConnectionContext theConnectionContext, Permission thePermission) throws ClientException {
		delegate().deleteUserPerm(theConnectionContext, thePermission);
	}

	@Override
	public Collection<Permission> getUserPerms(ConnectionContext theConnectionContext, String theUsername) throws ClientException {
		return delegate().getUserPerms(theConnectionContext, theUsername);
	}

	/**
	 * Unlike getUserPerms, the interface describes this result as also including permissions
	 * inherited through roles, so the two results can differ for the same user.
	 */
	@Override
	public Collection<Permission> getEffectiveUserPerms(ConnectionContext theConnectionContext, String theUsername) throws ClientException {
		return delegate().getEffectiveUserPerms(theConnectionContext, theUsername);
	}

	/**
	 * Here theUsername carries a role name, as the interface declares for getRolePerms, and it is
	 * forwarded as that role name.
	 */
	@Override
	public Collection<Permission> getRolePerms(ConnectionContext theConnectionContext, String theUsername) throws ClientException {
		return delegate().getRolePerms(theConnectionContext, theUsername);
	}

	/**
	 * Sends the shutdown request through the wrapped client. The wrapper keeps no server-side
	 * state of its own that would need tidying afterwards.
	 */
	@Override
	public void shutdown(ConnectionContext theConnectionContext) throws ClientException {
		delegate().shutdown(theConnectionContext);
	}

	@Override
	public Collection<QueryInfo> queryList(ConnectionContext theConnectionContext) throws ClientException {
		return delegate().queryList(theConnectionContext);
	}

	@Override
	public QueryInfo queryGet(ConnectionContext theConnectionContext, String theQueryID) throws ClientException {
		return delegate().queryGet(theConnectionContext, theQueryID);
	}

	@Override
	public void queryKill(ConnectionContext theConnectionContext, String theQueryID) throws ClientException {
		delegate().queryKill(theConnectionContext, theQueryID);
	}

	@Override
	public Collection<StoredQuery> getStoredQueries(ConnectionContext theConnectionContext) throws ClientException {
		return delegate().getStoredQueries(theConnectionContext);
	}

	/**
	 * Returns exactly what the wrapped client returns for an unknown name; no default value or
	 * null substitution happens in this layer.
	 */
	@Override
	public StoredQuery getStoredQuery(ConnectionContext theConnectionContext, String theQueryName) throws ClientException {
		return delegate().getStoredQuery(theConnectionContext, theQueryName);
	}

	@Override
	public void addStoredQuery(ConnectionContext theConnectionContext, StoredQuery theQuery) throws ClientException {
		delegate().addStoredQuery(theConnectionContext, theQuery);
	}

	@Override
	public void removeStoredQuery(ConnectionContext theConnectionContext, String theQueryName) throws ClientException {
		delegate().removeStoredQuery(theConnectionContext, theQueryName);
	}

	@Override
	public void clearStoredQueries(ConnectionContext theConnectionContext) throws ClientException {
		delegate().clearStoredQueries(theConnectionContext);
	}

	/**
	 * The status Metadata returned is the same object the wrapped client produced, with nothing
	 * added or filtered here.
	 */
	@Override
	public Metadata currentStatus(ConnectionContext theConnectionContext) throws ClientException {
		return delegate().currentStatus(theConnectionContext);
	}
}
