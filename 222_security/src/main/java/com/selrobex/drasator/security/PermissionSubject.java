package com.selrobex.drasator.security;

/**
 * An interface for anything that can be the subject of permissions.  For a specific
 * {@link PermissionResource} instance, its subject is the user or role (could be <code>null</code>)
 * that is granted the permission for the object and action.
 *
 */
public interface PermissionSubject extends PermissionObject {

}
