/*
 * A named resource that a Permission targets; PermissionSubject extends it.
 */
package com.selrobex.drasator.security;

public interface PermissionObject<ID> extends NamedResource<ID> {
}
