package com.selrobex.drasator.security;

/**
 * An interface for a password validator, which enforces applicable password validation rules.
 */
public interface PasswordPolicyEnforcer {

	/**
	 * Verify if this candidate password `password` is valid as per enforced password policy.
	 *
	 * @param password candidate password to verify
	 * @throws IllegalPasswordException if password enforcement rules are not satisfied by the candidate password
	 */
	void verifyPassword(final char[] password) throws IllegalPasswordException;

	/**
	 * Verifies the candidate password as {@link #verifyPassword} does and returns the hashes and time of change stored for it.
	 *
	 * @param password candidate password
	 * @throws IllegalPasswordException if password enforcement rules are not satisfied by the candidate password
	 */
	default PasswordData getPasswordMetadata(final char[] password) throws IllegalPasswordException {
		verifyPassword(password);
		return new PasswordData(password);
	}

}
