/*
 * Prints to standard output, as SPARQL Update or as a patch, the changes between two versions of a
 * versioned database. connectionString runs initArgs, which splits the positional arguments into
 * the database name and up to two version ids. execute then reads mVersions, picks a from and a to
 * version, and walks the getNext chain between them, passing each version's getDiff to the writer.
 * With --canonical the diffs in the range are first merged into one set of additions and one set
 * of removals.
 */
package com.selrobex.drasator.versioning.cli;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.update.UpdateHandler;
import com.selrobex.drasator.api.update.UpdateOperation;
import com.selrobex.drasator.api.update.UpdateSequence;
import com.selrobex.drasator.api.update.Updates;
import com.selrobex.drasator.api.update.io.UpdatePatchWriter;
import com.selrobex.drasator.api.update.io.UpdateSPARQLWriter;
import com.selrobex.drasator.api.versioning.Version;
import com.selrobex.drasator.api.versioning.VersioningConnection;
import com.selrobex.drasator.api.versioning.Versions;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;
import io.airlift.command.OptionType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.openrdf.model.Namespace;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.rio.RDFHandlerException;

@Command(name="diff", description="Prints the difference between two versions.",
         examples={"* Prints the differences between the head version and its previous versions; i.e. the changes in last commit",
                   "    $ drasator vcs diff myDb",
                   "",
                   "* Prints the differences between the head version and a specific version",
                   "    $ drasator vcs diff myDb de44369d-cc7b-4244-a3fb-3f6e271420b0 ",
                   "",
                   "* Prints the differences between two versions, i.e. all the changes committed after the first version until the second version (inclusive)",
                   "    $ drasator vcs revert myDb de44369d-cc7b-4244-a3fb-3f6e271420b0 bd5b2cc8-c625-46ca-a5ce-934327d27e3c",
                   "",
                   "* Prints the difference between the given version and its previous version, i.e. the changes committed in a specific version",
                   "    $ drasator vcs revert --single myDb de44369d-cc7b-4244-a3fb-3f6e271420b0 "})
public final class DiffVersions extends ConnectionCommand<Void> {

	@Arguments(description="The name of the database or the full connection string of the database to connect to. "
	                       + "If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. "
	                       + "Connection parameters such as ';reasoning=QL' can be included in the provided database name. Connection parameters specified like this can be overridden by specific options on the command. "
	                       + "The default server URL will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'snarl://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used.  "
	                       + "To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. snarls or https."
	                       + "Subsequent arguments specify the version range to revert. Version range",
	           required=true,
	           title={"database", "version"})
	public List<String> mArgs;

	// Set by initArgs from the first positional argument.
	protected String mDbName = null;

	// The version ids after the database name, taken as a subList view of mArgs; an empty list
	// when only the name is given.
	protected List<String> mVersions = null;

	public static final String SUPPORTED_DIFF_FORMATS = "SPARQL, PATCH";

	// Left null, this selects SPARQL in createWriter.
	@Option(name={"-f", "--format"},
	        description="Result format for diffs [" + SUPPORTED_DIFF_FORMATS + "].",
	        title="resultFormat")
	public final String mFormat = null;

	@Option(type=OptionType.COMMAND,
	        name={"--single"},
	        description="Reverts a single version.",
	        arity=0)
	protected boolean mSingle = false;

	@Option(type=OptionType.COMMAND,
	        name={"--canonical"},
	        description="Combines all additions and removals such that all redundant updates are filtered. Note that,"
	                    + " this operaiton requires to store all the changes in memory and might run out of memory if changes are large.",
	        arity=0)
	protected boolean mCanonical = false;

	@Inject
	public DiffVersions(final PasswordReader theReader) {
		super(theReader);
	}

