/*
 * Renames a database after checking the server's database list: the source name must appear in it
 * and the target name must not. When either check fails, a message is printed and the method
 * returns normally without changing anything. Only after both checks pass are renameDatabase and
 * the success message reached.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Collection;

@Command(name = "rename",
         description = "Rename an existing database.",
         discussion = "Rename an existing database to be identified by a new name." +
                      "The target name must not already exist. The database must be offline before it can be renamed." +
                      "The client has to manually offline and online the database.",
         examples = {"* Rename an existing database to be identified by a new name:",
                     "    $ drasator-admin db offline my-database",
		             "    $ drasator-admin db rename --from my-database --to my-new-database",
                     "    $ drasator-admin db online my-new-database",
		             ""
         })
public final class RenameDatabase extends SecureDrasatorAdminCommand<Void> {

	// Both names are required, so the option parser rejects a call that is missing either one.
	@Option(name = "--from", title = "From database name", description = ".", required = true)
	public String mFromDatabase;

	@Option(name = "--to", title = "To database name", description = ".", required = true)
	public String mToDatabase;

	public @Inject
	RenameDatabase(final PasswordReader theReader) {
        super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
		// A single list fetch serves both checks. contains compares names exactly, so names that
		// differ only in case are treated as different.
		final Collection<String> list = theConn.list();
		if (!list.contains(mFromDatabase)) {
			System.out.println(get("rename.error.from.name.missing", mFromDatabase));
			return;
		}
		if (list.contains(mToDatabase)) {
			System.out.println(get("rename.error.new.name.exists", mToDatabase));
			return;
		}
				
		theConn.renameDatabase(mFromDatabase, mToDatabase);
		System.out.println(get("rename.success", mFromDatabase, mToDatabase));
	}
	
}
