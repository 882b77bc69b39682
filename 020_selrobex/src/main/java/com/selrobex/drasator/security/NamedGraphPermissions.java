package com.selrobex.drasator.security;

import com.drasator.stark.IRI;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * <p>Fluent API for granting and revoking read/write permissions on named graphs.</p>
 */
public final class NamedGraphPermissions {

	private final PermissionManager mPermissionManager;
	private final String mDb;
	/**
	 * Filled by read, write and rw, and never cleared by grant or revoke. One instance can
	 * therefore apply the same graphs to several users or roles. Repeated IRIs are stored once.
	 */
	private final Set<IRI> mRead = new HashSet<IRI>();
	private final Set<IRI> mWrite = new HashSet<IRI>();

	private NamedGraphPermissions(final PermissionManager thePermissionManager, final String theDb) {
		mPermissionManager = thePermissionManager;
		mDb = theDb;
	}
	
	/**
	 * <p>Create a new instance of the permission creator for given {@link PermissionManager}.</p>
	 * 
	 * @param theAdminConnection the permission manager used to change permissions
	 * @param theDb the name of the database these permissions are associated with
	 * @return the new instance of this permission creator
	 */
	public static NamedGraphPermissions on(final PermissionManager theAdminConnection, final String theDb) {
		return new NamedGraphPermissions(theAdminConnection, theDb);
	}

	/**
	 * <p>Add the given named graphs to those that get read permissions.</p>
	 * 
	 * @param theURI URI of the named graph
	 * @param theOtherURIS Optional array of other URIs of named graph
	 * @return this permission creator
	 */
	public NamedGraphPermissions read(final IRI theURI, final IRI... theOtherURIS) {
		mRead.add(theURI);
		// An explicitly null varargs array is skipped rather than causing a failure.
		if (theOtherURIS != null) {
			Collections.addAll(mRead, theOtherURIS);
		}
		return this;
	}

	/**
	 * <p>Add the given named graphs to those that get write permissions.</p>
	 *
	 * @param theURI URI of the named graph
	 * @param theOtherURIs Optional array of other URIs of named graphs
	 * @return this permission creator
	 */
	public NamedGraphPermissions write(final IRI theURI, final IRI... theOtherURIs) {
		mWrite.add(theURI);
		if (theOtherURIs != null) {
			Collections.addAll(mWrite, theOtherURIs);
		}
		return this;
	}

	/**
	 * <p>Add the given named graphs to those that get both read and write permissions.</p>
	 * 
	 * @param theURI URI of the named graph
	 * @param theOtherURIs Optional array of other URIs of named graphs
	 * @return this permission creator
	 */
	public NamedGraphPermissions rw(final IRI theURI, final IRI... theOtherURIs) {
        // Each graph goes into both sets, so it later gets a separate READ permission and a
        // separate WRITE permission.
        mRead.add(theURI);
		mWrite.add(theURI);
		if (theOtherURIs != null) {
			for (final IRI aURI : theOtherURIs) {
				mRead.add(aURI);
				mWrite.add(aURI);
			}
		}
		return this;
	}
	
	/**
	 * <p>Grant the permission to the given {@code theSubj} identified user.</p>
	 * 
	 * @param theSubj a user identifier
	 * @return this permission creator
	 * @throws DrasatorSecurityException if the permissions cannot be changed
	 */
	public NamedGraphPermissions grantUser(final String theSubj) throws DrasatorSecurityException {
		modifyPermissions(theSubj, true, true);
		return this;
	}

	/**
	 * <p>Grant the permission to the given {@code theSubj} identified role.</p>
	 * 
	 * @param theSubj a role identifier
	 * @return this permission creator
	 * @throws DrasatorSecurityException if the permissions cannot be changed
	 */
	public NamedGraphPermissions grantRole (final String theSubj) throws DrasatorSecurityException {
		modifyPermissions(theSubj, false, true);
		return this;
	}

	/**
	 * <p>Revoke the permission from the given {@code theSubj} identified user.</p>
	 * 
	 * @param theSubj a user identifier
	 * @return this permission creator
	 * @throws DrasatorSecurityException if the permissions cannot be changed
	 */
	public NamedGraphPermissions revokeUser(final String theSubj) throws DrasatorSecurityException {
		modifyPermissions(theSubj, true, false);
		return this;
	}

	/**
	 * <p>Revoke the permission from the given {@code theSubj} identified role.</p>
	 * 
	 * @param theSubj a role identifier
	 * @return this permission creator
	 * @throws DrasatorSecurityException if the permissions cannot be changed
	 */
	public NamedGraphPermissions revokeRole (final String theSubj) throws DrasatorSecurityException {
		modifyPermissions(theSubj, false, false);
		return this;
	}

	/**
	 * Issues one permission call per collected graph for a single subject. theIsUser chooses user
	 * or role calls, and theIsGrant chooses add or delete. Nothing is rolled back, so if a call
	 * throws, the earlier calls stay applied.
	 */
	private NamedGraphPermissions modifyPermissions(final String theSubj, final boolean theIsUser, final boolean theIsGrant) throws DrasatorSecurityException {

		// before granting to a user, drop the user's ALL permission on every named graph ("*")
		if (theIsUser && theIsGrant) {
			// Only user grants do this. Role grants and all revokes leave the wildcard permission
			// in place.
			mPermissionManager.deleteUserPerm(Permissions.create(theSubj, ActionType.ALL, CoreResourceType.NAMED_GRAPH, mDb, "*"));
		}

		for (final IRI aRead : mRead) {
			// The resource is the graph IRI's string form, scoped to mDb. All READ permissions are
			// handled before any WRITE permission.
			final Permission aPermission = Permissions.create(theSubj, ActionType.READ, CoreResourceType.NAMED_GRAPH, mDb, aRead.toString());
			if (theIsUser) {
				if (theIsGrant) {
					mPermissionManager.addUserPerm(aPermission);
				} else {
					mPermissionManager.deleteUserPerm(aPermission);
				}
			} else {
				if (theIsGrant) {
					mPermissionManager.addRolePerm(aPermission);
				} else {
					mPermissionManager.deleteRolePerm(aPermission);
				}
			}
		}
		// If both sets are empty, a user grant only deletes the wildcard, and every other call
		// changes nothing.
		for (final IRI aWrite : mWrite) {
			final Permission aPermission = Permissions.create(theSubj, ActionType.WRITE, CoreResourceType.NAMED_GRAPH, mDb, aWrite.toString());
			if (theIsUser) {
				if (theIsGrant) {
					mPermissionManager.addUserPerm(aPermission);
				} else {
					mPermissionManager.deleteUserPerm(aPermission);
				}
			} else {
				if (theIsGrant) {
					mPermissionManager.addRolePerm(aPermission);
				} else {
					mPermissionManager.deleteRolePerm(aPermission);
				}
			}
		}
		return this;
	}
}
