package com.selrobex.drasator.security;

/**
 * <p>
 * A permission subject is the user or role that holds permissions.
 * </p>
 */
public interface PermissionSubject<ID> extends PermissionObject<ID> {
}
