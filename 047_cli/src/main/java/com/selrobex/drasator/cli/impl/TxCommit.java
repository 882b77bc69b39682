/*
 * Command that commits the transaction whose ID is given as the second positional argument.
 * connectionString() parses the arguments once, caching the database name in mDbName and the
 * parsed UUID in mTxId, so getTxId() returns null until it has been called. execute(Connection)
 * refuses to run without an ID, calls commit() on the connection and prints how long the call
 * took. commit() receives no ID here; the ID is exposed only through getTxId().
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.List;
import java.util.UUID;

@Command(name = "commit",
         description = "Commits a new transaction.",
         examples = {"* Commits a transaction",
                    "    $ drasator tx commit myDb 228684a7-3e9d-435e-8dab-f0f900448f92",
                    ""})
public final class TxCommit extends ConnectionCommand<Void> {

    /**
     * The connection string and the transaction ID.
     */
    @Arguments(description = "The name of the database or the full connection string of the database to connect to. " +
                             "If only the name is provided, the default server URL will be prepended to the name of " +
                             "the database in order to construct the connection string. Connection parameters such " +
                             "as ';reasoning=true' can be included in the provided database name. Connection " +
                             "parameters specified like this can be overridden by specific options on the command. " +
                             "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. " +
                             "If the JVM argument is not set, the default value 'http://localhost:5820' is used. If " +
                             "the server URL has no explicit port value, the default port value '5820' is used.  To " +
                             "use a secure connection, you should specify the full connection string and postfix 's' " +
                             "to the protocol, e.g. https." +
                             " The second argument is the ID of the transaction to be " + "committed.",
               required = true,
               title = {"dbname", "txId"})
    public List<String> mArgs;

    /**
     * The database name parsed from the arguments.
     */
    private String mDbName;

    /**
     * Tx ID parsed from the arguments.
     */
    private UUID mTxId;

        /**
         * Constructor for setting the password reader.
         * 
         * @param theReader the reader used to prompt for a password
         */
        @Inject
        public TxCommit(final PasswordReader theReader) {
            super(theReader);
        }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        // Fails before any commit attempt when no ID was parsed, for example when only the
        // database name was supplied.
        if (getTxId() == null) {
            throw new CliException(get("tx.id.missing"));
        }
        // Measures wall-clock milliseconds around commit() alone; the difference is formatted with
        // DurationFormat.LONG into the success message.
        final long aStartTime = System.currentTimeMillis();
        theConn.commit();
        final long aTime = System.currentTimeMillis() - aStartTime;
        System.out.println(get("tx.commit.success", DurationFormat.LONG.format(aTime)));
    }

    // Null until connectionString() has parsed a second argument.
    @Override
    public UUID getTxId() {
        return mTxId;
    }

    // Returns the cached name on later calls, so the arguments are parsed only once. The first
    // argument becomes the name and the second the transaction ID; extra arguments are ignored,
    // and a null or empty list returns null with no ID set.
    @Override
    protected String connectionString() {
        if (mDbName != null) {
            return mDbName;
        }
        if (mArgs != null && !mArgs.isEmpty()) {
            mDbName = mArgs.get(0);
            if (mArgs.size() > 1) {
                // UUID.fromString throws IllegalArgumentException for text that is not a UUID,
                // such as abc, so a malformed ID fails here rather than in execute.
                mTxId = UUID.fromString(mArgs.get(1));
            }
        }
        return mDbName;
    }
}
