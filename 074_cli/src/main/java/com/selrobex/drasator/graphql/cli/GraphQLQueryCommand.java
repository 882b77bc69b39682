/*
 * Shared base for GraphQL commands that run a single query against a database connection.
 * connectionString parses the positional arguments once: the first is the database, and the second
 * is a file path when that file exists and inline query text otherwise. execute then loads the
 * query text, swaps in a stored query when the text is a valid stored query name, builds a
 * GraphQLQuery with the optional schema and timeout, and hands it to the subclass's abstract
 * execute. Only connectionString sets the fields that execute reads, so execute depends on
 * connectionString having run first.
 */
package com.selrobex.drasator.graphql.cli;

import com.selrobex.common.base.Durations;
import com.selrobex.common.io.Files2;
import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.graphql.GraphQLConnection;
import com.selrobex.drasator.api.graphql.GraphQLQuery;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Option;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Base class for Graphql commands that execute queries or show explanations
 */
public abstract class GraphQLQueryCommand extends ConnectionCommand<Void> {
    /**
     * Index 0 is the database and the optional index 1 is a query file path or query string;
     * connectionString ignores any further entries.
     */
    @Arguments(title = {"database","query"},
               required = true,
               description = "The name of the database or the full connection string of the database to connect to." +
                             " If only the name is provided, the default server URL will be prepended to the name of the database in order to construct the connection string." +
                             " Connection parameters such as ';reasoning=true' can be included in the provided database name." +
                             " Connection parameters specified like this can be overridden by specific options on the command." +
                             " The default server URL will be read from the JVM argument 'drasator.default.cli.server'." +
                             " If the JVM argument is not set, the default value 'http://localhost:5820' is used." +
                             " If the server URL has no explicit port value, the default port value '5820' is used. " +
                             " To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https." +
                             " The subsequent argument is the GraphQL query to execute. This can either be a file name or a GraphQL query string.")
    public final List<String> mArgs = Lists.newArrayList();

    @Option(name = "--timeout",
            title = "N[h|m|s]",
            description = "Timeout for the query in ms." +
                          " An optional time unit can be specified by the suffix 'h' (for hours), 'm' (for minutes)," +
                          " or 's' (for seconds). Timeout value of 0 results in no timeout")
    public String mTimeout = null;

    @Option(name = {"--schema"},
            title = "schema",
            description = "Specify the name of the GraphQL schema that will be used for the query."
            		    + " If no schema is specified the query will use the automated translation rules and"
            		    + " will not validate the query.")
    public String mSchema;
    @Option(name={"-r", "--reasoning"},
    		description="Turn reasoning on.")
    public boolean mReasoningEnabled = false;
    
    /**
     * mDbName, mQuery, mIsFile and mFile are filled only by connectionString and consumed by
     * execute.
     */
    protected String mDbName;
    protected String mQuery;
    protected boolean mIsFile;
    protected File mFile;

    @Inject
    public GraphQLQueryCommand(PasswordReader theReader) {
        super(theReader);
    }

    protected String getReasoningSchema() {
        return mReasoningEnabled ? "default" : Schemas.NULL;
    }

    @Override
    public void execute(Connection theConn) throws DrasatorException {
        String aQueryStr = null;

        // An empty query string counts as no inline query, so the file branch is taken instead.
        boolean aIsQuery = mQuery != null && !mQuery.equals("");

        if (aIsQuery) {
            aQueryStr = mQuery;
        }
        else {
            // With only a database argument, mQuery stays null and mIsFile stays false, so the
            // command fails with error.noquery.
            if (! mIsFile) {
                throw new CliException(get("error.noquery"));
            }
            else if (! mFile.exists()) {
                throw new CliException(get("error.nofile"));
            }
            try {
                aQueryStr = Files2.toString(mFile.toPath(), Charsets.UTF_8);
            }
            catch (IOException e) {
                throw new CliException(e);
            }
        }
        aQueryStr = CliUtil.cleanQuery(aQueryStr);

        // If the whole cleaned text is a valid stored query name, it is replaced by that stored
        // query's text. Any failure in the lookup, including a missing name, becomes a
        // DrasatorException that names it.
        if (StoredQuery.isValidName(aQueryStr)) {
            try {
                aQueryStr = theConn.admin().getStoredQueries().get(aQueryStr).getQuery();
            } catch (Exception e) {
                throw new DrasatorException("Stored query not found: " + aQueryStr);
            }
        }

        final GraphQLConnection aConn = theConn.as(GraphQLConnection.class);

        final GraphQLQuery aQuery = aConn.graphql(aQueryStr);
        // Schema and timeout are applied only when their options were given; otherwise the query
        // keeps its own settings.
        if (mSchema != null) {
        	aQuery.schema(mSchema);
        }
        if (mTimeout != null) {
            long aTimeout = Durations.parse(mTimeout);
            aQuery.timeout(aTimeout);
        }

        execute(aQuery);
    }

    protected abstract void execute(GraphQLQuery theQuery);

    /**
     * The result is cached in mDbName, so argument parsing and the file checks run only on the
     * first call that finds arguments. Example: with "myDb query.file" and that file present,
     * mDbName is "myDb", mIsFile is true and mQuery stays null. If no such file exists, mQuery
     * becomes "query.file" and execute treats it as query text.
     */
    protected String connectionString() {
        if (mDbName != null) {
            return mDbName;
        }

        if (mArgs != null && ! mArgs.isEmpty()) {
            mDbName = mArgs.get(0);

            if (mArgs.size() > 1) {
                String aParam = mArgs.get(1);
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
