/*
 * Prints a text table of every user name, sorted, to standard output. With the verbose flag the
 * table gains superuser, enabled and role columns, and printAllInfo fills them for each user with
 * separate server queries. Each row array is sized from the chosen column set and filled by
 * position, so the column order in ALL_VIEW_COLS must match the order in which printAllInfo
 * writes.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * <p>Command to list all users in the administrative system. </p>
 *
 */

@Command(name = "list",
        description = "Lists all users.")
public final class UserList extends SecureDrasatorAdminCommand<Void> {

    private static final String[] SIMPLE_VIEW_COLS = {
            "Username",
    };

    private static final String[] ALL_VIEW_COLS = {
            "Username",
            "Superuser",
            "Enabled",
            "Roles",
    };

    @Inject
    public UserList(PasswordReader theReader) {
        super(theReader);
    }

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        // Picks the header set; its length also sizes every row below, so index 0 is always the
        // username.
        String[] aCols = mVerbose ? ALL_VIEW_COLS : SIMPLE_VIEW_COLS;

        TextTabularOutput aOutput = new TextTabularOutput(System.out, aCols);

        // Copied into a new ArrayList so it can be sorted in place. The sort uses natural String
        // order, which is case-sensitive, so "Zed" comes before "amy".
        List<String> aUsers = Lists.newArrayList(theConn.getUserManager().getAllUsers());

        // sort all users alphabetically
        Collections.sort(aUsers);

        // populate the table
        for (String aUsername: aUsers) {
            Object[] aRow = new Object[aCols.length];
            aRow[0] = aUsername;
            if (mVerbose) {
                printAllInfo(theConn, aUsername, aRow);
            }
            aOutput.addRow(aRow);
        }
        // Rows are buffered in aOutput and written only here, after every user has been added.
        aOutput.output();
    }

    /**
     * Fills columns 1 to 3 of aRow in the order Superuser, Enabled, Roles. Each lookup is
     * separate: if one throws DrasatorException, its value keeps its default (no roles, false,
     * false) and the other lookups still run.
     */
    private void printAllInfo(AdminConnection theConn, String theUsername, Object[] aRow) {
        Collection<String> aRoles = Collections.emptyList();
        boolean aSuperUser = false;
        boolean aEnabled = false;
        try {
            aRoles = theConn.getUserManager().getUserRoles(theUsername);
        } catch (DrasatorException e) {
        }

        try {
            aSuperUser = theConn.getUserManager().isSuperUser(theUsername);
        } catch (DrasatorException e) {
        }

        try {
            aEnabled = theConn.getUserManager().isUserEnabled(theUsername);
        } catch (DrasatorException e) {
        }

        int aCurrentCol = 1;
        aRow[aCurrentCol++] = aSuperUser;
        aRow[aCurrentCol++] = aEnabled;
        StringBuffer aRoleString = new StringBuffer();
        boolean aFirstRole = true;
        // Joins roles with commas and no spaces, so roles admin and reader become "admin,reader".
        // No roles give an empty string.
        for (String aRole : aRoles) {
            if (!aFirstRole) {
                aRoleString.append(",");
            }
            aFirstRole = false;
            aRoleString.append(aRole);
        }
        aRow[aCurrentCol++] = aRoleString.toString();
    }
}
