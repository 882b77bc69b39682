/*
 * Runs a command against a database connection built from a subclass-supplied string. call
 * validates the options, removes surrounding quotes, appends any reasoning parameter, prefixes the
 * default server URL when no scheme is present, resolves credentials for that server and database,
 * connects and hands the connection to execute. The connection is closed in all cases, and
 * authentication, authorization and other database errors are turned into CliException.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.google.common.base.Strings;

import java.net.PasswordAuthentication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command which connects to a RDF store before executing.
 */
public abstract class ConnectionCommand<T> extends BaseDrasatorCommand<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionCommand.class);

	public ConnectionCommand(final PasswordReader theReader) {
		super(theReader);
	}

	/**
	 * Return the type of reasoning that should be used by this connection
	 * @return
	 */
	protected String reasoningType() {
		// Null or empty means no reasoning parameter is appended to the connection string.
		return null;
	}

	@Override
	public T call() throws Exception {

		validateOptionPatterns();

		String aStr = connectionString();

		if (aStr == null) {
			throw new CliException(get("cmd.error.noconn",
			                                       "The name of the database or the full connection string of the database " +
			                                       "to connect to. If only the name is provided, the default server URL " +
			                                       "will be pre-pended to the name of the database in order to construct " +
			                                       "the connection string. Connection parameters such as ';reasoning=QL' " +
			                                       "can be included in the provided database name. Connection parameters " +
			                                       "specified like this can be overridden by specific options on the " +
			                                       "command. The default server URL will be read from the JVM argument " +
			                                       "'drasator.default.cli.server'. If the JVM argument is not set, the " +
			                                       "default value 'snarl://localhost:5820' is used. If the server URL has " +
			                                       "no explicit port value, the default port value '5820' is used." +
			                                       "  To use a secure connection, you should specify the full connection " +
			                                       "string and postfix 's' to the protocol, e.g. snarls or https."));
		}

		// The leading and trailing quotes are stripped independently, so "\"mydb'" becomes mydb.
		if (aStr.startsWith("\"") || aStr.startsWith("'")) {
			aStr = aStr.substring(1);
		}

		if (aStr.endsWith("\"") || aStr.endsWith("'")) {
			aStr = aStr.substring(0, aStr.length() - 1);
		}

		Connection aConn = null;

		try {
			final String aReasoningType = reasoningType();
			if (! Strings.isNullOrEmpty(aReasoningType)) {
				// The reasoning parameter is added before the server URL prefix, so "mydb" with
				// type QL becomes getServerURL() + "/mydb;reasoning=QL".
				aStr += ";reasoning=" + aReasoningType;
			}

			// A string without a scheme separator is treated as a bare database name.
			if (! aStr.contains("://")) {
				aStr = getServerURL() + "/" + aStr;
			}

			final ConnectionConfiguration aConf = ConnectionConfiguration.from(aStr);
			// The server and database parsed from the string select the password file entry;
			// because credentials are cached, the first call decides them.
			final PasswordAuthentication aCredentials = getCredentials(aConf.get(ConnectionConfiguration.SERVER),
			                                                           aConf.get(ConnectionConfiguration.DATABASE));

			final String aUsername = aCredentials.getUserName();
			final String aPassword = String.valueOf(aCredentials.getPassword());

			aConf.credentials(aUsername, aPassword);

			aConn = aConf.connect();

			if (aConn == null) {
				throw new CliException(get("cmd.error.invalidconn", aStr));
			}

			execute(aConn);
		}
		catch (final CliException e) {
			// Rethrown as is, so it is not wrapped again by the DrasatorException handler below.
			throw e;
		}
		catch (final DrasatorAuthenticationException e) {
			// These two replacements carry only a resource-bundle message, not the original
			// exception.
			throw new CliException(get("auth.failed"));
		}
		catch (final DrasatorAuthorizationException e) {
			throw new CliException(get("auth.permission.denied"));
		}
		catch (final DrasatorException e) {
			throw new CliException(e);
		}
		finally {
			// Runs whether execute succeeds or throws; closeQuietly only logs close errors so they
			// never replace the exception already propagating.
			closeQuietly(aConn);
		}

		// Successful runs always return null; any output comes from execute.
		return null;
	}

	protected void closeQuietly(final Connection theConn) {
		try {
			if (theConn != null) {
				theConn.close();
			}
		}
		catch (final DrasatorException e) {
			LOGGER.warn("Ignored error while closing connection", e);
		}
	}

	public abstract void execute(final Connection theConn) throws DrasatorException;

	protected abstract String connectionString();
}
