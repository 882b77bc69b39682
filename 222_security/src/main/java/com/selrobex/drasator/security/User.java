package com.selrobex.drasator.security;

/**
 * A Drasator user
 *
 */
public interface User extends PermissionSubject, NamedResource {

}
