package com.selrobex.drasator.security;

import com.selrobex.common.base.Disposable;
import com.google.common.collect.ImmutableSet;

public interface AuthenticationManager extends Disposable {

	/**
	 * Zero-length, so the one shared instance holds no characters that a caller could change.
	 */
	public static final char[] NO_PASSWORD = new char[0];

	/**
	 * The password change time of a password that has none (a user made without a password).
	 */
	public static final Long NO_TIME_STAMP = null;
	
	public void add(User user) throws SecurityManagerException, ResourceExistsException;
	
	/**
	 * Add a user with the specified password.
	 * 
	 * @param theUser New user
	 * @param thePassword New password for new user
	 * 
	 * @throws ResourceExistsException if resource exists
	 */
	public default void add(User theUser, char[] thePassword) throws SecurityManagerException, ResourceExistsException {
		
		// The user must exist before setPassword, which declares ResourceNotFoundException. If
		// setPassword throws, the user added here is not removed.
		add(theUser);
		setPassword(theUser, thePassword);
	}
	
	public void delete(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	public void delete(Iterable<User> user) throws ResourceNotFoundException, SecurityManagerException;

	public void clear() throws SecurityManagerException;

	public ImmutableSet<User> users() throws SecurityManagerException;

	public String encryptedPassword(final User theUser) throws ResourceNotFoundException, SecurityManagerException;

	public boolean userExists(User theUser) throws SecurityManagerException;

	public boolean isSuperUser(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	public boolean isUserEnabled(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	public boolean verifyPassword(final User theUser, final char[] thePassword) throws SecurityManagerException, ResourceNotFoundException;

	public void setPassword(final User theUser, final char[] thePassword) throws SecurityManagerException, ResourceNotFoundException;

	/**
	 * Sets the password of which the data holds the hash; the plain password is not known here.
	 */
	public void setPassword(final User theUser, final PasswordData thePassword) throws SecurityManagerException, ResourceNotFoundException;

	/**
	 * The SHA-1 hash of the user's password, null if none is stored.
	 */
	public String sha1Password(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	/**
	 * When the user's password was last set (epoch milliseconds), null if not known.
	 */
	public Long passwordChangedTime(User theUser) throws ResourceNotFoundException, SecurityManagerException;

	public default void add(User theUser, PasswordData thePassword) throws SecurityManagerException, ResourceExistsException {
		add(theUser);
		setPassword(theUser, thePassword);
	}

	public void setUserEnabled(User theUser, boolean enabled) throws SecurityManagerException, ResourceNotFoundException;

	public void setSuperUser(User theUser, boolean superUser) throws SecurityManagerException, ResourceNotFoundException;

}
