/*
 * Prints, to standard output, the changes between two versions of a database as SPARQL update text
 * or a patch. The positional arguments are split by initArgs into a database name and a version
 * list, which VersioningCLIUtils.getVersionRange turns into a start and end version. execute walks
 * the version chain from start to end, inclusive. It either streams each version's diff to the
 * writer unchanged or, with --canonical, folds every change into net addition and removal sets
 * first. Namespaces of the connection are declared on the writer before any update is written.
 */
package com.selrobex.drasator.versioning.cli;

import com.selrobex.common.base.Pair;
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
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFHandlerException;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;
import io.airlift.command.OptionType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

@Command(
    name = "diff",
    description = "Prints the difference between two versions.",
    examples = {
        "* Prints the differences between the head version and the previous version; i.e. the changes in last commit",
        "    $ drasator vcs diff myDb",
        "",
        "* Prints the differences between the head version and a specific version",
        "    $ drasator vcs diff myDb de44369d-cc7b-4244-a3fb-3f6e271420b0 ",
        "",
        "* Prints the differences between two versions, i.e. all the changes committed after the first version until the second version (inclusive)",
        "    $ drasator vcs diff myDb de44369d-cc7b-4244-a3fb-3f6e271420b0 bd5b2cc8-c625-46ca-a5ce-934327d27e3c",
        "",
        "* Prints the difference between the given version and its previous version, i.e. the changes committed in a specific version",
        "    $ drasator vcs diff --single myDb de44369d-cc7b-4244-a3fb-3f6e271420b0 ",
        "",
        "* Prints the difference between a tagged version and the head version",
        "    $ drasator vcs diff myDb myTag"
    }
)
public final class DiffVersions extends ConnectionCommand<Void> {

    // Set lazily by initArgs from the first positional argument.
    protected String mDbName;

    // Holds the positional arguments after the database name; it is an empty list when only the
    // database is given.
    protected List<String> mVersions;

    // Collects every positional argument; initArgs splits it into the database and the version
    // identifiers.
    @Arguments(
        required = true,
        description = "The name of the database or the full connection string of the database to connect to. If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. " +
            "Connection parameters such as ';reasoning=true' can be included in the provided database name. Connection parameters " +
            "specified like this can be overridden by specific options on the command. The default server URL will be read " +
            "from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'http://localhost:5820' is used. If the server URL has no " +
            "explicit port value, the default port value '5820' is used. " +
            " To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https. " +
            "Subsequent arguments specify the versions to the compute diff. If endVersion is not given the HEAD version will be used. If --single is used " +
            "then startVersion should be omitted and the version right before endVersion will be used. If both versions are omitted then --single is assumed. " +
            "Versions can be identified with their full IRI, local name, or a tag (if one exists).",
        title = {"database", "startVersion", "endVersion"}
    )
    public List<String> mArgs;

    public static final String SUPPORTED_DIFF_FORMATS = "SPARQL, PATCH";

    // When null, createWriter falls back to SPARQL output.
    @Option(
        description = "Result format for diffs [SPARQL, PATCH].",
        name = { "-f", "--format" },
        title = "resultFormat"
    )
    public final String mFormat = null;


    @Option(
        name = "--single",
        type = OptionType.COMMAND,
        description = "Displays the diff for a single commit.",
        arity = 0
    )
    protected boolean mSingle = false;

    // Selects the in-memory path in execute that merges all versions into net sets before writing.
    @Option(
        name = "--canonical",
        type = OptionType.COMMAND,
        description = "Combines all additions and removals such that all redundant updates are filtered. Note " +
            "that, this operaiton requires to store all the changes in memory and might run out of memory if changes are large.",
        arity = 0
    )
    protected boolean mCanonical = false;

