/*
 * Extends the user manager with adding a user, with a superuser flag and password, and changing a
 * password.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.UserManager;

public interface ServerUserManager extends UserManager {
	void addUser(String username, boolean superuser, PasswordData pwd);

	void changeUserPassword(String username, PasswordData pwd);
}
