/*
 * Base for namespace subcommands whose only positional argument is a database name or connection
 * string, which airline stores in mDbName. NamespaceExport and NamespaceImport extend
 * ConnectionCommand directly instead, because they also take a file argument.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;

import io.airlift.command.Arguments;

/**
 * The type parameter T is passed through to ConnectionCommand unchanged.
 */
public abstract class NamespaceCommand<T> extends ConnectionCommand<T> {

	/**
	 * The database
	 */
	@Arguments(required = true, description = "The name of the database or the full connection string of the database "
		                         + "to connect to. If only the name is provided, the default server URL will be "
		                         + "prepended to the name of the database in order to construct the connection string. "
		                         + "Connection parameters such as ';reasoning=true' can be included in the provided "
		                         + "database name. Connection parameters specified like this can be overridden by "
		                         + "specific options on the command. The default server URL will be read from the JVM "
		                         + "argument 'drasator.default.cli.server'. If the JVM argument is not set, the default "
		                         + "value 'http://localhost:5820' is used. If the server URL has no explicit port "
		                         + "value, the default port value '5820' is used. "
		                         + " To use a secure connection, you should specify the full connection string and "
		                         + "postfix 's' to the protocol, e.g. https.", title = "database")
	public String mDbName;

	/**
	 * Guice supplies the PasswordReader when it builds a subclass.
	 */
	@Inject
	public NamespaceCommand(final PasswordReader theReader) {
		super(theReader);
	}

}
