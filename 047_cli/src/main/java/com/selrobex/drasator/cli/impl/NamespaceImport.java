/*
 * Reads the prefix declarations in an RDF file and adds each one to the database's namespaces,
 * then prints how many were imported. connectionString must run first, because it sets mFile from
 * the second positional argument, and execute needs mFile.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.api.impl.NamespacesAccumulator;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

@Command(
		name = "import",
		description = "Imports namespace prefixes from an RDF file.",
		discussion = "Imports namespace prefixes from an RDF file that contains prefix declarations into the database, "
				+ "overriding any previous mappings for those prefixes. Only the prefix declarations in the file are "
				+ "processed, the rest of the file is not parsed."
)
public final class NamespaceImport extends ConnectionCommand<Void> {
	/**
	 * The arguments
	 */
	@Arguments(required = true, description = "The name of the database or the full connection string of the database "
			+ "to connect to. If only the name is provided, the default server URL will be "
			+ "prepended to the name of the database in order to construct the connection string. "
			+ "Connection parameters such as ';reasoning=true' can be included in the provided "
			+ "database name. Connection parameters specified like this can be overridden by "
			+ "specific options on the command. The default server URL will be read from the JVM "
			+ "argument 'drasator.default.cli.server'. If the JVM argument is not set, the default "
			+ "value 'http://localhost:5820' is used. If the server URL has no explicit port "
			+ "value, the default port value '5820' is used. "
			+ " To use a secure connection, you should specify the full connection string and "
			+ "postfix 's' to the protocol, e.g. https. The subsequent argument is an RDF file.", title = {"database", "file"})
	public final List<String> mArgs = Lists.newArrayList();

	/**
	 * Cached so the arguments are parsed only once.
	 */
	private String mDbName;

	/**
	 * Stays null when only the database argument is given, and execute then fails.
	 */
	private File mFile;

	@Inject
	public NamespaceImport(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void execute(Connection theConn) throws DrasatorException {
		// Guava's checkNotNull throws a NullPointerException carrying the localized message when
		// no file was given.
		Preconditions.checkNotNull(mFile, get("namespace.import.nofile"));

		NamespacesInfo aNamespaces = theConn.namespaces();
		// The accumulator passes each namespace it finds to aNamespaces.add through the method
		// reference.
		NamespacesAccumulator aNamespacesAccumulator = new NamespacesAccumulator(aNamespaces::add);
		// The file is wrapped in a one-element Path array for RDFStreams.forFiles. The count
		// printed is the value accumulateNamespaces returns.
		int aImportCount = aNamespacesAccumulator.accumulateNamespaces(RDFStreams.forFiles(new Path[] { mFile.toPath() }));
		System.out.println(get("namespace.import.success", aImportCount));
	}

	@Override
	protected String connectionString() {
		// Same parsing as NamespaceExport: the first argument is the database and the second the
		// file, and the rest are ignored.
		if (mDbName == null && mArgs != null && !mArgs.isEmpty()) {
			mDbName = mArgs.get(0);
			if (mArgs.size() > 1) {
				mFile = new File(mArgs.get(1));
			}
		}

		return mDbName;
	}
}
