/*
 * Shared base for GraphQL commands that take a database and a query. connectionString splits the
 * positional arguments into a database name and either inline query text or a query file.
 * execute(Connection) then builds a GraphQLQuery with the optional schema and timeout and passes
 * it to the subclass's execute(GraphQLQuery). The parsed fields are only set in connectionString,
 * so the query step depends on it having run first; the result is cached in mDbName.
 */
package com.selrobex.drasator.graphql.cli;

import com.selrobex.common.base.Durations;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.graphql.GraphQLConnection;
import com.selrobex.drasator.api.graphql.GraphQLQuery;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.cli.impl.ReasonableConnectionCommand;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Option;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * <p>Abstract base class for CLI GraphQL commands that connect to Drasator.</p>
 *
 */
public abstract class GraphQLQueryCommand extends ReasonableConnectionCommand<Void> {

    /**
     * Holds the database first, then optionally the query; connectionString reads only the first
     * two entries and ignores any others.
     */
    @Arguments(
            required = true,
            description = "The name of the database or the full connection string of the database to connect to. " +
                    "If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. " +
                    "Connection parameters such as ';reasoning=true' can be included in the provided database name. " +
                    "Connection parameters specified like this can be overridden by specific options on the command. " +
                    "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'http://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used. " +
                    " To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https. " +
                    "The subsequent argument is the GraphQL query to execute. This can either be a file name or a GraphQL query string.",
            title={"database", "query"})
    public final List<String> mArgs = Lists.newArrayList();

    @Option(description =
                "Timeout for the query in ms. An optional time unit can be specified by the suffix 'h' (for hours), 'm' (for minutes), or 's' (for seconds)." +
                        "Timeout value of 0 results in no timeout",
                 name={"--timeout"},
                 title="N[h|m|s]")
    public String mTimeout = null;

    @Option(name={"--schema"},
            title="schema",
            description= "Specify the name of the GraphQL schema that will be used for the query." +
                    " If no schema is specified the query will use the automated translation rules and will not validate the query.")
    public String mSchema;

    /**
     * A non-null mDbName also marks that the arguments have already been parsed, so later
     * connectionString calls return it without parsing again.
     */
    protected String mDbName;
    protected String mQuery;
    protected boolean mIsFile;
    protected File mFile;

    @Inject
    public GraphQLQueryCommand(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        String aQueryStr = null;

        // An inline query takes priority over a file. A null or empty mQuery falls through to the
        // file branch, and with neither the command fails with error.noquery.
        boolean aIsQuery = mQuery != null && !mQuery.equals("");

        if (aIsQuery) {
            aQueryStr = mQuery;
        }
        else if (mIsFile) {
            // Fails with error.nofile if the file no longer exists when the query is built.
            if (!mFile.exists()) {
                throw new CliException(get("error.nofile"));
            }

            try {
                aQueryStr = Files.toString(mFile, Charsets.UTF_8);
            }
            catch (IOException e) {
                throw new CliException(e);
            }
        }
        else {
            throw new CliException(get("error.noquery"));
        }

        // Text from either source goes through the same CliUtil.cleanQuery step before it is sent.
        aQueryStr = CliUtil.cleanQuery(aQueryStr);

        GraphQLConnection aConn = theConn.as(GraphQLConnection.class);

        GraphQLQuery aQuery = aConn.graphql(aQueryStr);

        if (mSchema != null) {
            aQuery.schema(mSchema);
        }

        if (mTimeout != null) {
            // Durations.parse turns the option text in the N[h|m|s] form into the long value
            // handed to timeout.
            long aTimeout = Durations.parse(mTimeout);

            aQuery.timeout(aTimeout);
        }

        execute(aQuery);
    }

    protected abstract void execute(GraphQLQuery theQuery);

    @Override
    protected String connectionString() {
        if (mDbName != null) {
            return mDbName;
        }
        if (mArgs != null && !mArgs.isEmpty()) {
            mDbName = mArgs.get(0);

            if (mArgs.size() > 1) {
                String aParam = mArgs.get(1);

                // Example: for the arguments myDb and query.file, an existing query.file sets
                // mIsFile and leaves mQuery null. For myDb and "{ Human { name } }", no such file
                // exists, so that text becomes mQuery. A second argument that names an existing
                // file is always read as a file.
                mIsFile = new File(aParam).exists();
                mFile = new File(aParam);

                if (!mFile.exists()) {
                    mQuery = aParam;
                }
            }
        }

        return mDbName;
    }
}
