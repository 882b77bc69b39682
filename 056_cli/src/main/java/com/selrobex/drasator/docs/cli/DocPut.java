/*
 * Uploads local files into a document store, optionally under an explicit document name and with
 * chosen RDF and text extractors given as comma-separated lists. connectionString splits the
 * positional arguments into the database name and file paths, and this must happen before execute
 * reads mFiles. execute either uploads one file under the --name value or walks all files, naming
 * each document after the file's last path component. It prints the IRI returned for every stored
 * document, and I/O failures become CliException.
 */
package com.selrobex.drasator.docs.cli;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.selrobex.drasator.docs.StardocsConnection;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.openrdf.model.IRI;

/**
 * CLI command to add/modify documents in the document store.
 */
@Command(name = "put",
        description = "Add/modify a document in the document store.",
        examples = {
                "* Add a document to the store with the name given by the filename",
                "    $ drasator doc put myDb aDocument.pdf",
                "",
                "* Add a document to the store with the name provided explicitly",
                "    $ drasator doc put myDb --name aSpecificDocument.pdf aDocument.pdf",
                "",
                "* Add a sequence of documents to the store with names given by respective filenames",
                "    $ drasator doc put myDb doc*.pdf"
        })
public class DocPut extends ConnectionCommand<Void> {

    private String mDbName;

    @Arguments(title = { "database name", "files"}, description = "The name of the database or the full connection string of the database to connect to. If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. Connection parameters such as ';reasoning=true' can be included in the provided database name. Connection parameters specified like this can be overridden by specific options on the command. The default server URL will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'http://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used.  To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https. Subsequent arguments are the list of files to be updated in the document store.", required = true)
    private List<String> mArgs;

    // Null when only the database name was given, or before connectionString has run.
    private List<String> mFiles;

    // Accepted only when exactly one file is given.
    @Option(name = "--name", title = "name", description = "Override the document name when adding a single document.")
    private String mDocName = null;

    @Option(name = { "-r", "--rdf-extractors" }, title = "RDF extractors",
            description = "Choose the RDF extractors to be used for this `put' request.")
    private String mRDFExtractorNames = null;

    @Option(name = { "-t", "--text-extractors" }, title = "text extractors",
            description = "Choose the text extractors to be used for this `put' request.")
    private String mTextExtractorNames = null;

    @Inject
    public DocPut(final PasswordReader theReader) {
        super(theReader);
    }

    // Null maps to null, which is passed to putDocument unchanged. Names are not trimmed, and
    // String.split drops trailing empty entries, so "a, b," yields ["a", " b"].
    private static List<String> parseExtractorNames(final String aExtractorNamesCsv) {
        if (aExtractorNamesCsv == null) {
            return null;
        }
        return Lists.newArrayList(aExtractorNamesCsv.split(","));
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        // Throws a NullPointerException with the doc.put.nofiles message when no files follow the
        // database name.
        Preconditions.checkNotNull(mFiles, get("doc.put.nofiles"));

        try {
            final StardocsConnection aConn = theConn.as(StardocsConnection.class);
            if (mDocName != null) {
                // For example, "--name x.pdf a.pdf b.pdf" fails here with an
                // IllegalArgumentException, which the catch below does not convert.
                Preconditions.checkArgument(mFiles.size() == 1, get("doc.put.docname.single.doc"));
                // The file is opened here; a missing path throws an IOException that the catch
                // below turns into a CliException.
                final IRI aDocIri = aConn.putDocument(mDocName,
                        Files.newInputStream(new File(mFiles.get(0)).toPath()),
                        parseExtractorNames(mRDFExtractorNames), parseExtractorNames(mTextExtractorNames));
                System.out.println(get("doc.put.added", aDocIri.stringValue()));
            } else {
                // The stream is sequential and lazy, so each file is opened, uploaded and reported
                // before the next one is touched; a failure stops the remaining files. The
                // extractor lists are parsed afresh for every document.
                mFiles.stream()
                        .map(File::new)
                        .map(File::toPath)
                        .map(aPath -> {
                            try {
                                // Only the last path component names the document: "docs/doc1.pdf"
                                // becomes "doc1.pdf", so same-named files from different
                                // directories map to the same document name.
                                return Pair.create(aPath.getFileName().toString(),
                                        Files.newInputStream(aPath));
                            } catch (IOException e) {
                                // A lambda passed to map cannot throw a checked exception, so the
                                // IOException is wrapped here and becomes a CliException through
                                // the catch below.
                                throw new UncheckedIOException(e);
                            }
                        })
                        .map((aPair) -> aConn.putDocument(aPair.first, aPair.second,
                                parseExtractorNames(mRDFExtractorNames),
                                parseExtractorNames(mTextExtractorNames)))
                        .forEach((theIri) -> System.out.println(get("doc.put.added", theIri)));
            }
        } catch (UncheckedIOException | IOException ex) {
            throw new CliException(ex);
        }
    }

    private void initArgs() {
        if (mArgs != null && !mArgs.isEmpty()) {
            mDbName = mArgs.get(0);

            if (mArgs.size() > 1) {
                mFiles = mArgs.subList(1, mArgs.size());
            }
        }
    }

    @Override
    protected String connectionString() {
        initArgs();
        return mDbName;
    }
}
