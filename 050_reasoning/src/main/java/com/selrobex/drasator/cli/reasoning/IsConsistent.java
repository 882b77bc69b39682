/*
 * Runs the consistency command, which checks the logical consistency of the whole database or of
 * selected named graphs. Each --named-graph value is converted to an IRI; values that fail
 * conversion are reported and skipped. If every given value failed, nothing is checked and no
 * result is printed. Otherwise, the whole-database or graph-set variant of isConsistent is called,
 * and the result is printed as 1 or 0 through the consistency.result message.
 */
package com.selrobex.drasator.cli.reasoning;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Collection;
import java.util.List;

@Command(name="consistency",
         description="Checks the logical consistency of database.",
         examples={
            "* Check the consistency of the database:",
            "    $ drasator reasoning consistency myDb",
            "",
            "* Check the consistency of a set of specific named graphs:",
            "    $ drasator reasoning consistency --named-graph http://example.org/graph1 http://example.org/graph2 -- myDB"
         })
public final class IsConsistent extends ReasoningConnectionCommand {

    // Returned as-is by connectionString.
    @Arguments(required=true,
               description="The name of the database or the full connection string of the " +
                           "database to connect to. If only the name is provided, the default " +
                           "server URL will be pre-pended to the name of the database in order to " +
                           "construct the connection string. Connection parameters such as " +
                           "';reasoning=true' can be included in the provided database name. " +
                           "Connection parameters specified like this can be overridden by " +
                           "specific options on the command. The default server URL will be " +
                           "read from the JVM argument 'drasator.default.cli.server'. If the " +
                           "JVM argument is not set, the default value 'http://localhost:5820' is " +
                           "used. If the server URL has no explicit port value, the default port " +
                           "value '5820' is used.  To use a secure connection, you should specify " +
                           "the full connection string and postfix 's' to the protocol, e.g. https.",
               title = "database")
    public String mDbName;

    // Arity Integer.MAX_VALUE lets the option take every following token, which is why the example
    // ends the graph list with -- before the database name.
    @Option(name="--named-graph",
            arity=Integer.MAX_VALUE,
            description="The list of named graphs to check the consistency of; if none are specified, consistency of the entire database is checked.",
            title="contexts")
    public List<String> mContexts;

    @Inject
    public IsConsistent(PasswordReader theReader) {
        super(theReader);
    }


    protected String connectionString() {
        return mDbName;
    }


    @Override
    protected void execute(final ReasoningConnection theConn) throws DrasatorException {
        // Create a set of named graphs if the option was provided in the command
        Collection<IRI> aGraphs = Sets.newHashSet();
        // Null and an empty list both mean that no graphs were requested.
        boolean aIsContexts = mContexts != null && !mContexts.isEmpty();
        if (aIsContexts) {
            for (String context : mContexts) {
                // A failed conversion prints a message for that value and moves on to the next. A
                // hash set also drops duplicate IRIs, so each graph is checked once.
                try {
                    aGraphs.add(Values.iri(context));
                } catch (Exception e) {
                    System.out.println(get("consistency.error.context.invalid", context));
                }
            }
        }

        // If every given graph was invalid, nothing is checked.
        if (aIsContexts && aGraphs.isEmpty()) {
            // Returning here stops the whole-database check from running when the user asked only
            // for graphs that all turned out invalid.
            return;
        }
        // An empty set here can only mean that no graphs were requested, so the whole database is
        // checked.
        boolean aConsistent = aGraphs.isEmpty() ? theConn.isConsistent() : theConn.isConsistent(aGraphs);
        // The boolean is passed as 1 for consistent or 0 for inconsistent to the localized result
        // message.
        System.out.println(get("consistency.result", aConsistent ? 1 : 0));
    }

}
