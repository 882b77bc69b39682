/*
 * Links one user to one role, itself a Resource with id and type.
 */
package com.selrobex.drasator.security;

public interface RoleAssignment extends Resource {
	public User user();
	public Role role();
}