	// Version choice, traced: no ids gives to = head and from = the version before head, i.e. the
	// last commit. One id gives from = that id and to = head. One id with --single gives to = that
	// id and from = its previous version. Two ids give from = the first and to = the second.
	@Override
	public void execute(final Connection theConn) throws DrasatorException {
		// mVersions must already be set; in this class that happens only in initArgs, reached
		// through connectionString.
		Preconditions.checkArgument(mVersions.size() <= 2, "Too many arguments provided, at most two versions may be specified");
		Preconditions.checkArgument(!mSingle || mVersions.size() < 2, "Too many arguments provided, only one version may be specified with --single option");

		final VersioningConnection aConn = theConn.as(VersioningConnection.class);

		final Versions aVersions = aConn.versions();

		Version aToVersion = aConn.versions().getHead();
		if (mVersions.size() == 2) {
			aToVersion = VersioningCLIUtils.getVersion(aVersions, mVersions.get(1));
		}
		else if (mSingle && mVersions.size() == 1) {
			aToVersion = VersioningCLIUtils.getVersion(aVersions, mVersions.get(0));
		}

		// True exactly when no id names the from version: zero ids, or one id with --single.
		Version aFromVersion = mVersions.size() != 2 && (mSingle || mVersions.size() != 1)
							   ? prevOrSelf(aToVersion)
							   : VersioningCLIUtils.getVersion(aVersions, mVersions.get(0));

		try {
			UpdateHandler aWriter = createWriter();

			aWriter.startRDF();

			// The connection's namespaces go to the writer after startRDF and before any update.
			Iterable<Namespace> aNamespaces = CliUtil.namespaces(theConn);
			for (Namespace aNamespace : aNamespaces) {
				aWriter.handleNamespace(aNamespace.getPrefix(), aNamespace.getName());
			}

			// Merging happens only for a non-empty range; when from equals to, the plain loop
			// below prints that version's own diff.
			if (!aFromVersion.equals(aToVersion) && mCanonical) {
				Set<Statement> aAdditions = Sets.newHashSet();
				Set<Statement> aRemovals = Sets.newHashSet();

				// The walk follows getNext after "from" and includes the getDiff of "to" but not of
				// "from". From A to C over A→B→C, it reads B and C. If "to" is never reached, the walk stops
				// when getNext returns null.
				for (Version aVersion = aFromVersion.getNext(); aVersion != null; aVersion = aVersion.equals(aToVersion)
																				  ? null
																				  : aVersion.getNext()) {
					final UpdateSequence aDiff = aVersion.getDiff();

					for (UpdateOperation aOp : aDiff) {
						// For ADD the statement joins aAdditions and leaves aRemovals; for REMOVE
						// it is the reverse. So the latest operation on a statement wins: added in
						// B and removed in C, it ends up only in aRemovals.
						Set<Statement> aAddTarget = aOp.getType() == UpdateOperation.Type.ADD ? aAdditions : aRemovals;
						Set<Statement> aRemoveTarget = aOp.getType() == UpdateOperation.Type.REMOVE ? aAdditions : aRemovals;

						for (Statement aStmt : toStatements(aOp)) {
							aAddTarget.add(aStmt);
							aRemoveTarget.remove(aStmt);
						}
					}
				}

				// The merged result lists all additions and then all removals, with no repeats,
				// since both are sets.
				UpdateSequence aDiff = Updates.newSequence(Updates.add(aAdditions), Updates.remove(aRemovals));

				Updates.handle(aDiff, aWriter);
			}
			else {
				// When from equals to, the walk starts at that version and prints only its diff.
				// Otherwise it starts after from, so from's own changes are left out, as in the
				// canonical branch.
				for (Version aVersion = aFromVersion.equals(aToVersion) ? aFromVersion : aFromVersion.getNext(); aVersion != null; aVersion = aVersion.equals(aToVersion)
																				  ? null
																				  : aVersion.getNext()) {
					final UpdateSequence aDiff = aVersion.getDiff();

					Updates.handle(aDiff, aWriter);
				}
			}

			aWriter.endRDF();
		}
		catch (RDFHandlerException e) {
			throw new DrasatorException(e);
		}
	}

	// Falls back to the version itself when it has no previous one, as for the first version;
	// execute then prints that version's own diff rather than nothing.
	private Version prevOrSelf(Version theVersion) throws DrasatorException {
		Version aPrevious = theVersion.getPrevious();
		if (aPrevious != null) {
			return aPrevious;
		}

		return theVersion;
	}

	// Format names are matched without regard to case. Any value other than SPARQL or PATCH ends
	// the command with a CliException before any output is written.
	private UpdateHandler createWriter() throws CliException {
		if (mFormat == null || mFormat.equalsIgnoreCase("SPARQL")) {
			return new UpdateSPARQLWriter(System.out);
		}
		else if (mFormat.equalsIgnoreCase("PATCH")) {
			return new UpdatePatchWriter(System.out);
		}
		else {
			throw new CliException("Unknown diff format: " + mFormat);
		}
	}

	// Turns an operation into the quads the canonical merge compares. With no named graphs the
	// statements are returned as they are; otherwise each statement is repeated once per graph, so
	// 3 statements over 2 graphs give 6 quads.
	private Iterable<Statement> toStatements(UpdateOperation theOp) throws DrasatorException {
		if(theOp.getNamedGraphs().isEmpty()) {
			return theOp.getStatements();
		}

		List<Statement> aResult = Lists.newArrayList();
		for (Statement aStmt : theOp.getStatements()) {
			for (URI aGraph : theOp.getNamedGraphs()) {
				aResult.add(Values.statement(aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject(), aGraph));
			}
		}

		return aResult;
	}

	// Fills mDbName and mVersions through initArgs while mDbName is still null.
	@Override
	protected String connectionString() {
		if (mDbName != null) {
			return mDbName;
		}

		initArgs();
		return mDbName;
	}

	// With no arguments nothing is set, so mDbName and mVersions stay null.
	protected void initArgs() {
		if (mArgs != null && !mArgs.isEmpty()) {
			mDbName = mArgs.get(0);
			if (mArgs.size() > 1) {
				mVersions = mArgs.subList(1, mArgs.size());
			}
			else {
				mVersions = Collections.emptyList();
			}
		}
	}
}
