package com.selrobex.drasator.api.admin;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.AbstractConnectionConfiguration;
import com.selrobex.drasator.api.Driver;
import com.selrobex.drasator.api.DriverManager;

/**
 * Create admin connections to Drasator servers.
 * <p>
 * The example below illustrates how to get an {@link AdminConnection} instance
 * that is connected to a Drasator server.
 * </p>
 * <p>
 * <pre><code>
 * AdminConnectionConfiguration aAC = AdminConnectionConfiguration.toServer(
 *     "snarl://localhost")
 *     .credentials("user", "pass");
 *
 * AdminConnection aCon = aAC.connect();
 * </code></pre>
 */
public final class AdminConnectionConfiguration extends AbstractConnectionConfiguration<AdminConnection> {

	/**
	 * The cast only narrows the return type so chained calls stay on AdminConnectionConfiguration.
	 */
	@Override
	public AdminConnectionConfiguration server(final String theServerURL) {
		return (AdminConnectionConfiguration) super.server(theServerURL);
	}

	@Override
	public AdminConnectionConfiguration credentials(String theUsername, String thePassword) {
		return (AdminConnectionConfiguration) super.credentials(theUsername, thePassword);
	}

	/**
	 * @see com.selrobex.drasator.api.AbstractConnectionConfiguration#connect()
	 */
	@Override
	public AdminConnection connect() throws DrasatorException {
		// The driver is chosen from the server URL alone, and the same URL goes to connectAdmin.
		// Unlike ConnectionConfiguration.connect(), no database name is appended.
		String theServerURL = mOptions.get(SERVER);
		Driver aDriver = DriverManager.Instance.getDriver(theServerURL);
		return aDriver.connectAdmin(theServerURL, mOptions);
	}
	/**
	 * Creates an {@link AdminConnectionConfiguration} pointing to an embedded server (i.e. inside Java process).
	 * 
	 * @return a new configuration, pointed to the embedded server.
	 */
	public static AdminConnectionConfiguration toEmbeddedServer() {
		// No server option is set here, so connect() uses whatever SERVER yields when it is unset.
		return new AdminConnectionConfiguration();
	}
	
	/**
	 * Creates an {@link AdminConnectionConfiguration} pointing to a server at the given URL.
	 * 
	 * @param theServerURL the URL of an Drasator server
	 * @return a new configuration, ready to be used to connect to the given {@code theServerURL}.
	 */
	public static AdminConnectionConfiguration toServer(final String theServerURL) {
		// server() returns the same new instance, so the result is ready to have credentials
		// chained onto it.
		return new AdminConnectionConfiguration().server(theServerURL);
	}
}
