package com.selrobex.drasator.security;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import org.openrdf.model.IRI;

/**
 * <p>A small wrapper over the {@link PermissionManager} to make it more convenient to configure and manipulate named graph permissions.</p>
 */
public final class NamedGraphPermissions {

	private final PermissionManager mPermissionManager;
	private final String mDb;

	/**
	 * These sets are never cleared. Every later grant or revoke on this instance applies to all
	 * graphs collected so far.
	 */
	private Set<IRI> mRead = Sets.newHashSet();
	private Set<IRI> mWrite = Sets.newHashSet();

	private Set<String> mReadWC = Sets.newHashSet();
	private Set<String> mWriteWC = Sets.newHashSet();

	private NamedGraphPermissions(final PermissionManager thePermissionManager, final String theDb) {
		mPermissionManager = thePermissionManager;
		mDb = theDb;
	}

	/**
	 * Creates a collector for named graph permissions on the given database
	 *
	 * @param theAdminConnection
	 * 		the connection to use for the admin operation
	 * @param theDb
	 * 		the database on which to modify permissions
	 * @return a collector object
	 */
	public static NamedGraphPermissions on(final PermissionManager theAdminConnection, final String theDb) {
		return new NamedGraphPermissions(theAdminConnection, theDb);
	}

	/**
	 * <p>Specifies the read permissions to manipulate</p>
	 *
	 * @param theURI
	 * 		the first permission
	 * @param theOtherURIS
	 * 		the additional permissions
	 * @return the collection object
	 */
	public NamedGraphPermissions read(final IRI theURI, final IRI... theOtherURIS) {
		mRead.add(theURI);

		// Null only when an explicit null array is passed. An empty varargs call gives an empty
		// array.
		if (theOtherURIS != null) {
			Collections.addAll(mRead, theOtherURIS);
		}

		return this;
	}

	/**
	 * <p>Specifies the write permissions to manipulate</p>
	 *
	 * @param theURI
	 * 		the first permission
	 * @param theOtherURIs
	 * 		the additional permissions
	 * @return the collection object
	 */
	public NamedGraphPermissions write(final IRI theURI, final IRI... theOtherURIs) {
		mWrite.add(theURI);

		if (theOtherURIs != null) {
			Collections.addAll(mWrite, theOtherURIs);
		}

		return this;
	}

	/**
	 * <p>Specify the contexts to read and write.</p>
	 *
	 * @param theURI
	 * 		the first permission
	 * @param theOtherURIs
	 * 		the additional permissions
	 * @return the collection object
	 */
	public NamedGraphPermissions rw(final IRI theURI, final IRI... theOtherURIs) {
		mRead.add(theURI);
		mWrite.add(theURI);

		if (theOtherURIs != null) {
			for (IRI aURI : theOtherURIs) {
				mRead.add(aURI);
				mWrite.add(aURI);
			}
		}

		return this;
	}

	public NamedGraphPermissions grantUser(String theSubj) throws DrasatorSecurityException {
		modifyPermissions(theSubj, true, true);
		return this;
	}

	public NamedGraphPermissions grantRole(String theSubj) throws DrasatorSecurityException {
		modifyPermissions(theSubj, false, true);
		return this;
	}

	public NamedGraphPermissions revokeUser(String theSubj) throws DrasatorSecurityException {
		modifyPermissions(theSubj, true, false);
		return this;
	}

	public NamedGraphPermissions revokeRole(String theSubj) throws DrasatorSecurityException {
		modifyPermissions(theSubj, false, false);
		return this;
	}

	private NamedGraphPermissions modifyPermissions(String theSubj, boolean theIsUser, boolean theIsGrant) throws DrasatorSecurityException {
		// Only a user grant first deletes that user's ALL-action permission on "*" graphs of this
		// database. Role grants and all revokes leave it in place.
		if (theIsUser && theIsGrant) {
			mPermissionManager.deleteUserPerm(Permissions.create(theSubj, ActionType.ALL, CoreResourceType.NAMED_GRAPH, mDb, "*"));
		}

		// One permission per graph per action. An IRI in both sets yields a READ and a WRITE
		// entry. There is no rollback, so an exception partway leaves earlier changes applied.
		for (IRI aRead : mRead) {
			// The resource is the database plus the graph IRI text. A null IRI added earlier fails
			// here.
			Permission aPermission = Permissions.create(theSubj, ActionType.READ, CoreResourceType.NAMED_GRAPH, mDb, aRead.stringValue());

			if (theIsUser) {
				if (theIsGrant) {
					mPermissionManager.addUserPerm(aPermission);
				}
				else {
					mPermissionManager.deleteUserPerm(aPermission);
				}
			}
			else {
				if (theIsGrant) {
					mPermissionManager.addRolePerm(aPermission);
				}
				else {
					mPermissionManager.deleteRolePerm(aPermission);
				}
			}
		}

		for (IRI aWrite : mWrite) {
			Permission aPermission = Permissions.create(theSubj, ActionType.WRITE, CoreResourceType.NAMED_GRAPH, mDb, aWrite.stringValue());
			if (theIsUser) {
				if (theIsGrant) {
					mPermissionManager.addUserPerm(aPermission);
				}
				else {
					mPermissionManager.deleteUserPerm(aPermission);
				}
			}
			else {
				if (theIsGrant) {
					mPermissionManager.addRolePerm(aPermission);
				}
				else {
					mPermissionManager.deleteRolePerm(aPermission);
				}
			}
		}

		return this;
	}

}
