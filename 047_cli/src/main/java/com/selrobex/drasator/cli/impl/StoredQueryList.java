/*
 * Prints the stored queries as a text table sorted by name. --verbose adds more columns, and four
 * trigger columns are added when any stored query is a trigger. All stored queries are scanned
 * once to decide on the trigger columns. The result of the inherited filterQueries is then sorted,
 * and one row is built per query; each row's cell order must match the header assembled from the
 * column arrays. A count of the listed queries follows the table.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.common.collect.Ordering;
import com.google.inject.Inject;

import io.airlift.command.Command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.StreamSupport;

/**
 *
 * <p>
 * Command for listing the queries stored in the system.
 * </p>
 *
 */
@Command(
        name = "list",
        description = "Lists the queries currently stored in the system.",
        examples = {
        "* Lists the names and query strings of all stored queries:",
        "    $ drasator-admin stored list",
        "",
        "* Lists all stored queries with more details:",
        "    $ drasator-admin stored list --verbose"
})
public final class StoredQueryList extends StoredQueryBulkGet {
	// Default header; its order matches the three cells of each non-verbose row.
	private static final String[] COLS = {"Name", "Database", "Query String"};
	// Header for --verbose; its seven names match the order of the verbose row built below.
	private static final String[] VERBOSE_COLS = {"Name", "Description", "Reasoning", "Database", "Creator", "Shared", "Query String"};
	// Appended after either header when any query is a trigger; each row is then padded by the
	// same four cells.
	private static final String[] TRIGGER_COLS = {"Trigger", "Limit", "Frequency", "Timeout"};

	@Inject
	protected StoredQueryList(final PasswordReader theReader) {
		super(theReader);
	}

    @Override
    public void performSecure(final AdminConnection theConn) throws DrasatorException {
        ArrayList<String> columns = new ArrayList<String>(Arrays.asList(mVerbose ? VERBOSE_COLS : COLS));
        StoredQueries aQueries = theConn.getStoredQueries();

        // Check if contains any triggers
        boolean aHasTriggers = StreamSupport.stream(aQueries.spliterator(), false).anyMatch(StoredQuery::isTrigger);
        // The check covers every stored query, not only those kept by filterQueries, so the
        // trigger columns can appear even when no listed query is a trigger.
        if (aHasTriggers)
            columns.addAll(Arrays.asList(TRIGGER_COLS));

        TextTabularOutput aTable = new TextTabularOutput(System.out, columns.toArray(new String[]{}));

        // Sorting uses the bare name even in verbose mode, where the first column shows the full
        // path instead.
        Comparator<StoredQuery> aComparator = Comparator.comparing(StoredQuery::getName);

        // immutableSortedCopy builds a new sorted list and leaves the stored collection as it is.
        List<StoredQuery> aSortedQueries = Ordering.from(aComparator).immutableSortedCopy(filterQueries(aQueries));

        for (StoredQuery aQuery : aSortedQueries) {
            Object row[] = mVerbose
                ? new Object[] {
                    StoredQuery.getFullPath(aQuery), aQuery.getDescription(), aQuery.isReasoning(),
                    aQuery.getDatabase(), aQuery.getCreator(), aQuery.isShared(), aQuery.getQuery()
                }
                : new Object[]{
                    aQuery.getName(), aQuery.getDatabase(), aQuery.getQuery()
                };

            if (aHasTriggers) {
                // copyOf grows the row by four null cells, so a verbose row goes from 7 to 11
                // cells with the Trigger cell at index 7. For a non-trigger query only that cell
                // is filled, and Limit, Frequency and Timeout stay null.
                row = Arrays.copyOf(row, row.length + 4);
                row[row.length - 4] = aQuery.isTrigger() ? "Yes" : "No";
                if (aQuery.isTrigger()) {
                    row[row.length - 3] = aQuery.getTriggerLimit();
                    // A schedule or timeout of zero or less shows as "default", for example 60
                    // prints 60 and 0 prints default. The limit is always printed as stored.
                    row[row.length - 2] = (aQuery.getTriggerSchedule() > 0) ? aQuery.getTriggerSchedule() : "default";
                    row[row.length - 1] = (aQuery.getTriggerTimeout() > 0) ? aQuery.getTriggerTimeout() : "default";
                }
            }
            aTable.addRow(row);
        }
        aTable.output();

        System.out.println();
        // The count is of the filtered, listed queries, not of all stored queries.
        System.out.println(get("stored.count", aSortedQueries.size(), "queries"));
    }

}
