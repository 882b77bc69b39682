package com.selrobex.drasator.api;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;

/**
 * <p>Opens connections for the URLs of one protocol (embedded, HTTP, SNARL, ...). Drivers are bound into a Guice
 * set by their {@link DriverModule} and found by {@link DriverManager} with {@link #acceptsURL}.</p>
 */
public interface Driver {

	/**
	 * Whether this driver opens connections to the URL, e.g. one starting with its protocol's scheme.
	 */
	boolean acceptsURL(String theURL);

	/**
	 * Opens a connection to the database that the URL names.
	 *
	 * @param theURL     the URL of the database
	 * @param theOptions the connection's options, among them the credentials
	 * @throws DrasatorException if the connection could not be established
	 */
	Connection connect(String theURL, Options theOptions) throws DrasatorException;

	/**
	 * Opens an administrative connection to the server that the URL names.
	 *
	 * @throws DrasatorException             if the connection could not be established
	 * @throws UnsupportedOperationException if the driver gives no administrative connection for the URL
	 */
	AdminConnection connectAdmin(String theURL, Options theOptions) throws DrasatorException, UnsupportedOperationException;

	int getMajorVersion();

	int getMinorVersion();
}
