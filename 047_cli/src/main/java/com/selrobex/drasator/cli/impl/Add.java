/*
 * Implements the data add command. It begins a transaction unless mTxId names one already,
 * optionally clears the database, and loads every listed file through an Adder's IO. Normal
 * completion ends in commitAndClose, while anything thrown rolls the connection back and
 * propagates, so a failure in any file discards all additions together with a preceding
 * remove-all. connectionString supplies the database name that the inherited connection logic
 * uses.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.IO;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;
import io.airlift.command.OptionType;

@Command(
		name = "add",
		description = "Adds RDF data to a database; prints status on STDOUT.",
		discussion = "Adds data to the database in a single commit; the add operation is atomic: if " +
		             "multiple files are being added to the database and there is an error adding one " +
		             "or more of the files, the entire operation will be rolled back.",
	    examples = {"* Add data to the default graph:",
	                "    $ drasator data add myDb file.rdf", "",
	                "* Add data to a specific named graph:",
	                "    $ drasator data add --named-graph http://example.org/context myDb file.rdf", "",
	                "* First clear the database and then add the data:",
	                "    $ drasator data add --remove-all myDb file.rdf", "",
	                "* Add a data file by specifying the format and compression:",
	                "    $ drasator data add -f turtle --compression gzip myDb file.bin", "",
	                "* Add separate files into separate named graphs:",
	                "    $ drasator data add myDb input0.ttl @http://drasator.com/graph/1 input1.ttl input2.ttl @urn:drasator:graph:2 input3.ttl @ input4.ttl", ""}
)
public final class Add extends ModifyDataWithFiles {

	// Off by default. When set, the database is emptied inside the same transaction as the
	// additions, so a later load failure also undoes the removal.
	@Option(type = OptionType.COMMAND,
	        name = {"--remove-all"},
	        description = "Remove all flag. If this flag is set, all data in the database will" +
	                      " be removed before additions.",
	        arity = 0
	        )
	protected boolean mRemoveAll = false;

	@Inject
	public Add(final PasswordReader theReader) {
		super(theReader);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        long aStartTime = System.currentTimeMillis();

        // A supplied transaction id means begin is skipped here, and !isInTx is passed to
        // commitAndClose to mark that case.
        boolean isInTx = mTxId != null;

        if (!isInTx) {
            theConn.begin();
        }

        // Cleared only in the catch block, so the finally block commits on normal exit and rolls
        // back on anything thrown, including the no-files CliException.
        boolean aCommit = true;
        try {
            if (mRemoveAll) {
                theConn.remove().all();
            }

            Adder aAdder = theConn.add();

            IO aIO = aAdder.io();

            // The IO switches to serverSide mode when mServerSide is set or isLocalhost returns
            // true; otherwise the mode returned by io() is kept.
            if (mServerSide || isLocalhost()) {
            	aIO = aIO.serverSide();
            }

            // Checked after the optional remove-all, so an empty file list still takes the
            // rollback path and the removal is never committed.
            if (mFiles == null || mFiles.isEmpty()) {
            	throw new CliException(get("add.error.nofiles"));
            }

            loadFiles(aIO, theConn, "add.msg.tofile");
        }
        catch(Throwable e) {
        	aCommit = false;
        	throw e;
        }
        finally {
        	if (aCommit) {
        		commitAndClose(theConn, aStartTime, !isInTx);
        	}
        	else {
	            theConn.rollback();
        	}
        }
    }

	@Override
	protected String connectionString() {
		// Returns the cached name when present; otherwise initArgs runs first and whatever mDbName
		// holds afterwards is returned.
		if (mDbName != null) {
			return mDbName;
		}

		initArgs();

		return mDbName;
	}
}
