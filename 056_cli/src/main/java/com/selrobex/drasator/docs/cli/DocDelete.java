/*
 * Deletes named documents from a document store, or every document when --all is set.
 * connectionString splits the positional arguments into the database name and the list of
 * documents. It must therefore run before execute, which reads that list. execute views the
 * connection as a StardocsConnection, then either clears the store or deletes each listed name in
 * order, and prints a success message.
 */
package com.selrobex.drasator.docs.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.selrobex.drasator.docs.StardocsConnection;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

/**
 * CLI command used to delete documents from the document store.
 */
@Command(name = "delete",
        description = "Delete documents from the document store.",
        examples = {
                "* Delete some documents from the document store",
                "    $ drasator doc delete myDb doc1.pdf doc2.pdf doc3.pdf",
                "",
                "* Delete all documents from the document store",
                "    $ drasator doc delete myDb --all"
        })
public class DocDelete extends ConnectionCommand<Void> {

    private String mDbName;

    @Arguments(title = { "database name", "docs"}, description = "The name of the database or the full connection string of the database to connect to. If only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct the connection string. Connection parameters such as ';reasoning=true' can be included in the provided database name. Connection parameters specified like this can be overridden by specific options on the command. The default server URL will be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value 'http://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used.  To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https. Subsequent arguments are the list of docs to be deleted from the document store.", required=true)
    private List<String> mArgs;

    // Stays null when only the database name is given; otherwise initArgs sets it to a view of
    // mArgs starting at index 1.
    private List<String> mDocs;

    @Option(name = { "-a", "--all"}, title = "all",
            description="Delete all documents from the document store.")
    private boolean mClear = false;

    @Inject
    public DocDelete(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {

        final StardocsConnection aConn = theConn.as(StardocsConnection.class);
        // With --all any listed documents are ignored, so "myDb doc1.pdf --all" clears the whole
        // store.
        if (mClear) {
            aConn.clear();
        } else {
            // Fails with a NullPointerException carrying the doc.delete.nodocs message when
            // neither document names nor --all were given.
            Preconditions.checkNotNull(mDocs, get("doc.delete.nodocs"));
            // Deletes run one at a time in argument order; if one throws, the later names are not
            // attempted.
            mDocs.forEach(aConn::deleteDocument);
        }

        System.out.println(get("doc.delete.successful"));
    }

    // For arguments [myDb, a.pdf, b.pdf] this sets mDbName to myDb and mDocs to [a.pdf, b.pdf];
    // with [myDb] alone, mDocs keeps its previous value, null on a fresh command.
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
        // The split happens only here, so mDocs is filled only once connectionString has been
        // called.
        initArgs();
        return mDbName;
    }
}
