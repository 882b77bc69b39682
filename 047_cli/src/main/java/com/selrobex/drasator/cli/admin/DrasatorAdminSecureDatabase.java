/*
 * Gives secure admin commands a required positional database argument, filled in by the airlift
 * command parser, plus a check that the argument holds a usable name.
 */
package com.selrobex.drasator.cli.admin;

import com.selrobex.drasator.cli.PasswordReader;

import io.airlift.command.Arguments;

/**
 * A convenience class for database specific command
 *
 */
public abstract class DrasatorAdminSecureDatabase<T>
                  extends SecureDrasatorAdminCommand<T> {

    @Arguments(description = "The name of the database for the operation",
               required = true,
               title = "database")
    public String mDatabase;

    public DrasatorAdminSecureDatabase(final PasswordReader theReader) {
        super(theReader);
    }

    /**
     * A whitespace-only value such as " " gives false, as does null.
     */
    public final boolean isDatabase() {
        return mDatabase != null && !mDatabase.trim().isEmpty();
    }
}
