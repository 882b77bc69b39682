/*
 * Implements the command that commits a transaction on an already opened connection and reports
 * how long the commit took. The two positional arguments in mArgs are parsed lazily by
 * connectionString(): the first becomes the database name and the second the transaction ID. The
 * results are cached in mDbName and mTxId, so getTxId() only returns a value after
 * connectionString() has run with at least two arguments. execute() then times the commit call and
 * prints a localized message built from the result and the elapsed time.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.util.List;
import java.util.UUID;

@Command (name = "commit",
          description = "Commits a new transaction.",
          examples = {
                       "* Commits a transaction",
                       "    $ drasator tx commit myDb 228684a7-3e9d-435e-8dab-f0f900448f92",
                       ""
          })
public final class TxCommit extends ConnectionCommand<Void> {

    // Raw positional arguments in order: database name or connection string, then the transaction
    // ID as text.
    @Arguments(required = true, description = "The name of the database or the full connection " +
                                              "string of the database to connect to. If only the name is provided, the default " +
                                              "server URL will be pre-pended to the name of the database in order to construct " +
                                              "the connection string. Connection parameters such as ';reasoning=true' can be " +
                                              "included in the provided database name. Connection parameters specified like this " +
                                              "can be overridden by specific options on the command. The default server URL will " +
                                              "be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument " +
                                              "is not set, the default value 'http://localhost:5820' is used. If the server URL has " +
                                              "no explicit port value, the default port value '5820' is used.  " +
                                              "To use a secure connection, you should specify the full connection string and postfix " +
                                              "'s' to the protocol, e.g. https. The second argument is the ID of the transaction to be committed.",
           title = {"dbname", "txId"})
    public List<String> mArgs;

    // Cached first argument, filled by the first connectionString() call that finds arguments.
    private String mDbName;

    // Parsed second argument; stays null if only one argument was given.
    private UUID mTxId;

    @Inject
    public TxCommit(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(Connection theConn) throws DrasatorException {
        // Wall-clock timing covers only the commit call, so connection setup is excluded from the
        // printed duration.
        long aStartTime = System.currentTimeMillis();

        CommitResult aResult = theConn.commit();

        long aTime = System.currentTimeMillis() - aStartTime;

        // The elapsed milliseconds are rendered with the long duration format and substituted into
        // the success message alongside the commit result.
        System.out.println(get("tx.commit.success", aResult, DurationFormat.LONG.format(aTime)));
    }

    @Override
    public UUID getTxId() {
        // Returns null until connectionString() has parsed a second argument.
        return mTxId;
    }

    @Override
    protected String connectionString() {
        // Once the name is cached, later calls return at once and do not re-parse mArgs.
        if (mDbName != null) {
            return mDbName;
        }

        // With no arguments, mDbName stays null, so the next call tries parsing again.
        if (mArgs != null && !mArgs.isEmpty()) {
            mDbName = mArgs.get(0);
            if (mArgs.size() > 1) {
                // A malformed ID such as "abc" makes UUID.fromString throw
                // IllegalArgumentException here, before any connection string is returned.
                mTxId = UUID.fromString(mArgs.get(1));
            }
        }

        return mDbName;
    }
}
