/*
 * Marker type for granting and revoking virtual graph permissions.
 */
package com.selrobex.drasator.virtual.security;

public interface VirtualPermissionGrantRevoke extends PermissionGrantRevoke {

}
