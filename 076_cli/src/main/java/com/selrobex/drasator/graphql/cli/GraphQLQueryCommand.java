/*
 * Turns the database name and a GraphQL query, given either inline or as a file path, into a
 * GraphQL query on a connection, then hands that query to a subclass to run. connectionString()
 * parses the positional arguments once and fills the database name, query text and file fields.
 * execute(Connection) then reads those fields, so connectionString() must run before it. The
 * schema option, if given, is attached to the query before dispatch.
 */
package com.selrobex.drasator.graphql.cli;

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
 * <p>Base class for GraphQL query commands.</p>
 */
public abstract class GraphQLQueryCommand extends ReasonableConnectionCommand<Void> {

	/**
	 * Arguments.
	 */
	@Arguments(description = "The name of the database or the full connection string of the database to connect to. If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. Connection parameters such as ';reasoning=true' can be included in the provided database name. Connection parameters specified like this can be overridden by specific options on the command. The default server URL will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'http://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used.  To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https. The subsequent argument is the GraphQL query to execute. This can either be a file name or a GraphQL query string.",
		title = {"database", "query"}, required = true)
	public final List<String> mArgs = Lists.newArrayList();

	/**
	 * Caches the first argument; once set, connectionString() returns it without reparsing.
	 */
	protected String mDbName;

	@Option(name = "--schema", description = "Specify the name of the GraphQL schema that will be used for the query. If no schema is specified the query will use the automated translation rules and will not validate the query.", title = "txID")
	public String mSchema;

	/**
	 * Holds the second argument as literal query text, set only when it does not name an existing
	 * file.
	 */
	protected String mQuery;

	protected boolean mIsFile;

	protected File mFile;

	@Inject
	public GraphQLQueryCommand(final PasswordReader theReader) {
		super(theReader);
	}

	/**
	 * Execute command.
	 */
	public void execute(Connection theConn) throws DrasatorException {
		String aQueryStr = null;
		// An empty string counts as no query: for the argument "", new File("").exists() is false,
		// so mQuery becomes "" and execute falls through to error.noquery.
		boolean aIsQuery = mQuery != null && !mQuery.equals("");

		if (aIsQuery) {
			aQueryStr = mQuery;
		}
		else if (mIsFile) {
			// The file existed when the arguments were parsed, but it may have been removed before
			// execution.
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

		// Cleaning is applied to both inline and file queries.
		aQueryStr = CliUtil.cleanQuery(aQueryStr);

		GraphQLConnection aConn = theConn.as(GraphQLConnection.class);
		GraphQLQuery aQuery = aConn.graphql(aQueryStr);
		if (mSchema != null) {
			aQuery.schema(mSchema);
		}
		// Delegates execution of the GraphQL query to subclasses.
		execute(aQuery);
	}

	/**
	 * Execute the GraphQL query.
	 *
	 * @param query the query to execute
	 */
	protected abstract void execute(GraphQLQuery query);

	protected String connectionString() {
		if (mDbName != null) {
			return mDbName;
		}

		// With no arguments this returns null and leaves the query fields unset, so execute later
		// fails with error.noquery.
		if (mArgs == null || mArgs.isEmpty()) {
			return mDbName;
		}

		mDbName = mArgs.get(0);

		if (mArgs.size() > 1) {
			String aParam = mArgs.get(1);

			// For example, with ["myDb", "q.graphql"] and that file present, mIsFile is true; with
			// ["myDb", "{ a }"] mQuery is "{ a }".
			mIsFile = new File(aParam).exists();
			mFile = new File(aParam);

			// the second argument is taken as the query text unless it names an existing file
			if (!mFile.exists()) {
				mQuery = aParam;
			}
		}

		return mDbName;
	}
}
