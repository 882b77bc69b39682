/*
 * Prints the queries the server reports as a text table, followed by a count line. Two switches
 * pick the columns. The inherited verbose flag adds start time, reasoning and query text. Pack
 * mode, chosen when sameKernelID finds more than one kernel ID, adds a Server column filled from
 * each query's kernel ID. Every addRow call must pass values in the same count and order as the
 * header array paired with it.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.Collection;
import java.util.Iterator;

@Command(name = "list", description = "Lists the queries currently running.")
public final class QueryList extends SecureDrasatorAdminCommand<Void> {
	/**
	 * The four header arrays are paired with the four addRow variants in performSecure, so adding
	 * or reordering a column here needs the matching row change.
	 */
	private static final String[] COLS = {"Query ID", "Database", "User", "Query Type", "Elapsed time", "Status", "Timeout"};

	private static final String[] VERBOSE_COLS = {"Query ID", "Database", "User", "Query Type", "Start time", "Elapsed time", "Status", "Timeout", "Reasoning", "Query"};

  private static final String[] COLS_PACK = {"Query ID", "Server", "Database", "User", "Query Type", "Elapsed time", "Status", "Timeout"};

  private static final String[] VERBOSE_COLS_PACK = {"Query ID", "Server", "Database", "User", "Query Type", "Start time", "Elapsed time", "Status", "Timeout", "Reasoning", "Query"};

  @Inject
	protected QueryList(final PasswordReader theReader) {
		super(theReader);
	}

	@Override
	public void performSecure(final AdminConnection theConn) throws DrasatorException {
		final Collection<QueryInfo> aQueries = theConn.getQueryManager().getAllQueries();
    // pack is computed before the empty check. For an empty collection sameKernelID returns true,
    // so pack is false, though no table is printed then.
    final boolean pack = !sameKernelID(aQueries);
		if (!aQueries.isEmpty()) {
      final TextTabularOutput aTable;
      if (pack) {
        aTable = new TextTabularOutput(System.out, (mVerbose) ? VERBOSE_COLS_PACK : COLS_PACK);
      } else {
        aTable = new TextTabularOutput(System.out, (mVerbose) ? VERBOSE_COLS : COLS);
      }
			// One LONG format serves both the elapsed time and the timeout columns, so both read
			// alike.
			final DurationFormat aDurationFormat = DurationFormat.LONG;
			// In every variant a timeout of zero or less prints as N/A instead of a formatted
			// duration, and the reasoning column receives the raw boolean.
			for (final QueryInfo aQuery : aQueries) {
				if (mVerbose) {
          if (pack) {
            aTable.addRow(aQuery.getID(),
              aQuery.getKernelID(),
              aQuery.getDB(),
              aQuery.getUser(),
              aQuery.getQueryType(),
              new DateTime(aQuery.getStartTime()),
              aDurationFormat.format(aQuery.getExecutionTime()),
              aQuery.getStatus().toString(),
              (aQuery.getTimeout() > 0) ? aDurationFormat.format(aQuery.getTimeout()) : "N/A",
              aQuery.isReasoningEnabled(),
              aQuery.getQuery());
          } else {
            aTable.addRow(aQuery.getID(),
              aQuery.getDB(),
              aQuery.getUser(),
              aQuery.getQueryType(),
              new DateTime(aQuery.getStartTime()),
              aDurationFormat.format(aQuery.getExecutionTime()),
              aQuery.getStatus().toString(),
              (aQuery.getTimeout() > 0) ? aDurationFormat.format(aQuery.getTimeout()) : "N/A",
              aQuery.isReasoningEnabled(),
              aQuery.getQuery());
          }
        } else {
          if (pack) {
            aTable.addRow(aQuery.getID(),
              aQuery.getKernelID(),
              aQuery.getDB(),
              aQuery.getUser(),
              aQuery.getQueryType(),
              aDurationFormat.format(aQuery.getExecutionTime()),
              aQuery.getStatus().toString(),
              (aQuery.getTimeout() > 0) ? aDurationFormat.format(aQuery.getTimeout()) : "N/A");

          } else {
            aTable.addRow(aQuery.getID(),
              aQuery.getDB(),
              aQuery.getUser(),
              aQuery.getQueryType(),
              aDurationFormat.format(aQuery.getExecutionTime()),
              aQuery.getStatus().toString(),
              (aQuery.getTimeout() > 0) ? aDurationFormat.format(aQuery.getTimeout()) : "N/A");
          }
				}
			}
			// The table is written only after all rows are added. The blank line separates it from
			// the count message.
			aTable.output();
			System.out.println();
		}
		// The count is printed even when no queries run, so an empty server still reports a size
		// of zero.
		System.out.println(get("query.list.size", aQueries.size()));
	}

  /**
   * Compares every kernel ID with the first one using equals and stops at the first mismatch. For
   * example, IDs A, A, B return false on the third element. An empty or single-element collection
   * returns true.
   */
  private boolean sameKernelID(Collection<QueryInfo> theQueries) {
    final Iterator<QueryInfo> aIterator = theQueries.iterator();
    if (aIterator.hasNext()) {
      final String aKernelID = aIterator.next().getKernelID();
      while (aIterator.hasNext()) {
        if (!aKernelID.equals(aIterator.next().getKernelID())) {
          return false;
        }
      }
    }
    return true;
  }
}
