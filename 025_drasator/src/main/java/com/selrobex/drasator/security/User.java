package com.selrobex.drasator.security;

/**
 * Drasator Security; a user is a principal in the security realm.
 *
 */
public interface User<ID> extends PermissionSubject<ID> {

}
