/*
 * Checks whether the database, or a chosen set of its named graphs, is logically consistent and
 * prints the result. Each --named-graphs value is turned into a URI; values that fail are reported
 * and skipped. When no valid graph remains, the check covers the whole database.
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

import org.openrdf.model.URI;

/**
 * <p>Command to check consistency of a database.</p>
 */
@Command(name = "consistency",
         description = "Checks the logical consistency of database.",
         examples = {"* Consistency checking with SL reasoning level:",
                     "    $ drasator consistency -r SL myDb",
                     "",
                     "* Check the consistency of a set of specific named graphs:",
                     "    $ drasator consistency --named-graphs http://example.org/context1 http://example.org/context2 -- myDB"
                    })
public final class IsConsistent extends ReasoningConnectionCommand {

	// Used only as the connection string, and connectionString() returns it as given.
	@Arguments(title="database",
	           description = "The name of the database or the full connection string of the database to connect to. If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. Connection parameters such as ';reasoning=QL' can be included in the provided database name. Connection parameters specified like this can be overridden by specific options on the command. The default server URL will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'snarl://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used. " +
	                        " To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. snarls or https.",
	           required = true
	)
	public String mDbName;

	// An arity of Integer.MAX_VALUE lets the option take any number of values, which is why the
	// example ends the list with "--" before the database name.
	@Option(name = "--named-graphs",
	        arity = Integer.MAX_VALUE,
	        description = "The list of named graphs to check the consistency of; if none are specified, consistency of the entire database is checked.",
	        title = "contexts")
	public List<String> mContexts;

	@Inject
	public IsConsistent(PasswordReader theReader) {
		super(theReader);
	}

	@Override
	protected String connectionString() {
		return mDbName;
	}

	@Override
	protected void execute(final ReasoningConnection theConn) throws DrasatorException {
		// A hash set drops repeated graph names, so each graph is passed only once.
		Collection<URI> aGraphs = Sets.newHashSet();

		boolean aIsContexts = mContexts != null && !mContexts.isEmpty();

		if (aIsContexts) {
			for (String context : mContexts) {
				try {
					// Any exception from building the URI is caught for that value alone, so one
					// bad name does not stop the loop over the rest.
					aGraphs.add(Values.uri(context));
				}
				catch (Exception e) {
					System.out.println(get("consistency.error.context.invalid", context));
				}
			}
		}

		// An empty set selects the whole-database check, whether no option was given or every
		// value was rejected.
		boolean aConsistent = aGraphs.isEmpty() ? theConn.isConsistent() : theConn.isConsistent(aGraphs);

		// The consistency.result message receives 1 for consistent and 0 otherwise.
		System.out.println(get("consistency.result", aConsistent ? 1 : 0));
	}
}