    @Inject
    public DiffVersions(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(Connection theConn) throws DrasatorException {
        final VersioningConnection aConn = theConn.as(VersioningConnection.class);

        // The range is resolved from mVersions and the --single flag; mVersions is filled by
        // initArgs, which connectionString triggers.
        final Pair<Version, Version> aVersionRange = VersioningCLIUtils.getVersionRange(aConn, mVersions, mSingle);
        final Version aFromVersion = aVersionRange.first;
        final Version aToVersion = aVersionRange.second;

        try {
            final UpdateHandler aWriter = createWriter();

            // start comes first and the namespace declarations follow, so they appear ahead of
            // every update in the output.
            aWriter.start();

            final Iterable<Namespace> aNamespaces = CliUtil.namespaces(theConn);
            for (Namespace aNamespace : aNamespaces) {
                aWriter.namespace(aNamespace.prefix(), aNamespace.iri());
            }

            // When both ends are the same version, there is nothing to merge, so the direct path
            // is taken even with --canonical.
            if (aFromVersion.equals(aToVersion) || !mCanonical) {
                // Both ends are included. The loop stops after handling aToVersion, or earlier if
                // getNext returns null.
                for (Version aVersion = aFromVersion;
                     aVersion != null;
                     aVersion = aVersion.equals(aToVersion) ? null : aVersion.getNext()) {

                    final UpdateSequence aDiff = aVersion.getDiff();
                    Updates.handle(aDiff, aWriter);
                }
            } else {
                Set<Statement> aAdditions = Sets.newHashSet();
                Set<Statement> aRemovals = Sets.newHashSet();

                for (Version aVersion = aFromVersion;
                     aVersion != null;
                     aVersion = aVersion.equals(aToVersion) ? null : aVersion.getNext()) {

                    final UpdateSequence aDiff = aVersion.getDiff();

                    for (UpdateOperation aOp : aDiff) {
                        // ADD operations put a statement into additions and take it out of
                        // removals; REMOVE operations do the reverse. For example, statement S is
                        // added in one version and removed in a later one: after the first version
                        // additions={S}; after the second removals={S} and additions={}, so only
                        // the removal of S is written.
                        Set<Statement> aAddTarget = aOp.getType() == UpdateOperation.Type.ADD ? aAdditions : aRemovals;
                        Set<Statement> aRemoveTarget = aOp.getType() == UpdateOperation.Type.REMOVE ? aAdditions : aRemovals;

                        for (Statement aStmt : toStatements(aOp)) {
                            aAddTarget.add(aStmt);
                            aRemoveTarget.remove(aStmt);
                        }
                    }
                }

                // The net changes form one sequence, with all additions written before all
                // removals.
                final UpdateSequence aDiff = Updates.newSequence(
                    Updates.add(aAdditions),
                    Updates.remove(aRemovals)
                );

                Updates.handle(aDiff, aWriter);
            }

            aWriter.end();
        }
        catch (RDFHandlerException e) {
            // Writer failures are rethrown as DrasatorException to match execute's declared
            // exception.
            throw new DrasatorException(e);
        }
    }

    private Version prevOrSelf(Version theVersion) throws DrasatorException {
        final Version aPrevious = theVersion.getPrevious();
        if (aPrevious != null) {
            return aPrevious;
        }
        else {
            return theVersion;
        }
    }

    private UpdateHandler createWriter() throws CliException {
        // The format name is matched without regard to case, so "patch" and "PATCH" both select
        // the patch writer.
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

    // Operations that carry named graphs are expanded into one quad per statement and graph. For
    // example, 2 statements and 3 graphs give 6 statements. This keeps the same triple in
    // different graphs distinct in the canonical sets.
    private Iterable<Statement> toStatements(UpdateOperation theOp) throws DrasatorException {
        if (theOp.getNamedGraphs().isEmpty()) {
            return theOp.getStatements();
        }

        final List<Statement> aResult = Lists.newArrayList();
        for (Statement aStmt : theOp.getStatements()) {
            for (IRI aGraph : theOp.getNamedGraphs()) {
                aResult.add(Values.statement(aStmt.subject(), aStmt.predicate(), aStmt.object(), aGraph));
            }
        }

        return aResult;
    }

    @Override
    protected String connectionString() {
        // Parsing happens on first use only; later calls return the cached name.
        if (mDbName != null) {
            return mDbName;
        }

        initArgs();
        return mDbName;
    }

    protected void initArgs() {
        // With no positional arguments, both fields are left unset and connectionString returns
        // null.
        if (mArgs == null || mArgs.isEmpty()) {
            return;
        }

        mDbName = mArgs.get(0);
        if (mArgs.size() > 1) {
            // further arguments are for input versions
            mVersions = mArgs.subList(1, mArgs.size());
        }
        else {
            // no input versions specified
            mVersions = Collections.emptyList();
        }
    }
}
