/*
 * Kills running queries through the admin connection's query manager, using either every query the
 * manager reports (when the all flag is set) or the IDs given as arguments. The all flag takes
 * precedence over explicit IDs. performSecure first builds one ID list and fails with a
 * CliException when that list is null or empty. It then kills the IDs one at a time and prints one
 * line per ID.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.List;

@Command(name = "kill",
	     description = "Kills the execution of the given query.",
	     discussion = "Stops the execution of the query with the given ID. Multiple queries can be killed by providing multiple query IDs. The user should have permission to kill the specified queries. " +
                      "Superusers can kill any query but ordinary users can only kill the queries they are running.")
public final class QueryKill extends SecureDrasatorAdminCommand<Void> {
	@Option(name = {"-a", "--all"}, description = "Kill all queries flag. If this flag is set, all running queries the user has permission to kill will be killed.")
	public boolean mIsAll = false;
	
	@Arguments(title = "queryIDs", description = "List of query IDs to kill.")
	public List<String> mQueryIDs;

	@Inject
	protected QueryKill(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
		// Null means no source supplied IDs. When the all flag is set but the manager reports no
		// queries, the list is empty instead, and the check below treats both cases the same way.
		List<String> aQueryIDs = null;
		final QueryManager aQueryManager = theConn.getQueryManager();
		if (mIsAll) {
			aQueryIDs = Lists.newArrayList();
			for (final QueryInfo aInfo : aQueryManager.getAllQueries()) {
				aQueryIDs.add(aInfo.getID());
			}
		}
		else if (mQueryIDs != null && !mQueryIDs.isEmpty()) {
			aQueryIDs = mQueryIDs;
		}

		if (aQueryIDs == null || aQueryIDs.isEmpty()) {
			throw new CliException(get("query.kill.no.query"));
		}
		// Each ID is killed in its own call with no catch. If killQuery throws for one ID, the
		// queries already killed stay killed and the remaining IDs are not tried.
		for (final String aQueryID : aQueryIDs) {
			// Null, empty and "-1" are skipped with a message instead of being sent to the server;
			// because of the trim, " -1 " is skipped too.
			if (aQueryID == null || aQueryID.isEmpty() || "-1".equalsIgnoreCase(aQueryID.trim())) {
				System.out.println("Invalid query ID, ignoring");
			}
			else {
				aQueryManager.killQuery(aQueryID);
				System.out.println(get("query.kill.success", aQueryID));
			}
		}
	}
}
