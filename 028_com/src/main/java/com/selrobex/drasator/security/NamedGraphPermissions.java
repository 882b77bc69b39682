package com.selrobex.drasator.security;

import com.google.common.collect.Sets;
import com.drasator.stark.IRI;

import java.util.Collections;
import java.util.Set;

/**
 * Collects graph IRIs for one database, then applies them to a user or role. The sets are never
 * cleared, so one instance can grant and later revoke the same permissions.
 */
public final class NamedGraphPermissions {

    private final PermissionManager mPermissionManager;
    private final String mDb;
    /**
     * Sets drop duplicates, so an IRI added twice yields one permission per action.
     */
    private Set<IRI> mRead = Sets.newHashSet();
    private Set<IRI> mWrite = Sets.newHashSet();

    /**
     * Creates a new {@link NamedGraphPermissions}
     * @param thePermissionManager a security admin connection
     * @param theDb the database for the permissions
     */
    private NamedGraphPermissions(PermissionManager thePermissionManager, String theDb) {
        mPermissionManager = thePermissionManager;
        mDb = theDb;
    }

    /**
     * Used for interacting with named graph permissions on the specified database
     * @param theAdminConnection a security admin connection
     * @param theDb the database for the permissions
     * @return the resource for the database
     */
    public static NamedGraphPermissions on(PermissionManager theAdminConnection, String theDb) {
        return new NamedGraphPermissions(theAdminConnection, theDb);
    }

    /**
     * Add read permissions for the provided {@param theURI uris}
     * @param theURI the first permission
     * @param theOtherURIS any of the other read permissions
     * @return this object
     */
    public NamedGraphPermissions read(IRI theURI, IRI... theOtherURIS) {
        mRead.add(theURI);
        // An explicit null array adds nothing beyond theURI.
        if (theOtherURIS != null) {
            Collections.addAll(mRead, theOtherURIS);
        }

        return this;
    }

    /**
     * Add write permissions for the provided {@param theURI uris}
     * @param theURI the first permission
     * @param theOtherURIs any of the other write permissions
     * @return this object
     */
    public NamedGraphPermissions write(IRI theURI, IRI... theOtherURIs) {
        mWrite.add(theURI);
        if (theOtherURIs != null) {
            Collections.addAll(mWrite, theOtherURIs);
        }

        return this;
    }

    /**
     * Add read and write permissions for the provided {@param theURI uris}
     * @param theURI the first permission
     * @param theOtherURIs any of the other read and write permissions
     * @return this object
     */
    public NamedGraphPermissions rw(IRI theURI, IRI... theOtherURIs) {
        // Same effect as calling read and write with the same IRIs.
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

    /**
     * Grant the permissions added to this object to the user. This will also delete any existing wildcard named-graph permissions
     * @param theSubj the user
     * @return this object
     * @throws DrasatorSecurityException
     */
    public NamedGraphPermissions grantUser(String theSubj) throws DrasatorSecurityException {
        modifyPermissions(theSubj, true, true);
        return this;
    }

    /**
     * Grant the permissions added to this object to the role.
     * @param theSubj the role
     * @return this object
     * @throws DrasatorSecurityException
     */
    public NamedGraphPermissions grantRole(String theSubj) throws DrasatorSecurityException {
        modifyPermissions(theSubj, false, true);
        return this;
    }

    /**
     * Revoke the permissions added to this object from the user. This would not remove a wildcard named graph permission
     * @param theSubj the user
     * @return this object
     * @throws DrasatorSecurityException
     */
    public NamedGraphPermissions revokeUser(String theSubj) throws DrasatorSecurityException {
        // Deletes only the exact READ and WRITE permissions built here; other permissions on these
        // graphs stay.
        modifyPermissions(theSubj, true, false);
        return this;
    }

    /**
     * Revoke the permissions added to this object from the role. This would not remove a wildcard named graph permission
     * @param theSubj the role
     * @return this object
     * @throws DrasatorSecurityException
     */
    public NamedGraphPermissions revokeRole(String theSubj) throws DrasatorSecurityException {
        modifyPermissions(theSubj, false, false);
        return this;
    }

    private NamedGraphPermissions modifyPermissions(String theSubj, boolean theIsUser, boolean theIsGrant) throws DrasatorSecurityException {
        // This runs even when no IRIs were added, so granting an empty set to a user still removes
        // the wildcard. Role grants and all revokes never touch it.
        if (theIsUser && theIsGrant) {
            // if a wildcard named-graph permission exist for the user then it needs to be revoked
            // so specific named-graph permissions work.
            // this is only for granting permissions. the wildcard permission will be retained if revoking
            // new permissions. in this case the wildcard permission would be more permissive
            mPermissionManager.deleteUserPerm(Permissions.create(theSubj, ActionType.ALL, CoreResourceType.NAMED_GRAPH, mDb, "*"));
        }

        // Reads are applied before writes, one call per permission; an exception stops the loop
        // with earlier calls already in effect.
        for (IRI aRead : mRead) {
            Permission aPermission = Permissions.create(theSubj, ActionType.READ, CoreResourceType.NAMED_GRAPH, mDb, aRead.toString());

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
            // Write is a separate permission: granting it here does not grant read unless the IRI
            // was also added through read or rw.
            Permission aPermission = Permissions.create(theSubj, ActionType.WRITE, CoreResourceType.NAMED_GRAPH, mDb, aWrite.toString());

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
