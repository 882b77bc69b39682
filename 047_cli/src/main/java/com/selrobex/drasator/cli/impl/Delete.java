/*
 * Admin command that drops the database named by its single positional argument, using the admin
 * connection passed to performSecure, then prints a message looked up by key.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

/**
 * <p>Command for dropping an existing database.</p>
 */
@Command (name = "drop",
			 description = "Drops an existing database.",
			 discussion = "Deletes an existing database. Once removed, the database will no longer be " +
			             "available to users and all extant data on disk will be removed.",
			 examples = {
              "* Drop the database named 'foo':",
              "    $ drasator-admin db drop foo"
              }
)
public final class Delete extends SecureDrasatorAdminCommand<Void> {

	@Arguments (description = "Database to drop.",
	            required = true,
	            title = "database")
	public String mDbName;

	@Inject
	public Delete(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
		final String aName = mDbName;

		// A name that is blank after trimming, such as "  ", never reaches drop and only prints
		// the no-name error; a non-blank name is passed on untrimmed.
		if (aName != null && !aName.trim().equals("")) {
			theConn.drop(aName);
			// Printed only if drop returns normally; a DrasatorException from drop propagates and
			// skips this message.
			System.out.println(get("delete.msg.success", aName));
		}
		else {
			System.out.println(get("delete.error.noname"));
		}
	}
}
