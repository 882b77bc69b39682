package com.selrobex.drasator.security;

import com.google.common.base.Function;

/**
 * An interface for a role assignment, i.e. this uniquely identifies a {@link User} assigned to a {@link Role}.
 *
 */
public interface RoleAssignment extends Resource {

	/**
	 * Guava function projecting an assignment to its user, for example to turn assignments into
	 * users.
	 */
	public static final Function<RoleAssignment, User> USER = new Function<RoleAssignment, User>() {
		@Override
		public User apply(RoleAssignment theInput) {
			return theInput.user();
		}
	};

	/**
	 * Guava function projecting an assignment to its role.
	 */
	public static final Function<RoleAssignment, Role> ROLE = new Function<RoleAssignment, Role>() {
		@Override
		public Role apply(RoleAssignment theInput) {
			return theInput.role();
		}
	};

	/**
	 * Return a non-null user.
	 *
	 * @return a non-null user.
	 */
	User user();

	/**
	 * Return a non-null role.
	 *
	 * @return a non-null role.
	 */
	Role role();
}
