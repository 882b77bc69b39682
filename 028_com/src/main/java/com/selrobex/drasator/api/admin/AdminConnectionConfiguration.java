/*
 * Configures and opens admin connections. The overridden setters only narrow the inherited
 * setters' return type so calls can be chained on this class. connect reads the SERVER value from
 * the stored options, asks the DriverManager singleton for the driver matching that URL, and
 * passes the URL and all options to that driver's connectAdmin.
 */
package com.selrobex.drasator.api.admin;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.AbstractConnectionConfiguration;
import com.selrobex.drasator.api.Driver;
import com.selrobex.drasator.api.DriverManager;

public final class AdminConnectionConfiguration extends AbstractConnectionConfiguration<AdminConnection> {

	@Override
	public AdminConnectionConfiguration server(final String theServerURL) {
		// The cast succeeds only if the inherited setter returns this same object, or another
		// instance of this class.
		return (AdminConnectionConfiguration) super.server(theServerURL);
	}

	@Override
	public AdminConnectionConfiguration credentials(final String theUsername, final String thePassword) {
		return (AdminConnectionConfiguration) super.credentials(theUsername, thePassword);
	}

	@Override
	public AdminConnectionConfiguration runningAs(final String theUsername) {
		return (AdminConnectionConfiguration) super.runningAs(theUsername);
	}

	@Override
	public AdminConnection connect() throws DrasatorException {
		String theServerURL = mOptions.get(SERVER);
		Driver aDriver = DriverManager.getInstance().getDriver(theServerURL);

		return aDriver.connectAdmin(theServerURL, mOptions);
	}

	public static AdminConnectionConfiguration toEmbeddedServer() {
		// Connects to the in-process server through the embed scheme rather than over a network
		// URL.
		return new AdminConnectionConfiguration().server("embed://system");
	}

	public static AdminConnectionConfiguration toServer(final String theServerURL) {
		return new AdminConnectionConfiguration().server(theServerURL);
	}
}
