/*
 * Downloads documents from a document store and writes each one to a local file. connectionString
 * splits the positional arguments into the database name and the document names, filling mDocs
 * before execute reads it. execute either writes a single document to the --file path or writes
 * each document to a file with the same name as the document. Both paths go through retrieveDoc,
 * which refuses to overwrite an existing file and streams the content to disk. I/O failures from
 * either path are rethrown as CliException.
 */
package com.selrobex.drasator.docs.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.selrobex.drasator.docs.StardocsConnection;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * CLI command for retrieving the contents of a document from the document store.
 */
@Command(name = "get",
        description = "Retrieve a document from the document store.",
        examples = {
                "* Retrieve a document from the document store and write the contents to the file named the same as the document",
                "    $ drasator doc get myDb aDocument.pdf",
                "",
                "* Retrieve a document from the document store and write the contents to a file named separately",
                "    $ drasator doc get myDb --file aRetrievedDocument.pdf aDocument.pdf",
                "",
                "* Retrieve multiple documents from the document store",
                "    $ drasator doc get myDb docA.pdf docB.pdf docC.pdf"
        })
public class DocGet extends ConnectionCommand<Void> {

    private String mDbName;

    @Arguments(title = { "database name", "docs"}, description = "The name of the database or the full connection string of the database to connect to. If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. Connection parameters such as ';reasoning=true' can be included in the provided database name. Connection parameters specified like this can be overridden by specific options on the command. The default server URL will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'http://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used.  To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https. Subsequent arguments are the list of documents to be retrieved from the document store.", required=true)
    private List<String> mArgs;

    // Null until connectionString runs, and still null when no document names follow the database
    // name.
    private List<String> mDocs;

    // Accepted only together with exactly one document name.
    @Option(name = "--file", title = "file", description = "Override the file name when retrieving a single document.")
    private String mFileName = null;

    @Inject
    public DocGet(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {

        // Throws a NullPointerException with the doc.get.nodocs message when only a database name
        // was given.
        Preconditions.checkNotNull(mDocs, get("doc.get.nodocs"));

        try {
            final StardocsConnection aConn = theConn.as(StardocsConnection.class);

            if (mFileName != null) {
                // For example, "--file out.pdf a.pdf b.pdf" fails here with an
                // IllegalArgumentException, which the catch below does not convert.
                Preconditions.checkArgument(mDocs.size() == 1, get("doc.get.filename.single.doc"));
                retrieveDoc(aConn, mDocs.get(0), mFileName);
            } else {
                // Documents are fetched in order; a failure stops the loop and leaves the files
                // already written in place.
                for (final String aDocName : mDocs) {
                    retrieveDoc(aConn, aDocName, aDocName);
                }
            }
        } catch (UncheckedIOException | IOException ex) {
            // Catching both kinds means either form of I/O failure reaches the caller as a
            // CliException.
            throw new CliException(ex);
        }
    }

    private static void retrieveDoc(final StardocsConnection theConn,
                                    final String theDocName,
                                    final String theFileName) throws IOException {
        // The name is resolved against the working directory, so a document named "reports/a.pdf"
        // is written under a reports subdirectory, which must already exist because Files.copy
        // does not create parents.
        final Path aFile = Paths.get(theFileName);
        // Checked before the document is requested, so an existing target fails fast with an
        // IllegalArgumentException; Files.copy without copy options would otherwise throw
        // FileAlreadyExistsException.
        Preconditions.checkArgument(!Files.exists(aFile), get("doc.get.file.exists", theFileName));
        // try-with-resources closes the document stream even when the copy fails partway.
        try (final InputStream aContents = theConn.getDocument(theDocName)) {
            Files.copy(aContents, aFile);
        }
        System.out.println(get("doc.get.success", theDocName, theFileName));

    }

    private void initArgs() {
        if (mArgs != null && !mArgs.isEmpty()) {
            mDbName = mArgs.get(0);

            if (mArgs.size() > 1) {
                mDocs = mArgs.subList(1, mArgs.size());
            }
        }
    }

    @Override
    protected String connectionString() {
        initArgs();
        return mDbName;
    }
}
