/*
 * Removes data from a database within one transaction. Exactly one action runs per call: --all
 * clears everything, a named graph with no files clears that graph, and files are otherwise
 * removed through loadFiles. A transaction is begun here only when no transaction ID was supplied.
 * A DrasatorException from any step rolls back and is rethrown.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.IO;
import com.selrobex.drasator.api.Remover;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;
import com.drasator.stark.Values;

import io.airlift.command.Command;
import io.airlift.command.Option;
import io.airlift.command.OptionType;

@Command(name = "remove",
         description = "Removes RDF from a database; prints status on STDOUT.",
         discussion = "Removes data from the database in a single commit. The remove operation is atomic: if multiple files are being removed " +
                 "from the database and there is an error removing one or more of the files, the entire operation will be rolled back.",
         examples ={"* Clear all contents of the database 'myDb':",
                    "    $ drasator data remove --all myDb",
		            "",
		            "* Remove data from the default graph of the database 'myDb':",
		            "    $ drasator data remove myDb file.rdf",
                    "",
		            "* Remove all data from a specific named graph of the database 'myDb':",
		            "    $ drasator data remove --named-graph http://example.org/context myDb",
                    "",
		            "* Remove data from files from a specific named graph of the database 'myDb':",
		            "    $ drasator data remove --named-graph http://example.org/context myDb file1.rdf file2.rdf"
         })
public final class Remove extends ModifyDataWithFiles {

	// A flag that takes no value (arity 0); its presence alone sets it.
	@Option(name = {"-a", "--all"}, type = OptionType.COMMAND, arity = 0,
		    description = "Remove all flag. If this flag is set, all data in the database will be removed.")
	protected boolean mAll = false;

    @Inject
    public Remove(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
	public void execute(final Connection theConn) throws DrasatorException {
		final long aStartTime = System.currentTimeMillis();
        // A non-null mTxId means the work joins an existing transaction, so begin is skipped and
        // commitAndClose receives false.
        final boolean isInTx = mTxId != null;
        if (!isInTx) {
            theConn.begin();
        }
        try {
            final Remover aRemover = theConn.remove();

            final boolean aNoFiles = mFiles == null || mFiles.isEmpty();
            final boolean aIsGraph = mNamedGraph != null && !mNamedGraph.equals("");

            // Precedence is fixed: --all ignores files and graph; a graph with no files clears
            // that context; no files and no graph is an error; only then are the files read.
            if (mAll) {
                aRemover.all();
            }
            else if (aNoFiles && aIsGraph) {
                aRemover.context(Values.iri(mNamedGraph));
            }
            else if (aNoFiles) {
                throw new CliException(get("remove.error.nofiles"));
            }
            else {
                IO aIO = aRemover.io();

                // Files are read on the server side when that is requested or when the connection
                // targets localhost.
                if (mServerSide || isLocalhost()) {
                    aIO = aIO.serverSide();
                }

                if (!aNoFiles) {
                    loadFiles(aIO, theConn, "remove.msg.info");
                }
            }
            commitAndClose(theConn, aStartTime, !isInTx);
        } catch (DrasatorException e) {
            theConn.rollback();
            throw e;
        }
    }

    // Returns mDbName. When it is still null, initArgs runs first, and whatever mDbName holds
    // afterwards is returned.
    @Override
    protected String connectionString() {
        if (mDbName != null) {
            return mDbName;
        } else {
            initArgs();
            return mDbName;
        }
    }
}
