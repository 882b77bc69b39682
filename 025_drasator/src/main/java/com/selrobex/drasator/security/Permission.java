/*
 * Joins one subject to one object through a single action.
 */
package com.selrobex.drasator.security;

public interface Permission<ID> extends Resource<ID> {

    PermissionSubject<ID> subject();

    ActionType action();

    PermissionObject<ID> object();
}
