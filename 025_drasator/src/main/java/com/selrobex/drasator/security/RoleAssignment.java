package com.selrobex.drasator.security;

/**
 * Links exactly one user to exactly one role.
 */
public interface RoleAssignment<ID> extends Resource<ID> {
    // Users that have the assigned role
    User<ID> user();

    // Assigned role for the user
    Role<ID> role();
}
