/*
 * Implements "doc delete": the first positional argument names the database and the rest name
 * documents to delete, while --all clears the whole store instead. initArgs splits the arguments
 * and runs only inside connectionString, so mDocs is filled only after connectionString has been
 * called, and execute depends on that order.
 */
package com.selrobex.drasator.docs.cli;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.impl.ConnectionCommand;
import com.selrobex.drasator.docs.BitesConnection;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

/**
 * <p>Command to delete documents from a docs database.</p>
 *
 */
@Command(name = "delete",
         description = "Delete documents from the document store.",
         examples = {
                 "* Delete some documents from the document store",
                 "    $ drasator doc delete myDb doc1.pdf doc2.pdf doc3.pdf",
                 "",

                 "* Delete all documents from the document store",
                 "    $ drasator doc delete myDb --all"})
public class DocDelete extends ConnectionCommand<Void> {

	// Database name or connection string taken from the first positional argument; stays null when
	// no arguments were parsed.
	private String mDbName;

	@Arguments(description = "The name of the database or the full connection string of the database to connect to. If " +
			"only the name is provided, the default server URL will be pre-pended to the name of the database in order to construct " +
			"the connection string. Connection parameters such as ';reasoning=true' can be included in the provided database name. " +
			"Connection parameters specified like this can be overridden by specific options on the command. The default server URL will " +
			"be read from the JVM argument 'drasator.default.cli.server'. If the JVM argument is not set, the default value " +
			"'http://localhost:5820' is used. If the server URL has no explicit port value, the default port value '5820' is used. " +
			" To use a secure connection, you should specify the full connection string and postfix 's' to the protocol, e.g. https. " +
			"Subsequent arguments are the list of docs to be deleted from the document store.",
	          required = true,
	          title = {"database name", "docs"})
	private List<String> mArgs;

	// View of mArgs after its first element; null when only the database was named.
	private List<String> mDocs;

	@Option(name = {"-a", "--all"},
	        description = "Delete all documents from the document store.",
	        title = "all")
	private boolean mClear = false;


	@Inject
	public DocDelete(PasswordReader theReader) {
		super(theReader);
	}

	public void execute(final Connection theConn) throws DrasatorException {
		final BitesConnection aConn = theConn.as(BitesConnection.class);

		// With --all any document names given are ignored and the whole store is cleared.
		if (mClear) {
			aConn.clear();
		}
		else {
			// With no names after the database and no --all, this throws NullPointerException
			// carrying the localized message.
			Preconditions.checkNotNull(mDocs, get("doc.delete.nodocs"));
			// Deletes in argument order; if one deletion throws, the names after it are not
			// attempted and the success message is not printed.
			mDocs.forEach(aConn::deleteDocument);
		}

		System.out.println(get("doc.delete.successful"));
	}

	// For example [myDb, a.pdf, b.pdf] gives mDbName "myDb" and mDocs [a.pdf, b.pdf], while [myDb]
	// leaves mDocs null.
	private void initArgs() {
		if (mArgs != null && !mArgs.isEmpty()) {
			mDbName = mArgs.get(0);

			if (mArgs.size() > 1) {
				mDocs = mArgs.subList(1, mArgs.size());
			}
		}
	}

	// Parses the positional arguments as a side effect on every call before returning the database
	// part.
	@Override
	protected String connectionString() {
		initArgs();
		return mDbName;
	}
}
