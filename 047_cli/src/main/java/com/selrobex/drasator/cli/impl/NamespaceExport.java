/*
 * Writes one line per namespace of the connected database, either to standard output or to a file,
 * in Turtle or SPARQL prefix form. connectionString reads the positional arguments and sets both
 * the database name and the optional output file, so it must run before execute chooses where to
 * write.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drasator.stark.Namespace;
import com.drasator.stark.io.turtle.TurtleUtil;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

@SuppressWarnings("unused")
@Command(
	name = "export",
	description = "Exports the namespace prefixes stored in a database in Turtle or SPARQL format.",
	examples = {"* Exports the namespaces of 'myDb' in Turtle format:",
		"    $ drasator namespace export myDb",
		"",
		"* Exports the namespaces of 'myDb' in SPARQL format:",
		"    $ drasator namespace export --sparql myDb",
		"",
		"* Exports the namespaces of 'myDb' in Turtle format to a specified file:",
			"    $ drasator namespace export myDb ns.ttl"}
)
public final class NamespaceExport extends ConnectionCommand<Void> {

	/**
	 * The arguments
	 */
	@Arguments(required=true, description = "The name of the database or the full connection string of the database "
			+ "to connect to. If only the name is provided, the default server URL will be "
			+ "prepended to the name of the database in order to construct the connection string. "
			+ "Connection parameters such as ';reasoning=true' can be included in the provided "
			+ "database name. Connection parameters specified like this can be overridden by "
			+ "specific options on the command. The default server URL will be read from the JVM "
			+ "argument 'drasator.default.cli.server'. If the JVM argument is not set, the default "
			+ "value 'http://localhost:5820' is used. If the server URL has no explicit port "
			+ "value, the default port value '5820' is used. "
			+ " To use a secure connection, you should specify the full connection string and "
			+ "postfix 's' to the protocol, e.g. https. The subsequent argument is the output file.", title={"database","file"})
	public final List<String> mArgs = Lists.newArrayList();

	/**
	 * The format
	 */
	@SuppressWarnings("cli-http")
	@Option(name="--sparql", description="Flag to use SPARQL format for namespaces, i.e. print 'PREFIX' instead " +
			"of '@prefix' and no period at the end.")
	public boolean mIsSparql = false;
	
	// Cached on the first connectionString call so later calls do not parse the arguments again.
	private String mDbName;
	// Null means output goes to System.out.
	private File mFile;
	
	/**
	 * Create a new command
	 */
	@Inject
	public NamespaceExport(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void execute(final Connection theConn) throws DrasatorException {
		try {
			// Files.newOutputStream with no options creates the file, or truncates an existing
			// one.
			PrintStream out = mFile == null ? System.out : new PrintStream(Files.newOutputStream(mFile.toPath()));
			try {
				for (final Namespace ns : theConn.namespaces()) {
					out.print(mIsSparql ? "PREFIX " : "@prefix ");
					out.print(ns.prefix());
					out.print(": <");
					// The IRI is encoded by TurtleUtil before it is placed between angle brackets.
					out.print(TurtleUtil.encodeURIString(ns.iri()));
					out.print(mIsSparql ? ">" : "> . ");
					out.println();
				}
			}
			finally {
				// System.out is flushed but not closed, so the rest of the program can still
				// print. A file stream is closed, which also flushes it.
				if (out == System.out) {
					out.flush();
				}
				else {
					out.close();
				}
			}
		}
		catch (Exception e) {
			// Any failure, including an I/O error while opening or writing the file, is wrapped in
			// a DrasatorException.
			throw new DrasatorException(e);
		}
	}

	@Override
	protected String connectionString() {
		// Parses the arguments only once. The first argument is the database and the second the
		// output file; any further arguments are ignored.
		if (mDbName == null && mArgs != null && !mArgs.isEmpty()) {
			mDbName = mArgs.get(0);
			if (mArgs.size() > 1) {
				mFile = new File(mArgs.get(1));
			}
		}

		return mDbName;
	}
}
