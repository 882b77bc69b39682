package com.selrobex.drasator.security;

/**
 * An interface for restrictions and limits to operations on security resources.
 */
public interface SecurityLimit {

	/**
	 * Lets users and roles be edited, and caps both counts at Integer.MAX_VALUE, so no realistic
	 * count ever reaches a limit.
	 */
	public static final SecurityLimit UNLIMITED = new SecurityLimit() {

		@Override
		public boolean isUsersEditable() {
			return true;
		}

		@Override
		public int getUsersLimit() {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isRolesEditable() {
			return true;
		}

		@Override
		public int getRolesLimit() {
			return Integer.MAX_VALUE;
		}
	};

	/**
	 * Does this installer currently allow users to modify and create new users?
	 */
	boolean isUsersEditable();

	/**
	 * How many users can the current installation support?
	 */
	int getUsersLimit();

	/**
	 * Does this installer currently allow modification of roles and new role assignments?
	 */
	boolean isRolesEditable();

	/**
	 * How many roles can the current installation support?
	 */
	int getRolesLimit();

}
