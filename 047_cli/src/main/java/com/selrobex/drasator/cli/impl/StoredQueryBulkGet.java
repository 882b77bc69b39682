package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.cli.PasswordReader;
import com.selrobex.drasator.cli.admin.SecureDrasatorAdminCommand;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

import io.airlift.command.Option;

import java.util.regex.Pattern;

/**
 * <p>Base command for retrieving stored queries, optionally filtered by database and query name.</p>
 */

public abstract class StoredQueryBulkGet extends SecureDrasatorAdminCommand<Void> {

    @Option(
            name = {"--db", "--database"},
            description = "Name of the database (or a regular expression) for which the " +
                          "stored queries should be retrieved",
            title = "Database name"
    )
    public String mDb = null;

    @Option(
            name = {"--query"},
            description = "Name of the query (or a regular expression) to get",
            title = "query name"
    )
    public String mQuery = null;

    @Inject
    protected StoredQueryBulkGet(PasswordReader theReader) {
        super(theReader);
    }

    /**
     * The database and name patterns must match the whole database and query name, so "list.*"
     * keeps listProperties but "list" does not. An invalid pattern throws when it is compiled. The
     * filtered result is a lazy view over the listing.
     */
    protected Iterable<StoredQuery> filterQueries(StoredQueries storedQueries) {
        Iterable<StoredQuery> queries = storedQueries;
        if (mDb != null) {
            final Pattern regex = Pattern.compile(mDb);
            queries = Iterables.filter(queries, q -> regex.matcher(q.getDatabase()).matches());
        }
        if (mQuery != null) {
            final Pattern regex = Pattern.compile(mQuery);
            queries = Iterables.filter(queries, q -> regex.matcher(q.getName()).matches());
        }
        return queries;
    }

}
