/*
 * Creates one new version from command-line input by running removals, then additions, then SPARQL
 * update files inside a single transaction on a versioning view of the connection. execute opens
 * the transaction and calls performRemoves, performAdds and performQueries in that order. Each
 * helper queues its work on the same connection and reports whether it had anything to do. If none
 * of them did, the command fails; otherwise the version is committed with the required message.
 * Format, compression, server-side and named-graph settings come from the ModifyData superclass
 * and apply to every file.
 */
package com.selrobex.drasator.versioning.cli;

import com.selrobex.common.io.Files2;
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
import com.google.common.base.Charsets;
import com.google.inject.Inject;
import com.drasator.stark.Values;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;
import io.airlift.command.OptionType;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

@Command(
        name = "commit",
        description =
                "Commits a new version by adding and removing triples specified in files. " +
                "Different from the \'data add/remove\' commands, this command allows one to add " +
                "and remove triples in one commit and associate a commit message. Update queries can be executed as part " +
                "of this transaction as well. Removals are performed before additions and " +
                "queries are executed last."
        ,
        examples = {
                "* Commits a new version by adding and removing some triples and specifying a commit message",
                "    $ drasator vcs commit --add add_file1.ttl add_file2.ttl --remove remove_file.ttl -m \"This is an example commit\" myDb"
        }
)
public final class CommitVersion extends ModifyData {

    // Required, so the parser rejects a call without -m; the text is handed unchanged to commit as
    // the version's message.
    @Option(name = {"-m", "--message"},
            required = true,
            description = "The commit message that will be associated with the version.",
            title = "message")
    public String mMessage = null;

    // An arity of Integer.MAX_VALUE lets one --add take several file names, as in the example; the
    // list stays null when the flag is absent.
    @Option(name = "--add",
            arity = Integer.MAX_VALUE,
            description = "Files whose contents will be added to the database.",
            title = "add")
    public List<String> mAdds = null;

    @Option(name = "--remove",
            arity = Integer.MAX_VALUE,
            description = "Files whose contents will be removed from the database.",
            title = "remove")
    public List<String> mRemoves = null;

    // When set, this takes precedence over every other removal setting, so --remove files and a
    // named graph are ignored for the removal step.
    @Option (name = "--remove-all",
             type = OptionType.COMMAND,
             description = "Remove all flag. If this flag is set, all data in the database will be removed.",
             arity = 0)
    protected boolean mRemoveAll = false;

    @Option(name = "--query",
            arity = Integer.MAX_VALUE,
            description = "Update queries that will be executed.",
            title = "query")
    public List<String> mQueries = null;

    // Returned by connectionString to build the connection this command runs against.
    @Arguments(title = "database",
            required = true,
            description = "The name of the database or the full connection string of the database to connect to. If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. " +
                    "Connection parameters such as ';reasoning=true' can be included in the provided database name. Connection parameters " +
                    "specified like this can be overridden by specific options on the command. The default server URL will be read " +
                    "from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'http://localhost:5820' is used. If the server URL has no " +
                    "explicit port value, the default port value '5820' is used. " +
                    " To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https.")
    public String mDbName;

