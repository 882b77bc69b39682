/*
 * Implements "doc put": uploads local files as documents. With --name exactly one file is uploaded
 * under that name; otherwise each path argument is walked recursively and every non-directory file
 * found is uploaded under its bare file name. Both paths pass the comma-separated extractor
 * options, split by parseExtractorNames, and the keep-assertions flag to putDocument, and print
 * the IRI each upload returns. connectionString runs initArgs, which fills mFiles before execute
 * reads it.
 */
package com.selrobex.drasator.docs.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.selrobex.drasator.docs.BitesConnection;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.drasator.stark.IRI;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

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

    // Database name or connection string from the first positional argument.
    private String mDbName;

    @Arguments(description = "The name of the database or the full connection string of the database to connect to. If " +
                             "only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct " +
                             "the connection string. Connection parameters such as ';reasoning=true' can be included in the provided database name. " +
                             "Connection parameters specified like this can be overridden by specific options on the command. The default server URL will " +
                             "be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value " +
                             "'http://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used. " +
                             " To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https. " +
                             "Subsequent arguments are the list of files to be updated in the document store.",
               required = true,
               title = {"database name", "files"})
    private List<String> mArgs;

    // File or directory paths after the database argument; null when none were given.
    private List<String> mFiles;

    // Document name override, accepted only together with a single file argument.
    @Option(name = "--name",
            description = "Override the document name when adding a single document.",
            title = "name")
    private String mDocName = null;

    // Raw comma-separated list, split only when passed to putDocument; null when the option is
    // absent.
    @Option(name = {"-r", "--rdf-extractors"},
            description = "Choose the RDF extractors to be used for this `put' request.",
            title = "RDF extractors")
    private String mRDFExtractorNames = null;

    @Option(name = {"-t", "--text-extractors"},
            description = "Choose the text extractors to be used for this `put' request.",
            title = "text extractors")
    private String mTextExtractorNames = null;

    // Passed unchanged to putDocument for every uploaded file.
    @Option(name = {"-k", "--keep-assertions"},
            description = "Keep existent assertions about document.",
            title = "keep assertions")
    private boolean mKeepAssertions = false;

    @Inject
    public DocPut(PasswordReader theReader) {
        super(theReader);
    }

    // Splits on commas without trimming and keeps null as null, so an absent option stays
    // distinguishable from a list; "tika,entities" gives [tika, entities], "a, b" gives [a, " b"],
    // trailing empties are dropped so "a,," gives [a], and "" gives [""]; DocReindex reuses this.
    public static List<String> parseExtractorNames(final String aExtractorNamesCsv) {
        return (null == aExtractorNamesCsv) ? null : Lists.newArrayList(aExtractorNamesCsv.split(","));
    }

    public void execute(final Connection theConn) throws DrasatorException {

        // Throws NullPointerException with the localized message when no files follow the database
        // name.
        Preconditions.checkNotNull(mFiles, get("doc.put.nofiles"));

        try {
            final BitesConnection aConn = theConn.as(BitesConnection.class);

            // do we need to rename the new document?
            if (mDocName != null) {
                // One explicit name cannot apply to several files, so more than one file is
                // rejected.
                Preconditions.checkArgument(mFiles.size() == 1, get("doc.put.docname.single.doc"));

                // TODO filter directories?
                final Path aPath = new File(mFiles.get(0)).toPath();

                // A missing file here fails the command, unlike the multi-file branch, which only
                // reports and skips it.
                Preconditions.checkArgument(Files.exists(aPath),
                                       get("doc.put.notfound", aPath));

                // The file stream stays open only for the putDocument call and is closed
                // afterwards.
                try (final InputStream aDocStream = Files.newInputStream(aPath)) {
                    final IRI aDocIri = aConn.putDocument(mDocName,
                                                          aDocStream,
                                                          parseExtractorNames(mRDFExtractorNames),
                                                          parseExtractorNames(mTextExtractorNames),
                                                          mKeepAssertions);

                    System.out.println(get("doc.put.added", aDocIri.toString()));
                }
            }
            else {
                // All paths are walked before any upload starts, so a walk failure aborts the
                // command before anything is uploaded.
                final List<Path> docFiles = new ArrayList<>();

                for (final String aFile : mFiles) {
                    final Path aPath = new File(aFile).toPath();

                    // Missing paths are reported and skipped instead of failing the whole command.
                    if (!Files.exists(aPath)) {
                        System.out.println(get("doc.put.notfound", aPath));
                        continue;
                    }

                    // Files.walk yields the start path itself, so a plain file contributes just
                    // itself and a directory contributes files at every depth; closing the stream
                    // releases the directory handles.
                    try (final Stream<Path> files = Files.walk(aPath)) {
                        files.filter(f -> !Files.isDirectory(f)).forEach(docFiles::add);
                    }
                }

                for (final Path aDocFile : docFiles) {
                    try (final InputStream aDocContents = Files.newInputStream(aDocFile)) {
                        // Only the final name component is used, so dir1/x.pdf and dir2/x.pdf are
                        // both put under "x.pdf", the later one last.
                        final IRI aIri = aConn.putDocument(aDocFile.getFileName().toString(),
                                                           aDocContents,
                                                           parseExtractorNames(mRDFExtractorNames),
                                                           parseExtractorNames(mTextExtractorNames),
                                                           mKeepAssertions);

                        System.out.println(get("doc.put.added", aIri));
                    }
                }
            }
        }
        catch (UncheckedIOException|IOException ex) {
            // Checked and unchecked I/O failures are rethrown as CliException; uploads done before
            // the failure remain in the store.
            throw new CliException(ex);
        }
    }

    // For example [myDb, a.pdf, docs/] gives mDbName "myDb" and mFiles [a.pdf, docs/], a view of
    // mArgs.
    private void initArgs() {
        if (mArgs != null && !mArgs.isEmpty()) {
            mDbName = mArgs.get(0);

            if (mArgs.size() > 1) {
                mFiles = mArgs.subList(1, mArgs.size());
            }
        }
    }

    // Populates mFiles as a side effect before returning the database part.
    @Override
    protected String connectionString() {
        initArgs();
        return mDbName;
    }
}
