/*
 * Prints a labelled report for one running query, fetched by its ID from the admin connection's
 * query manager. The report covers user, database, start and elapsed time, timeout, reasoning, a
 * termination note and the query text.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Arguments;
import io.airlift.command.Command;

/**
 * Prints details about a running query
 *
 */
@Command (name = "status",
		description = "Displays information about a running query.")
public final class QueryStatus extends SecureDrasatorAdminCommand<Void> {
	/**
	 * Query ID
	 */
	@Arguments (title = "queryID",
                description = "Query ID.",
                required = true)
	public String mQueryID;

	@Inject
	protected QueryStatus(final PasswordReader theReader) {
		super(theReader);
	}

	/**
	 * Prints information about a query represented by the given query ID.
	 *
	 * @param theConn connection to the admin service
	 * @throws DrasatorException
	 */
	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
		String aQueryID = mQueryID;

		QueryInfo aInfo = theConn.getQueryManager().getQuery(aQueryID);
		System.out.append("Username : ").println(aInfo.getUser());
		System.out.append("Database : ").println(aInfo.getDB());
		// The one argument is used twice through index 1$: tF prints the date as year-month-day
		// and tr the time in 12-hour form with AM or PM.
		System.out.format("Started  : %1$tF %1$tr%n", aInfo.getStartTime());
		System.out.append("Elapsed  : ").println(DurationFormat.LONG.format(aInfo.getExecutionTime()));
		// A timeout of zero or below prints N/A instead of a formatted duration.
		System.out.append("Timeout  : ").println((aInfo.getTimeout() > 0) ? DurationFormat.LONG.format(aInfo.getTimeout()) : "N/A");
		System.out.append("Reasoning: ").println(aInfo.isReasoningEnabled());
		// Only KILLED and TIMEDOUT print a Status line; any other status leaves it out.
		switch (aInfo.getStatus()) {
			case KILLED:
			case TIMEDOUT:
				System.out.append("Status   : Terminating").println();
				break;
			default:
				break;
		}

		// The label line ends at once, so the query text follows on its own lines.
		System.out.append("Query    : ").println();

		System.out.println(aInfo.getQuery());
	}
}
