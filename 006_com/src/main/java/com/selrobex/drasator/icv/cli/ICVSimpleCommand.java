/*
 * Abstract base for ICV commands whose only positional argument is a database. The parsed name or
 * connection string is stored in mDbName and returned as the connection string, which the final
 * override stops subclasses from changing. Subclasses such as the drop command supply execute.
 */
package com.selrobex.drasator.icv.cli;

import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.google.inject.Inject;

import io.airlift.command.Arguments;

/**
 * <p> Base class for ICV CLI that works with DB names.</p>
 *
 */
public abstract class ICVSimpleCommand<T> extends ConnectionCommand<T> {

    /**
     * A single String rather than a List, so one positional value is bound.
     */
    @Arguments(title = "database", required = true,
               description = "The name of the database or the full connection string of the database to connect to. " +
                       "If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. " +
                       "Connection parameters such as ';reasoning=QL' can be included in the provided database name. " +
                       "Connection parameters specified like this can be overridden by specific options on the command. " +
                       "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. " +
                       "If the JVM argument is not set, the default value 'snarl://localhost:5820' is used. " +
                       "If the server URL has no explicit port value, the default port value '5820' is used.  " +
                       "To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. snarls or https.")
    public String mDbName;

    @Inject
    public ICVSimpleCommand(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    protected final String connectionString() {
        return mDbName;
    }
}
