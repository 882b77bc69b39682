/*
 * Command-line commit for a versioned database. execute opens a versioning transaction, queues
 * removals through performRemoves and then additions through performAdds, and commits once with
 * the required message. Each helper reports whether it queued anything; when neither did, the
 * command fails instead of committing an empty version. Format, named graph and server-side
 * settings come from fields inherited through ModifyData and apply to every file in a run.
 */
package com.selrobex.drasator.versioning.cli;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.IO;
import com.selrobex.drasator.api.Remover;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.cli.impl.ModifyData;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;
import io.airlift.command.OptionType;

import java.io.File;
import java.util.List;

import org.openrdf.rio.RDFFormat;

@Command(name="commit", description="Commits a new version by adding and removing triples specified in files. " +
                                    "Different from the 'data add/remove' commands, this command allows one to " +
                                    "add and remove triples in one commit and associate a commit message. " +
                                    "Removals are performed  before additions.",
         examples={"* Commits a new version by adding and removing some triples and specifying a commit message",
                   "    $ drasator vcs commit --add add_file1.ttl add_file2.ttl --remove remove_file.ttl -m \"This is an example commit\" myDb"})
public final class CommitVersion extends ModifyData {

	@Option(name={"-m", "--message"},
	        description="The commit message that will be associated with the version.",
	        title="message",
	        required=true)
	public String mMessage = null;

	// Stays null when --add is absent; performAdds treats null and an empty list alike.
	@Option(name="--add",
	        description="Files whose contents will be added to the database.",
	        title="add",
	        arity=Integer.MAX_VALUE)
	public List<String> mAdds = null;

	// Ignored when --remove-all is set, because that branch is taken first.
	@Option(name="--remove",
	        description="Files whose contents will be removed from the database.",
	        title="remove",
	        arity=Integer.MAX_VALUE)
	public List<String> mRemoves = null;

	@Option(type = OptionType.COMMAND,
	        name = "--remove-all",
	        description = "Remove all flag. If this flag is set, all data in the database will be removed.",
	        arity = 0)
	protected boolean mRemoveAll = false;

	@Arguments(title = "database",
	           description = "The name of the database or the full connection string of the database to connect to. If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. Connection parameters such as ';reasoning=QL' can be included in the provided database name. Connection parameters specified like this can be overridden by specific options on the command. The default server URL will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'snarl://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used.  To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. snarls or https.",
	           required = true)
	public String mDbName;

	@Inject
	public CommitVersion(final PasswordReader theReader) {
		super(theReader);
	}

	// A DrasatorException from either helper or from commit rolls back through theConn and is
	// rethrown unchanged.
	@Override
	public void execute(final Connection theConn) throws DrasatorException {
		VersioningConnection aVersioningConn = theConn.as(VersioningConnection.class);
		aVersioningConn.begin();
		try {
			// Both helpers always run; the commit needs at least one of them to return true.
			boolean removed = performRemoves(aVersioningConn, mRemoves);
			boolean added = performAdds(aVersioningConn, mAdds);
			if (removed || added) {
				aVersioningConn.commit(mMessage);
			}
			else {
				throw new CliException(get("add.error.nofiles"));
			}
		}
		catch (DrasatorException e) {
			theConn.rollback();
			throw e;
		}

	}

	// Returns false only when there is nothing to remove: no --remove-all, no files and no named
	// graph. --remove-all wins over files and graph. A named graph with no files clears that
	// graph. Otherwise the contents of each file are queued for removal.
	private boolean performRemoves(final Connection theConn,
	                               final List<String> mFiles) throws DrasatorException {
		final Remover aRemover = theConn.remove();

		final boolean aNoFiles = mFiles == null || mFiles.isEmpty();
		// An empty named-graph string counts as no graph.
		final boolean aIsGraph = mNamedGraph != null && !mNamedGraph.equals("");

		if (mRemoveAll) {
			aRemover.all();
		}
		else if (aNoFiles && aIsGraph) {
			aRemover.context(Values.uri(mNamedGraph));
		}
		else if (aNoFiles && !aIsGraph) {
			return false;
		}
		else {
			IO aIO = aRemover.io();
			// The IO returned by serverSide() replaces aIO, so later calls go to the returned
			// object.
			if (mServerSide) {
				aIO = aIO.serverSide();
			}

			// A non-empty --format sets one format for every file; an unknown name stops the
			// command with a CliException that lists the supported formats.
			final boolean aIsRDF = mFormat != null && !mFormat.equals("");

			if (aIsRDF) {
				final RDFFormat aFormat = CliUtil.getFormat(mFormat);
				if (aFormat == null) {
					throw new CliException(get("query.error.noformat", mFormat, "NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS"));
				}

				aIO.format(aFormat);
			}

			// The named graph, if any, applies to every file removed here.
			if (aIsGraph) {
				aIO.context(Values.uri(mNamedGraph));
			}

			if (!aNoFiles) {
				for (String aFilename : mFiles) {
					final File aFile = new File(aFilename);

					// Without --format, each file's format is guessed from its name, falling back
					// to RDF/XML: data.ttl is read as Turtle, data.xyz as RDF/XML.
					if (!aIsRDF) {
						aIO.format(RDFFormat.forFileName(aFile.getName(), RDFFormat.RDFXML));
					}

					System.out.println(get("remove.msg.info", aFile));

					aIO.file(aFile);
				}
			}
		}

		return true;
	}

	// Returns false when no --add files were given; otherwise it queues each file for addition and
	// returns true.
	private boolean performAdds(final Connection theConn,
	                            final List<String> mFiles) throws DrasatorException {
		if (mFiles == null || mFiles.isEmpty()) {
			return false;
		}

		final Adder aAdder = theConn.add();

		IO aIO = aAdder.io();
		if (mServerSide) {
			aIO = aIO.serverSide();
		}

		// Any non-null mFormat, even an empty string, goes to CliUtil.getFormat here.
		final boolean aIsRDF = mFormat != null;

		if (aIsRDF) {
			final RDFFormat aFormat = CliUtil.getFormat(mFormat);
			if (aFormat == null) {
				throw new CliException(get("query.error.noformat", mFormat, "NTRIPLES, RDF/XML, TURTLE, TRIG, TRIX, N3, NQUADS"));
			}

			aIO.format(aFormat);
		}

		// When a named graph is given, every added file goes into it.
		if (mNamedGraph != null && !mNamedGraph.equals("")) {
			aIO.context(DrasatorValueFactory.instance().createURI(mNamedGraph));
		}

		for (String aFilename : mFiles) {
			final File aFile = new File(aFilename);

			// Same guess by file name as in performRemoves, with RDF/XML as the fallback.
			if (!aIsRDF) {
				final RDFFormat aFormatForFile = RDFFormat.forFileName(aFile.getName(), RDFFormat.RDFXML);

				aIO.format(aFormatForFile);
			}

			System.out.println(get("add.msg.tofile", aFile));

			aIO.file(aFile);
		}

		return true;
	}

	// The database argument is returned as given, either a bare name or a full connection string.
	@Override
	protected String connectionString() {
		return mDbName;
	}
}
