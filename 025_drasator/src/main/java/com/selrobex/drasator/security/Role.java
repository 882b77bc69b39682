package com.selrobex.drasator.security;

/**
 * <p>
 * A role is something which can be assigned permissions and roles. Roles can be assigned to users
 * and in so doing the user gains the permissions and roles assigned to the role.
 * </p>
 */
public interface Role<ID> extends PermissionSubject<ID> {
}
