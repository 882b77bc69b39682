/*
 * Lists the queries the DBMS reports as running, as a text table on standard output followed by a
 * count line. performSecure fetches every query through the admin connection, then asks
 * sameKernelID whether they all share one kernel ID. If they do not, a "Server" column holding
 * each query's kernel ID is added. The verbose flag picks between the short and long column sets,
 * so there are four header arrays, and each must match the argument order of one of the four
 * addRow calls. Authorization failures, other security failures and general DBMS failures each
 * become a CliException.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.dataexporter.AbstractTabularOutput;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.cli.CliException;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.Collection;
import java.util.Iterator;

/**
 * Command to list the queries running against the DBMS.
 *
 */
@Command(name = "list",
         description = "Lists the queries currently running.")
public final class QueryList extends SecureDrasatorAdminCommand<Void> {
	
	/**
	 * Short headers used when all queries share one kernel ID; the five entries line up with the
	 * addRow call in the non-verbose, single-server branch.
	 */
	private static final String[] COLS = new String[] { "Query ID",
		                                                "Database",
		                                                "User",
		                                                "Elapsed time",
                                                        "Timeout" };
	
	/**
	 * Verbose headers for the single-server case; they add start time, reasoning type and query
	 * text, matching the eight-value addRow in that branch.
	 */
	private static final String[] VERBOSE_COLS = new String[] { "Query ID",
		                                                        "Database",
		                                                        "User",
		                                                        "Start time",
		                                                        "Elapsed time",
		                                                        "Timeout",
		                                                        "Reasoning",
		                                                        "Query" };
	
	/**
	 * Short headers used when the queries span more than one kernel ID; "Server" sits second
	 * because that is where addRow puts getKernelID.
	 */
	private static final String[] COLS_PACK = new String[] { "Query ID",
		                                                     "Server",
                                                             "Database",
		                                                     "User",
		                                                     "Elapsed time",
		                                                     "Timeout" };

	/**
	 * Verbose multi-server headers, nine columns, matched to the nine-value addRow in the verbose
	 * pack branch.
	 */
	private static final String[] VERBOSE_COLS_PACK = new String[] { "Query ID",
		                                                             "Server",
                                                                     "Database",
		                                                             "User",
		                                                             "Start time",
		                                                             "Elapsed time",
		                                                             "Timeout",
		                                                             "Reasoning",
		                                                             "Query" };
	
	@Inject
	protected QueryList(final PasswordReader theReader) {
		super(theReader);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void performSecure() throws DrasatorSecurityException, CliException {
		try {
			final Collection<QueryInfo> aQueries = getAdminConnection().getQueryManager().getAllQueries();

			// pack is true only when at least two queries carry different kernel IDs; an empty or
			// single-element collection gives false, so the plain layouts are chosen.
			final boolean pack = !sameKernelID(aQueries);
			
			// The table is skipped when nothing is running, but the count line below is still
			// printed, showing a size of zero.
			if (!aQueries.isEmpty()) {
				
				final AbstractTabularOutput aTable;
				if (pack) {
					aTable = new TextTabularOutput(System.out, mVerbose ? VERBOSE_COLS_PACK : COLS_PACK);
				}
				else {
					aTable = new TextTabularOutput(System.out, mVerbose ? VERBOSE_COLS : COLS);
				}
				
				// One format instance serves both the elapsed-time and timeout cells of every row.
				final DurationFormat aDurationFormat = DurationFormat.LONG;
				
				for (QueryInfo aQuery : aQueries) {
					if (mVerbose) {
						if (pack) {
							// A timeout of zero or less is shown as "N/A" instead of a formatted
							// duration; for example, a timeout of 0 prints N/A while the elapsed
							// time is still formatted.
							aTable.addRow(aQuery.getID(),
							              aQuery.getKernelID(),
							              aQuery.getDB(),
							              aQuery.getUser(),
							              new DateTime(aQuery.getStartTime()),
							              aDurationFormat.format(aQuery.getExecutionTime()),
							              aQuery.getTimeout() > 0 ? aDurationFormat.format(aQuery.getTimeout()) : "N/A",
							              aQuery.getReasoningType(),
							              aQuery.getQuery());
						}
						else {
							aTable.addRow(aQuery.getID(),
							              aQuery.getDB(),
							              aQuery.getUser(),
							              new DateTime(aQuery.getStartTime()),
							              aDurationFormat.format(aQuery.getExecutionTime()),
							              aQuery.getTimeout() > 0 ? aDurationFormat.format(aQuery.getTimeout()) : "N/A",
							              aQuery.getReasoningType(),
							              aQuery.getQuery());
						}
					}
					else {
						if (pack) {
							aTable.addRow(aQuery.getID(),
							              aQuery.getKernelID(),
							              aQuery.getDB(),
							              aQuery.getUser(),
							              aDurationFormat.format(aQuery.getExecutionTime()),
							              aQuery.getTimeout() > 0 ? aDurationFormat.format(aQuery.getTimeout()) : "N/A");
						}
						else {
							aTable.addRow(aQuery.getID(),
							              aQuery.getDB(),
							              aQuery.getUser(),
							              aDurationFormat.format(aQuery.getExecutionTime()),
							              aQuery.getTimeout() > 0 ? aDurationFormat.format(aQuery.getTimeout()) : "N/A");
						}
					}
				}
				
				// Rows are only collected by addRow, and the table is written to standard output
				// once, here, after the loop.
				aTable.output();

				// println a newline before the query count for pretty formatting
				System.out.println();
			}

			// Printed in every case, whether or not a table came before it.
			System.out.println(get("query.list.size", aQueries.size()));
		}
		catch (DrasatorAuthorizationException e) {
			// An authorization failure gets a fixed permission-denied message instead of the
			// exception's own text.
			throw new CliException(get("auth.permission.denied"));
		}
		catch (DrasatorSecurityException e) {
			// Other security failures are reported with a generic message, and the cause's details
			// are not shown.
			throw new CliException(get("auth.generic.failure"));
		}
		catch (DrasatorException e) {
			// Any remaining DBMS error is wrapped by passing the exception itself to CliException.
			throw new CliException(e);
		}
	}

	/**
	 * Returns true when every query has the first query's kernel ID, and also for an empty
	 * collection. It reads the first ID, then stops at the first mismatch: for IDs a, a, b it
	 * returns false on the third element. The first query's kernel ID must not be null, because
	 * equals is called on it.
	 */
	private boolean sameKernelID(Collection<QueryInfo> theQueries) {
		Iterator<QueryInfo> aIterator = theQueries.iterator();
		if (aIterator.hasNext()) {
			String aKernelID = aIterator.next().getKernelID();
			while (aIterator.hasNext()) {
				if (!aKernelID.equals(aIterator.next().getKernelID())) {
					return false;
				}
			}
		}
		return true;
	}
}
