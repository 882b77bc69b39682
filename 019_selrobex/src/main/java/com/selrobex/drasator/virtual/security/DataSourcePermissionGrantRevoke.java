/*
 * Marker type for granting and revoking data source permissions.
 */
package com.selrobex.drasator.virtual.security;

public interface DataSourcePermissionGrantRevoke extends PermissionGrantRevoke {

}
