/*
 * Implements the "remove" data command: execute begins a transaction unless mTxId names an
 * existing one, chooses one of three removals (all data, one named graph, or the listed files),
 * then hands off to commitAndClose, or rolls back on a DrasatorException. The fields mTxId,
 * mFiles, mNamedGraph, mServerSide and mDbName come from the parent command. connectionString
 * fills mDbName through initArgs when it is not yet set.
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

import java.net.PasswordAuthentication;

/**
 * <p>Remove data from a given database</p>
 *
 */
@Command(name = "remove",
		description = "Removes RDF from a database; prints status on STDOUT.",
		discussion = "Removes data from the database in a single commit. The remove operation is " +
		             "atomic: if multiple files are being removed from the database and there is an error " +
		             "removing one or more of the files, the entire operation will be rolled back.",
		examples = {"* Clear all contents of the database 'myDb':",
		            "    $ drasator data remove --all myDb",
		            "",
		            "* Remove data from the default graph of the database 'myDb':",
		            "    $ drasator data remove myDb file.rdf",
		            "",
		            "* Remove data from a specific named graph of the database 'myDb':",
		            "    $ drasator data --named-graph http://example.org/context remove myDb file.rdf"})
public final class Remove extends ModifyDataWithFiles {

	// Checked first in execute, so with this flag set any files or named graph given on the
	// command line are ignored.
	@Option(type=OptionType.COMMAND,
	        name={"-a", "--all"},
	        description="Remove all flag. If this flag is set, all data in the database will be removed.",
	        arity=0)
	protected boolean mAll = false;

    @Inject
    public Remove(final PasswordReader thePasswordReader) {
        super(thePasswordReader);
    }

    // Supplies the shared ADMIN_CREDS as this command's default credentials.
    @Override
    protected PasswordAuthentication getDefaultCredentials() {
        return ADMIN_CREDS;
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {

        // Captured before the transaction begins and passed to commitAndClose together with the
        // connection.
        final long aStartTime = System.currentTimeMillis();

        // With a caller-supplied transaction id the command joins that transaction: it does not
        // begin one here and passes false as the last argument of commitAndClose.
        final boolean isInTx = mTxId != null;
        if (!isInTx) {
            theConn.begin();
        }
        try {
            final Remover aRemover = theConn.remove();
            boolean aNoFiles = mFiles == null || mFiles.isEmpty();
            // An empty string counts the same as no named graph.
            boolean aIsGraph = mNamedGraph != null && !mNamedGraph.equals("");
            if (mAll) {
                aRemover.all();
            }
            else if (aNoFiles && aIsGraph) {
                aRemover.context(Values.iri(mNamedGraph));
            } else if (aNoFiles) {
                throw new CliException(get("remove.error.nofiles"));
            } else {
                IO aIO = aRemover.io();
                // Reading switches to server side when --server-side is set or when isLocalhost
                // reports a local server.
                if (mServerSide || isLocalhost()) {
                    aIO = aIO.serverSide();
                }

                if (!aNoFiles) {
                    loadFiles(aIO, "remove.msg.info");
                }
            }

            commitAndClose(theConn, aStartTime, !isInTx);
        }
        catch (DrasatorException e) {
            theConn.rollback();
            throw e;
        }
    }

    @Override
    protected String connectionString() {
        // Returns the cached database name, running initArgs to parse the arguments only when
        // mDbName is still null.
        if (mDbName != null) {
            return mDbName;
        }
        initArgs();
        return mDbName;
    }
}
