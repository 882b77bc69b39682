package com.selrobex.drasator.api;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;

import java.util.function.Supplier;

/**
 * A reader monad for {@link Connection} configuration parameters.
 *
 * @param <T>
 */
public interface LoginConnectionConfiguration<T> {

	/**
	 * Username to use for login.
	 */
	Option<String> USERNAME = Option.create("username", "admin");

	/**
	 * Password to use for login.
	 */
	Option<String> PASSWORD = Option.create("password", "admin");

	/**
	 * Base URI of the server for routing connections.
	 */
	Option<String> SERVER = Option.create("server", "embed://");

	/**
	 * Credentials to user for login
	 */
	Option<ConnectionCredentials> CREDENTIALS = Option.create("credentials", null);

	/**
	 * A {@link Supplier Supplier&lt;ConnectionCredentials&gt;} which retrieves the credentials for the connection.
	 *
	 * <p/>
	 *
	 * If this option is supplied, the {@link ConnectionCredentials} returned from the supplier will override the credentials
	 * set from the {@link #USERNAME username} and {@link #PASSWORD password} options and instead returned by the supplier.
	 */
	Option<Supplier<ConnectionCredentials>> CREDENTIALS_SUPPLIER = Option.create("credentials.supplier", null);

	/**
	 * Perform reverse DNS lookups for Kerberos authentication.
	 */
	Option<Boolean> KRB5_REVERSE_DNS = Option.create("rdns", true);

	/**
	 * Make the connection.
	 *
	 * @return a connection of type <tt>T</tt>
	 */
	T connect() throws DrasatorException;

	/**
	 * Sets the username and password to use when connecting to the database server.
	 *
	 * @param theUser the username for the connection
	 * @param thePassword the password for the username
	 * @return the current connection object
	 */
	LoginConnectionConfiguration<T> credentials(String theUser, String thePassword);

	/**
	 * Sets the credentials to use when connecting to the database server.
	 *
	 * @param theCreds the credentials
	 * @return the current connection object
	 */
	LoginConnectionConfiguration<T> credentials(ConnectionCredentials theCreds);

	/**
	 * Sets the credentials with a {@link Supplier} that will supply the credentials.
	 *
	 * <p/>
	 *
	 * This is only used when {@link #connect()} is called, otherwise, if no supplier is specified, {@link #credentials(ConnectionCredentials)} will be
	 * used to determine the credentials.
	 *
	 * @param theSupplier the supplier to supply credentials
	 * @return the current connection object
	 */
	LoginConnectionConfiguration<T> credentialSupplier(Supplier<ConnectionCredentials> theSupplier);

	/**
	 * Specifies the server to connect to
	 *
	 * @param theServer
	 */
	LoginConnectionConfiguration<T> server(String theServer);

	/**
	 * Sets a connection configuration option
	 *
	 * @param theOption the name of the option
	 * @param theValue  the value for the option
	 * @param <S>       the type of the option
	 */
	<S> LoginConnectionConfiguration<T> set(Option<S> theOption, S theValue);

	/**
	 * Sets the options for this configuration to the given {@link Options}
	 *
	 * @param theOptions the set of options to be used
	 * @return a reference to the connection configuration
	 */
	LoginConnectionConfiguration<T> setAll(Options theOptions);

	/**
	 * Return the options which make up this connection configuration
	 *
	 * @return a copy of the options which make up this configuration
	 */
	Options getOptions();
}
