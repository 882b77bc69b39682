/*
 * Splits the positional arguments into a database name and a list of files, then sends every file
 * to an IO object along with the chosen format, optional compression and graph context. initArgs
 * must run before connectionString or loadFiles, since both read fields that it sets. getTxId
 * turns the --tx value into a UUID for ConnectionCommand.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.IO;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.base.Strings;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;

import io.airlift.command.Arguments;
import io.airlift.command.Option;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class ModifyDataWithFiles extends ModifyData {

	/**
	 * Stays null until initArgs runs, and connectionString returns it unchanged.
	 */
	protected String mDbName = null;

	/**
	 * Stays null when only the database name is given.
	 */
	protected List<String> mFiles = null;

	/**
	 * --tx <txId>
	 */
	@Option(name = "--tx", description = "Transaction ID this update will be part of. This should be the ID of an "
	                                   + "existing transaction for the given database. If there is a value provided for "
	                                   + "this option then the transaction will NOT be committed automatically when "
	                                   + "the command finishes and an explicit `tx commit` will be needed.", title = "txID")
	public String mTxId;

	/**
	 * The database followed by the files and optional @-prefixed named graphs
	 */
	@Arguments(required = true, description = "The name of the database or the full connection string of the database "
		                         + "to connect to. If only the name is provided, the default server URL will be "
		                         + "prepended to the name of the database in order to construct the connection string. "
		                         + "Connection parameters such as ';reasoning=true' can be included in the provided "
														 + "database name. Connection parameters specified like this "
														 + "can be overridden by specific options on the command. The "
		                         + "default server URL will be read from the JVM argument 'drasator.default.cli.server'. "
														 + "If the JVM argument is not set, the default value "
														 + "'http://localhost:5820' is used. If the server URL has no "
														 + "explicit port value, the default port value '5820' is "
														 + "used. "
														 + " To use a secure connection, you should specify the full connection string "
														 + "and postfix 's' to the protocol, e.g. https. "
														 + "Subsequent arguments are the list of files whose contents "
														 + "should be added to or removed from the database and, "
														 + "optionally, the named graph(s) for the files. The named "
														 + "graphs are denoted with a @ prefix and all the files "
														 + "specified after a named graph (and before the next graph) "
														 + "are added into or removed from that named graph.", title = {"database name", "files"})
	public List<String> mArgs;

	public ModifyDataWithFiles(PasswordReader theReader) {
		super(theReader);
	}

	protected void initArgs() {
		if (mArgs != null && !mArgs.isEmpty()) {
			mDbName = mArgs.get(0);
			if (mArgs.size() > 1) {
				// subList returns a view backed by mArgs, so any later change to mArgs also shows
				// in mFiles.
				mFiles = mArgs.subList(1, mArgs.size());
			}
		}
	}

	/**
	 * msg is a message key that gets the file path as its argument. The message is printed just
	 * before each file is passed to theIO.
	 */
	protected void loadFiles(IO theIO, Connection theConn, String msg) {
		// A format is set on theIO only when -f was given.
		boolean aIsRDF = mFormat != null;
		if (aIsRDF) {
			RDFFormat aFormat = CliUtil.getFormat(mFormat);
			// A null result means the name was not recognised, and the error message lists the
			// accepted names.
			if (aFormat == null) {
				throw new CliException(get("query.error.noformat", mFormat,
					"NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, N3, NQUADS, JSONLD"));
			}
			// Compression wraps the explicit format. For example, TURTLE with --compression GZIP
			// becomes a compressed Turtle format.
			if (mCompression != null) {
				FileFormat.Compression aCompression = FileFormat.Compression.of(mCompression);
				aFormat = RDFFormats.compressedFormat(aFormat, aCompression);
			}
			theIO.format(aFormat);
		} else if (mCompression != null) {
			throw new CliException(get("cmd.error.unexpected.compression"));
		}

		// A null or empty -g gives a null target graph. Otherwise the value is read as an IRI,
		// using the connection's namespaces.
		IRI aTargetGraph = Strings.isNullOrEmpty(mNamedGraph) ? null : CliUtil.readIRI(mNamedGraph, theConn.namespaces());

		// Each file is mapped to the graph Resource taken from the @-prefixed arguments, or to
		// null when it has none.
		Map<Path, Resource> aFiles = CliUtil.getFilesAndGraphs(mFiles);

		for (Map.Entry<Path, Resource> aEntry : aFiles.entrySet()) {

			Path aFile = aEntry.getKey();

			// If the files are local, check that they exist and throw a CliException if any do not exist

			if (!mServerSide && ! Files.exists(aFile)) {
				// The existence check applies only to local files. With --server-side the path is
				// sent to the server without being checked.
				throw new CliException(get("file.not.found", aFile));
			}
			Resource aGraph = aEntry.getValue();

			// A per-file graph wins over -g. The context is set on every pass, so a file with no
			// graph of its own gets the -g graph (or null) rather than the previous file's graph.
			theIO.context(aGraph != null ? aGraph : aTargetGraph);
			System.out.println(get(msg, aFile));
			theIO.file(aFile);
		}
	}

	@Override
	public UUID getTxId() {
		// Returns null when --tx is absent. A string that is not a valid UUID makes
		// UUID.fromString throw IllegalArgumentException.
		return mTxId == null ? null : UUID.fromString(mTxId);
	}

	@Override
	protected String connectionString() {
		// Returns null if initArgs has not yet been called.
		return mDbName;
	}
}
