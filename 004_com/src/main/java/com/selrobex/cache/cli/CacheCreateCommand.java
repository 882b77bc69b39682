/*
 * Creates a cached dataset from either a graph or a query and prints the message returned by the
 * cache admin connection. performSecure first views the admin connection as a CacheAdminConnection
 * and reads the optional refresh script. It then takes exactly one branch. Given --graph, it
 * rejects a --query given alongside it and caches the graph. Otherwise, given --query, it requires
 * --database, reads the query text and caches the query. With neither option it fails before any
 * cache call is made.
 */
package com.selrobex.cache.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cache.api.CacheAdminConnection;
import com.selrobex.drasator.cli.ParameterizedQueryCommand;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.drasator.stark.Values;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

import javax.inject.Inject;

@Command(name = "create",
        description = "Create a new cached dataset. A cached dataset can be created from either an existing " +
                "named or virtual graph or from a query. A cached graph duplicates the entire contents of the graph in " +
                "the cache. A cached query stores the results of query execution in the cache. A cached query must be " +
                "associated with a database. The cached results will only be considered for use in queries against the " +
                "associated database.",
        examples = {"* Created a cached graph containing the contents of a virtual graph (assuming node1 is a registered cache target)",
                    "    $ drasator-admin cache create cache://virtual-name --graph virtual://name --target node1",
                    "",
                    "* *Experimental*: Created a cached query containing the results of a query on database 'db'",
                    "    $ drasator-admin cache create cache://query_file --query query_file.rq --target node1 --database db",
                    "",
                    "* *Experimental*: Create a cached query with a custom refresh script",
                    "    $ drasator-admin cache create cache://query_file --query query_file.rq --target node1 --database db --refresh-script refresh_file.ru"})
public class CacheCreateCommand extends SecureDrasatorAdminCommand<Void> {

    // Only the first element is read, as the IRI that names the new dataset, so any further
    // positional arguments are ignored.
    @Arguments(description = "The IRI used to identify the created cached dataset.",
               required = true, title = "name")
    public List<String> mArgs = Lists.newArrayList();

    @Option(name = {"-g", "--graph"},
            description = "Caches a graph with the given name.",
            title = "graphName")
    public String mGraph = null;

    @Option(name = {"-q", "--query"}, description = "*Experimental* caches a query.", title = "query")
    public String mQueryArg = null;

    // When the option is omitted, the dataset is placed on the target named "localhost".
    @Option(name = {"-t", "--target"},
            description = "Cache target on which to store the cached dataset." +
                    "The name 'localhost' can be used to cache locally.",
            title = "target")
    public String mTarget = "localhost";

    // The database is required only on the query path; on the graph path it may stay null and is
    // passed through as null.
    @Option(name = {"-d", "--database"},
            description = "Database associated with the cached dataset.",
            title = "database")
    public String mDatabase = null;

    // The refresh script is read once, before the branch, so both the graph and the query paths
    // receive the same script text or null.
    @Option(name = "--refresh-script",
            description = "Refresh script used to refresh the cached dataset.",
            title = "refresh script")
    public String mRefreshScriptArg = null;

    @Inject
    public CacheCreateCommand(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {

        // Every cache operation below goes through this typed view of the admin connection.
        CacheAdminConnection cacheConn = theConn.as(CacheAdminConnection.class);

        String refreshScript = null;
        // Without --refresh-script the script stays null and is handed on as null.
        if (mRefreshScriptArg != null) {
            refreshScript = ParameterizedQueryCommand.readQueryString(null, mRefreshScriptArg);
        }

        // The graph option is checked first, so when both --graph and --query are given, the check
        // below throws IllegalArgumentException before anything is cached.
        if (mGraph != null) {
            Preconditions.checkArgument(mQueryArg == null, "--query and --graph are mutually exclusive options");

            // Arguments are passed in the order dataset IRI, database (possibly null), refresh
            // script (possibly null), target name, source graph IRI.
            final String msg = cacheConn.cacheGraph(Values.iri(mArgs.get(0)), mDatabase, refreshScript, mTarget, Values.iri(mGraph));
            System.out.println(msg);
        }
        else if (mQueryArg != null) {
            // A missing database fails here with IllegalArgumentException, before the query text
            // is read.
            Preconditions.checkArgument(mDatabase != null, "--database required for cached queries");

            // Unlike the graph name, which is sent as an IRI, the query option is passed through
            // readQueryString and its result is sent as the query.
            String query = ParameterizedQueryCommand.readQueryString(null, mQueryArg);
            final String msg = cacheConn.cacheQuery(Values.iri(mArgs.get(0)), mDatabase, refreshScript, mTarget, query);
            System.out.println(msg);
        }
        else {
            // Reached only when both --graph and --query are null.
            throw new IllegalArgumentException("Cached dataset creation requires --query or --graph as source");
        }
    }
}
