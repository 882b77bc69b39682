/*
 * Prints all roles as a text table sorted by name. With the verbose flag on, a second column lists
 * the users holding each role. Each row is built in turn and, in verbose mode, filled by
 * printAllInfo; the table is written only once all rows have been added.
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

@Command(name = "list",
         description = "Lists all roles."
)
public final class RoleList extends SecureDrasatorAdminCommand<Void> {
	@Inject
	public RoleList(PasswordReader theReader) {
		super(theReader);
	}

	private static final String[] SIMPLE_VIEW_COLS = {"Role"};

	private static final String[] ALL_VIEW_COLS = {"Role", "Users"};

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
		// The column array chosen here also sizes every row, so printAllInfo can write index 1
		// only when the verbose columns were picked.
		String[] aCols = mVerbose ? ALL_VIEW_COLS : SIMPLE_VIEW_COLS;
		TextTabularOutput aOutput = new TextTabularOutput(System.out, aCols);

		// Copied into a mutable list before sorting. The sort uses String natural order, which is
		// case-sensitive, so "Zeta" comes before "alpha".
		List<String> aRoles = Lists.newArrayList(theConn.getRoleManager().getAllRoles());
		Collections.sort(aRoles);
		for (String aRole : aRoles) {
			Object[] aRow = new Object[aCols.length];
			aRow[0] = aRole;
			if (mVerbose) {
				printAllInfo(theConn, aRole, aRow);
			}

			aOutput.addRow(aRow);
		}
		aOutput.output();
	}
	
	/**
	 * Writes the role's users into column 1 joined by commas with no spaces, so users u1 and u2
	 * give "u1,u2". If the lookup throws, the list stays empty and the cell is an empty string.
	 */
	private void printAllInfo(AdminConnection theConn, String theRole, Object[] aRow) {
		Collection<String> aUsers = Collections.emptyList();
		try {
			aUsers = theConn.getRoleManager().getUsersWithRole(theRole);
		} catch (DrasatorException e) {
			// intentional ignore
		}

		int aCurrentCol = 1;
		StringBuffer aUserString = new StringBuffer();
		boolean aFirstUser = true;
		for (String aUser : aUsers) {
			if (!aFirstUser) {
				aUserString.append(",");
			}
			aFirstUser = false;
			aUserString.append(aUser);
		}
		aRow[aCurrentCol++] = aUserString.toString();
	}
}
