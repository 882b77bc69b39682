package com.selrobex.drasator.security;

/**
 * Interface for providing a new system security manager.
 */
public interface SystemSecurityManagerFactory {
	/**
	 * Get the name of this service. This is the name that can be used to create a manager.
	 */
	String getName();
	
	/**
	 * Return a new instance of the manager.
	 * 
	 * @throws DrasatorSecurityException
	 */
	SystemSecurityManager create() throws DrasatorSecurityException;

	/**
	 * Create a security manager on top of {@code theDelegate}; a factory whose managers stand alone creates one as
	 * {@link #create()} does.
	 */
	default SystemSecurityManager create(SystemSecurityManager theDelegate) throws DrasatorSecurityException {
		return create();
	}
}
