/*
 * Runs one query against a database connection and writes its results in the chosen format. The
 * query is built through the inherited readQuery step, and a lazy namespace supplier is shared by
 * reading and output. The optional timeout is set on the built query before anything is written. A
 * transaction ID, when given, is also returned by getTxId and makes the command close the
 * connection without rollback after the output is written. An EOFException at the root of a
 * failure is reported as a partial response.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Durations;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.drasator.stark.Namespace;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.EOFException;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Executes a query against a database and prints results to stdout
 */

@Command (
        name = "execute",
        description = "Executes a query against a database; prints the query results on STDOUT.",
        discussion = "",
        examples = {
                "* Basic query execution:",
                "    $ drasator query myDb \"select * where { ?s ?p ?o }\"",
                "",
                "* Execute a query with some specified bindings:",
                "    $ drasator query -b s=\"<http://example.org/test>\" p=ex:name o=\"\\\"John Doe\\\"\" -- myDb \"select * {?s ?p ?o}\"",
                "",
                "* Execute a query with reasoning:",
                "    $ drasator query myDb --reasoning \"select ?type where { <urn:an:individual> rdf:type ?type }\"",
                "",
                "* Execute a query specified in a file:",
                "    $ drasator query myDb query.sparql",
                "",
                "* Execute a stored query using its name:",
                "    $ drasator query myDb listNamedGraphs"
        }
)
public final class Query extends QueryWithOutput<Void> {

    @Option (description = "Timeout for the query in ms. An optional time unit can be specified by the suffix 'h' (for hours), 'm' (for minutes), or 's' (for seconds). Timeout value of 0 results in no timeout.",
                name = "--timeout",
                title ="N[h|m|s]")
    public String mTimeout = null;

    @Option (name = "--tx",
            description = "Transaction ID this query will run against. A read query will see all the changes done in the transaction before they are committed. An update query will run as part of the given transaction.",
            title ="txID")
    public String mTxId;

    @Inject
    public Query(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        // The supplier puts off the namespace lookup on the connection until readQuery or
        // writeOutput actually calls get.
        Supplier<Iterable<Namespace>> aNamespaces = () -> CliUtil.namespaces(theConn);

        // Taken before the query is read, so the start time passed to writeOutput also covers
        // building the query.
        long aStartTime = System.currentTimeMillis();
        com.selrobex.drasator.api.Query<?> aQuery = readQuery(q -> CliUtil.query(q, theConn), aNamespaces);

        // With no --timeout option the query keeps the timeout it was built with. Otherwise the
        // string, a bare number or one ending in h, m or s, is parsed by Durations.parse.
        if (mTimeout != null) {
            long aTimeout = Durations.parse(mTimeout);
            aQuery.timeout(aTimeout);
        }

        // In verbose mode the built query's toString is printed before execution, followed by a
        // blank line.
        if (mVerbose) {
            System.out.println(get("query.msg.exec", aQuery.toString()) + "\n");
        }

        try {
            boolean isInTx = mTxId != null;

            writeOutput(theConn, aQuery, mFormat, aNamespaces, aStartTime, isInTx);

            // This is reached only if writeOutput returned normally, so an exception skips
            // closeWithoutRollback.
            if (isInTx) {
                closeWithoutRollback(theConn);
            }
        }
        catch (DrasatorException e) {
            // Only an EOFException at the very root of the cause chain is rewrapped with the
            // partial-response message, keeping the original as its cause; every other failure is
            // rethrown unchanged.
            if (Throwables.getRootCause(e) instanceof EOFException) {
                // an EOFException at the root means the full response was not received from the server
                throw new DrasatorException(get("query.partial.response"), e);
            }
            throw e;
        }
    }

    @Override
    public UUID getTxId() {
        // With no --tx option this returns null; a value not in UUID form makes UUID.fromString
        // throw IllegalArgumentException.
        return mTxId == null
               ? null
               : UUID.fromString(mTxId);
    }
}
