package com.selrobex.drasator.db;

/**
 * <p>Represents a connect-able-type, or native-able object.  With this, the caller manages the lifetime of the managed object as well as the
 * connections that are obtained to the object.</p>
 */
public interface Connectable extends AutoCloseable {

	/**
	 * Initialize the object before usage.
	 */
	void initialize() throws Exception;

	/**
	 * Close the connectable object and release any resources that it owns or controls.
	 *
	 * @throws Exception if the object could not be closed, or any of its resources could not be released
	 */
	void close() throws Exception;

	/**
	 * Opens a new connection against the object using the supplied connection context.
	 *
	 * @return an open connection
	 * @throws Exception if the connection could not be opened
	 */
	ConnectableConnection openConnection(ConnectionContext theContext) throws Exception;
}
