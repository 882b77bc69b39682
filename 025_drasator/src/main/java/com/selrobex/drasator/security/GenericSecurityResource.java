package com.selrobex.drasator.security;

/**
 * <p>
 * A user generated resource for which permissions can be assigned.
 * </p>
 */
public interface GenericSecurityResource<ID> extends PermissionObject<ID> {
}