    @Inject
    public CommitVersion(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(Connection theConn) throws DrasatorException {
        // Viewing the connection as a VersioningConnection gives the begin/commit pair that
        // records a version with a message.
        final VersioningConnection aVersioningConn = theConn.as(VersioningConnection.class);
        // The transaction opens before the try, so any DrasatorException raised below rolls back
        // everything queued so far and no partial version is committed.
        aVersioningConn.begin();

        try {
            // The call order fixes the documented sequence: removals before additions, with update
            // queries last. Each helper returns false only when it queued nothing.
            final boolean removed  = performRemoves(aVersioningConn, mRemoves);
            final boolean added = performAdds(aVersioningConn, mAdds);
            final boolean queried = performQueries(aVersioningConn, mQueries);

            // This check runs before commit, so this command never commits a version that has no
            // removals, additions or queries.
            if (!removed && !added && !queried) {
                throw new CliException(get("add.error.nofiles"));
            }

            // commit may return null; in that case nothing is printed, and otherwise the new
            // version's id is printed.
            Optional.ofNullable(aVersioningConn.commit(mMessage))
                    .ifPresent(id -> System.out.format("Version committed: %s%n", id.toString()));
        } catch (DrasatorException e) {
            theConn.rollback();
            throw e;
        }
    }

    /*
     * Performs remove operations for each option. The operation types are determined by the
     * arguments specified.
     */
    private boolean performRemoves(final Connection theConn, final List<String> mFiles) throws DrasatorException {
        Remover aRemover = theConn.remove();
        final boolean aNoFiles = mFiles == null || mFiles.isEmpty();
        final boolean aIsGraph = mNamedGraph != null && !mNamedGraph.equals("");

        // The three branches are chosen as follows: remove-all clears everything; no files but a
        // named graph clears only that graph; no files and no graph means there is nothing to
        // remove.
        if (mRemoveAll) {
            aRemover.all();
        } else if (aNoFiles && aIsGraph) {
            aRemover.context(Values.iri(mNamedGraph));
        } else {
            if (aNoFiles && !aIsGraph) {
                // Returning false lets execute tell an empty commit apart from one that only
                // removes.
                return false;
            }
            else {
                IO aIO = aRemover.io();

                if (mServerSide) {
                    aIO = aIO.serverSide();
                }

                // An explicit format is applied to every listed file. An empty string counts as no
                // format, which turns on per-file detection below.
                final boolean aIsRDF = mFormat != null && !mFormat.equals("");

                if (aIsRDF) {
                    RDFFormat aFormat = CliUtil.getFormat(mFormat);

                    if (aFormat == null) {
                        throw new CliException(get("query.error.noformat", mFormat, "NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, TRIX, N3, NQUADS"));
                    }

                    // Compression only wraps an explicit base format, such as compressed Turtle.
                    if (mCompression != null) {
                        final FileFormat.Compression aCompression = FileFormat.Compression.of(mCompression);
                        aFormat = RDFFormats.compressedFormat(aFormat, aCompression);
                    }

                    aIO.format(aFormat);
                } else if (mCompression != null) {
                    throw new CliException(get("cmd.error.unexpected.compression"));
                }

                // The graph context is set once on the shared IO, so it applies to every file
                // queued after it.
                if (aIsGraph) {
                    aIO.context(Values.iri(mNamedGraph));
                }

                if (!aNoFiles) {
                    for (String aFilename : mFiles) {
                        final Path aFile = Paths.get(aFilename);

                        if (!aIsRDF) {
                            // Without an explicit format, each file's format is taken from its
                            // name; a name RDFFormats cannot match is read as RDF/XML.
                            aIO.format(RDFFormats.forFile(aFile).orElse(RDFFormats.RDFXML));
                        }

                        System.out.println(get("vcs.commit.file.remove", aFile));
                        aIO.file(aFile);
                    }
                }
            }
        }

        return true;
    }

    /*
     * Performs add operations for each option. The operation types are determined by the
     * arguments specified.
     */
    private boolean performAdds(final Connection theConn, final List<String> mFiles) throws DrasatorException {
        // A named graph alone does not trigger an add; with no --add files this step reports that
        // it did nothing.
        if (mFiles == null || mFiles.isEmpty()) {
            return false;
        } else {
            final Adder aAdder = theConn.add();
            IO aIO = aAdder.io();
            if (mServerSide) {
                aIO = aIO.serverSide();
            }

            // Any non-null format is resolved once here and then used for every added file.
            final boolean aIsRDF = mFormat != null;

            if (aIsRDF) {
                RDFFormat aFormat = CliUtil.getFormat(mFormat);
                if (aFormat == null) {
                    throw new CliException(get("query.error.noformat", mFormat, "NTRIPLES, RDF/XML, TURTLE, PRETTY_TURTLE, TRIG, TRIX, N3, NQUADS"));
                }

                if (mCompression != null) {
                    aFormat = RDFFormats.compressedFormat(aFormat, FileFormat.Compression.of(mCompression));
                }

                aIO.format(aFormat);
            }

            if (mNamedGraph != null && !mNamedGraph.equals("")) {
                aIO.context(Values.iri(mNamedGraph));
            }

            // Files are queued in the order they were given, and each is announced before it is
            // handed to the IO.
            for (String aFilename : mFiles) {
                final Path aFile = Paths.get(aFilename);

                if (!aIsRDF) {
                    final RDFFormat aFormatForFile = RDFFormats.forFile(aFile).orElse(RDFFormats.RDFXML);
                    aIO.format(aFormatForFile);
                }

                System.out.println(get("vcs.commit.file.add", aFile));
                aIO.file(aFile);
            }

            return true;
        }
    }

    /*
     * Read query strings from files in the list and execute them with
     * update().
     */
    private boolean performQueries(final Connection theConn, final List<String> mFiles) throws DrasatorException {
        // Each file holds one update request. It is read whole as UTF-8 and executed at once on
        // the connection inside the open transaction, in list order; the success line is printed
        // only after execute returns.
        if (mFiles == null || mFiles.isEmpty()) {
            return false;
        } else {
            try {
                for (String aFilename : mFiles) {
                    final Path aFile = Paths.get(aFilename);
                    final String aQuery = Files2.toString(aFile, Charsets.UTF_8);

                    theConn.update(aQuery).execute();

                    System.out.println(get("vcs.commit.file.query", aFile));
                }

                return true;
            } catch (final IOException e) {
                // The read failure is wrapped as a DrasatorException so that execute rolls back the
                // transaction.
                throw new DrasatorException(e);
            }
        }
    }

    // Supplies the positional database argument as the connection string.
    @Override
    protected String connectionString() {
        return mDbName;
    }
}
