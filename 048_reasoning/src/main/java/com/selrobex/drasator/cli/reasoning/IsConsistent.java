/*
 * Checks whether a database, or a chosen set of its named graphs, is logically consistent and
 * prints the result. execute turns each named-graph string into an IRI, skipping any that fail
 * with a printed message. It then calls the whole-database or the per-graph consistency check
 * depending on whether any IRI survived.
 */
package com.selrobex.drasator.cli.reasoning;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Collection;
import java.util.List;

import org.openrdf.model.IRI;

/**
 * Outputs the <I>logical</I> consistency of the specified database.
 */
@Command (name = "consistency",
         description = "Checks the logical consistency of database.",
         examples = { "* Check the consistency of the database:",
                      "    $ drasator reasoning consistency myDb",
                      "",
                      "* Check the consistency of a set of specific named graphs:",
                      "    $ drasator reasoning consistency --named-graph http://example.org/graph1 http://example.org/graph2 -- myDB" })
public final class IsConsistent extends ReasoningConnectionCommand {

    @Arguments(
            required = true,
            description = "The name of the database or the full connection string of the database to connect to. "
                          + "If only the name is provided, the default server URL will be pre-pended to the name "
                          + "of the database in order to construct the connection string. Connection parameters such "
                          + "as ';reasoning=true' can be included in the provided database name. Connection parameters "
                          + "specified like this can be overridden by specific options on the command. The default server URL "
                          + "will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the "
                          + "default value 'snarl://localhost:5820' is used. If the server URL has no explicit port value, the "
                          + "default port value '5820' is used.  To use a secure connection, you should specify the full "
                          + "connection string and postfix 's' to the protocol, e.g. snarls or https.",
            title = "database"
    )
    public String mDbName;

    // The option takes any number of values, so the example ends the list with "--" before the
    // database name.
    @Option(name = "--named-graph",
            arity = Integer.MAX_VALUE,
            description = "The list of named graphs to check the consistency of; if none are specified, consistency of the entire database is checked.",
            title = "contexts"
    )
    public List<String> mContexts;


    @Inject
    public IsConsistent(final PasswordReader theReader) {
        super(theReader);
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see com.selrobex.drasator.cli.reasoning.ReasoningConnectionCommand#connectionString()
     */
    @Override
    protected String connectionString() {
        return mDbName;
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see ReasoningConnectionCommand#execute(com.selrobex.drasator.api.reasoning.ReasoningConnection)
     */
    @Override
    protected void execute(final ReasoningConnection theConn) throws DrasatorException {
        // A set, so a graph named twice is checked once.
        Collection<IRI> aGraphs = Sets.newHashSet();

        final boolean aIsContexts = mContexts != null && !mContexts.isEmpty();
        if (aIsContexts) {
            for (String context : mContexts) {
                try {
                    // A string that makes Values.iri throw is reported and skipped rather than
                    // aborting the command.
                    aGraphs.add(Values.iri(context));
                } catch (Exception e) {
                    System.out.println(get("consistency.error.context.invalid", context));
                }
            }
        }

        // The choice depends on the valid IRIs, not on the option: for example, "--named-graph foo
        // bar" where both names are rejected leaves the set empty, so the whole database is
        // checked instead.
        boolean aConsistent = aGraphs.isEmpty() ? theConn.isConsistent() : theConn.isConsistent(aGraphs);

        // The boolean is passed to the message as 1 for consistent and 0 for inconsistent.
        System.out.println(get("consistency.result", aConsistent ? 1 : 0));
    }
}
