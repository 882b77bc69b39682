/*
 * Takes the named database offline through the admin connection, passing a grace period read from
 * the --timeout text and converted to milliseconds. performSecure prints an error message instead
 * of calling the server when the name is missing or blank. Otherwise it prints a success message
 * once offline returns.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Durations;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.DrasatorAdminSecureDatabase;
import com.selrobex.drasator.db.DatabaseOptions;
import com.google.inject.Inject;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.concurrent.TimeUnit;

/**
 * <p>The implementation of the {@code drasator-admin db offline} command.</p>
 *
 */
@Command (name = "offline",
          description = "Takes a database offline.",
          discussion = "Initiates the offlining of a database. The offline operation optionally takes a timeout which, " +
                       "when specified, provides a window where the database is not yet offline. While in this window, " +
                       "no new connections will be accepted but all open connections will be allowed to complete their " +
                       "actions. Once the timeout has been reached, any remaining connections are closed, open transactions " +
                       "are rolled back, and the database is put offline.",
          examples = {"* Take a database 'foo' offline:",
                      "    $ drasator-admin db offline foo",
                      "",
                      "* Take the database 'foo' offline, but wait 15 minutes for open connections to complete their actions:",
                      "    $ drasator-admin db offline --timeout 15m foo ",
                      "",
                      "* Take the database 'foo' offline immediately:",
                      "    $ drasator-admin db offline --timeout 0 foo "})
public final class Offline extends DrasatorAdminSecureDatabase<Void> {
    
    // Kept as text, with the default being DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT rendered by
    // Durations.readable. The default and user input therefore both go through Durations.parse in
    // performSecure.
    @Option(name = "--timeout", description = "Timeout in ms to wait before database is put offline. "
    		+ "An optional time unit can be specified by the suffix 'h' (for hours), "
    		+ "'m' (for minutes), or 's' (for seconds). If no timeout is specified, the "
    		+ " default timeout of 5 seconds is used.",
    		title = "timeout")
    public String mTimeout = Durations.readable(DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT);

    @Inject
    public Offline(final PasswordReader theReader) {
        super(theReader);
    }

    @Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
        String aName = mDatabase;
        // A name made only of spaces is rejected like null. The message is printed rather than
        // thrown, so the command ends without an exception.
        if (aName == null || aName.trim().equals("")) {
            System.out.println(get("offline.error.noname"));
        }
        else {
        	// By the option's description, "15m" means 15 minutes, which is 900000 ms. Converting
        	// to milliseconds here lets the call use a single fixed TimeUnit.
        	long aTimeOutInMs = Durations.parse(mTimeout);
            theConn.offline(aName, aTimeOutInMs, TimeUnit.MILLISECONDS);
            // Reached only if offline returns normally; a DrasatorException from it propagates and
            // skips this message.
            System.out.println(get("offline.success", aName));
        }
    }
}
