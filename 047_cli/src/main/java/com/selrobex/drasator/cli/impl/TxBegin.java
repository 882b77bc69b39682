/*
 * Starts a new transaction on the database named on the command line and prints its id, closing
 * the connection through closeWithoutRollback instead of a plain close.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.UUID;

@Command (
		name = "begin",
		description = "Begins a new transaction.",
		examples = {
				"* Begins a new transaction for the database",
				"    $ drasator tx begin myDb",
				""
		}
)
public final class TxBegin extends SimpleQueryCommand<Void> {

	@Inject
	public TxBegin(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void execute(final Connection theConn) throws DrasatorException {
		final UUID aTxId = theConn.begin();
		// Closed before printing, so if closing throws, no id is printed.
		closeWithoutRollback(theConn);
		System.out.println(get("tx.begin.success", aTxId));
	}

	@Override
	protected String connectionString() {
		// The connection string is just the database name.
		return mDbName;
	}
}
