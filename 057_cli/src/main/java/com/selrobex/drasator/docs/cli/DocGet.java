/*
 * Implements "doc get": downloads the named documents and writes each to a local file, resolved
 * against the working directory, named after the document unless --file renames a single one. As
 * in the other document commands, connectionString runs initArgs, which splits the arguments into
 * database and document names before execute reads mDocs. An existing target file stops the
 * command, and I/O failures are rethrown as CliException.
 */
package com.selrobex.drasator.docs.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.selrobex.drasator.docs.BitesConnection;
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
 *<p>Retrieve documents and save them to a file store.</p>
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

    // Database name or connection string from the first positional argument.
    private String mDbName;

    @Arguments(description = "The name of the database or the full connection string of the database to connect to. If " +
			"only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct " +
			"the connection string. Connection parameters such as ';reasoning=true' can be included in the provided database name. " +
			"Connection parameters specified like this can be overridden by specific options on the command. The default server URL will " +
			"be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value " +
			"'http://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used. " +
			" To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https. " +
			"Subsequent arguments are the list of documents to be retrieved from the document store.",
            required = true,
			title = {"database name", "docs"})
    private List<String> mArgs;

	// Document names after the database argument; null when none were given.
	private List<String> mDocs;

    // Target file name, valid only when exactly one document is requested.
    @Option(name = "--file",
		description = "Override the file name when retrieving a single document.",
		title = "file")
    private String mFileName = null;

    @Inject
    public DocGet(PasswordReader theReader) {
        super(theReader);
    }

    public void execute(final Connection theConn) throws DrasatorException {

		// Throws NullPointerException with the localized message when only the database was named.
		Preconditions.checkNotNull(mDocs, get("doc.get.nodocs"));

        try {
            final BitesConnection aConn = theConn.as(BitesConnection.class);

            // do we need to rename the retrieved document?
            if (mFileName != null) {
                // Renaming several documents to one file name is rejected before anything is
                // downloaded.
                Preconditions.checkArgument(mDocs.size() == 1, get("doc.get.filename.single.doc"));

                retrieveDoc(aConn, mDocs.get(0), mFileName);
            }
            else {
                // Documents are fetched one after another; a failure stops the loop, but files
                // already written stay on disk.
                for (final String aDocName : mDocs) {
                    retrieveDoc(aConn, aDocName, aDocName);
                }
            }
        }
        catch (UncheckedIOException|IOException ex) {
            // Both checked and unchecked I/O failures become CliException;
            // IllegalArgumentException from the precondition checks passes through unwrapped.
            throw new CliException(ex);
        }
    }

    // Streams one document into a new local file and reports success; the connection is shared
    // across calls and not closed here.
    private static void retrieveDoc(final BitesConnection theConn,
                                    final String theDocName,
                                    final String theFileName) throws IOException {

        final Path aFile = Paths.get(theFileName);
        // Refuses to overwrite an existing file, failing with the localized message that names it
        // before the document is requested.
        Preconditions.checkArgument(!Files.exists(aFile), get("doc.get.file.exists", theFileName));

        // try-with-resources closes the document stream even when the copy fails.
        try (final InputStream aContents = theConn.getDocument(theDocName)) {
            // Without copy options Files.copy also refuses an existing target, so a file created
            // between the check and this call makes it throw.
            Files.copy(aContents, aFile);
        }

        System.out.println(get("doc.get.success", theDocName, theFileName));
    }

	// Same split as in the other document commands: first argument is the database, the rest
	// become mDocs as a view of mArgs.
	private void initArgs() {
		if (mArgs != null && !mArgs.isEmpty()) {
			mDbName = mArgs.get(0);

			if (mArgs.size() > 1) {
				mDocs = mArgs.subList(1, mArgs.size());
			}
		}
	}

	// Populates mDocs as a side effect; execute would see null documents if this had not run
	// first.
	@Override
	protected String connectionString() {
		initArgs();
		return mDbName;
	}
}
