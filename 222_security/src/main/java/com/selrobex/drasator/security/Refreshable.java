package com.selrobex.drasator.security;

/**
 * An interface for resources that can be refreshed/reset in some manner after a given SecurityManagerException.
 */
public interface Refreshable {

	/**
	 * Refresh the underlying authentication backend for which call to this method transpired.
	 */
	void refresh() throws SecurityManagerException;
}
