/*
 * Base class for commands whose required positional argument is a database name or full connection
 * string. The parser stores that text in mDbName, and connectionString hands it back unchanged, so
 * the connection string is exactly what the user typed. Subclasses build their own options and
 * output on top of ConnectionCommand and cannot change that source.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;

import io.airlift.command.Arguments;

/**
 * Provides common functionality for writing a {@link io.airlift.command.Command command} that takes a database name and/or URL as an argument and provides some output about the database.
 *
 */
public abstract class SimpleCommand<T> extends ConnectionCommand<T> {

    /**
     * The database name
     */
    @Arguments(required = true,
               title = "database",
               description = "The name of the database or the full connection string" +
                             " of the database to connect to. If only the name is" +
                             " provided, the default server URL will be prepended" +
                             " to the name of the database in order to construct" +
                             " the connection string." +
                             " Connection parameters such as ';reasoning=true'" +
                             " can be included in the provided database name." +
                             " Connection parameters specified like this can be" +
                             " overridden by specific options on the command." +
                             " The default server URL will be read from the JVM" +
                             " argument 'drasator.default.cli.server'. If the JVM" +
                             " argument is not set, the default value" +
                             " 'http://localhost:5820' is used. If the server URL" +
                             " has no explicit port value, the default port value" +
                             " '5820' is used. " +
                             " To use a secure connection, you should specify" +
                             " the full connection string and postfix 's' to" +
                             " the protocol, e.g. https.")
    public String mDbName;

    /**
     * Forwards the reader unchanged to ConnectionCommand. Concrete subclasses call it with the
     * reader they receive.
     */
    @Inject
    public SimpleCommand(final PasswordReader theReader) {
        super(theReader);
    }

    /**
     * Final, so subclasses cannot change where the connection string comes from. The raw argument
     * text is returned as given, with any ';name=value' parameters still embedded.
     */
    @Override
    protected final String connectionString() {
        return mDbName;
    }
}
