package com.selrobex.drasator.security;

/**
 * A Drasator user
 *
 */
public interface User extends PermissionSubject, NamedResource {

	boolean isEnabled();

	boolean isSuperUser();

	/**
	 * @return the hash of the user's password, empty when none is known
	 */
	char[] getHashedPassword();

	void setEnabled(boolean theEnabled);

	void setSuperUser(boolean theSuper);

	void setHashedPassword(char[] thePwdHash);
}
