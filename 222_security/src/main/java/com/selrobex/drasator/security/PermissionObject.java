package com.selrobex.drasator.security;

/**
 * An interface for anything that can be a target of permissions.  In particular, {@link PermissionResource#object}
 * instances or forwards to an implementing instance.
 *
 */
public interface PermissionObject extends NamedResource {

}
