package com.selrobex.drasator.cli.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.cli.ParameterizedQueryCommand;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;
import com.drasator.stark.Namespace;

import io.airlift.command.Command;

import java.util.function.Function;

/**
 *
 * <p>Provides the functionality to get an explanation of a given query in a current database</p>
 *
 */
@Command(name = "explain",
         description = "Returns an execution plan for the given query.",
         discussion  = "Given a query, this command returns the optimized execution plan for the query against a database. "+
                       "If the connection uses reasoning, the resulting plan will take that into account.",
         examples = {
                 "* Return an execution plan for the specified query against the db 'myDb':",
                 "    $ drasator query explain myDb \"SELECT ?title WHERE { <http://example.org/book/book1> <http://purl.org/dc/elements/1.1/title> ?title . }\""

         })
public final class ExplainQuery extends ParameterizedQueryCommand<Void> {
    @Inject
    public ExplainQuery(PasswordReader theReader) {
        super(theReader);
        mDbName = null;
        mQuery = null;
        mIsFile = false;
        mFile = null;
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        final Iterable<Namespace> aNamespaces = CliUtil.namespaces(theConn);

        final Function<String, Query<?>> aQueryFactory = q -> CliUtil.query(q, theConn);

        final Query<?> aQuery;

        // An all-integer argument is taken as the id of a query held by the query manager, and its
        // text is explained instead. For example, "42" explains query 42.
        if (isQueryID(mQuery)) {
            final String aQueryStr = theConn.admin().getQueryManager().getQuery(mQuery).getQuery();
            aQuery = createQuery(aQueryStr, aQueryFactory, aNamespaces);
        }
        else {
            aQuery = readQuery(aQueryFactory, aNamespaces);
        }

        System.out.println(get("explain.msg.exec", aQuery.toString()));
        System.out.println();
        System.out.println(get("explain.msg.result"));
        System.out.println(aQuery.explain());
    }


    // Null or out-of-range input makes parseInt throw NumberFormatException, so "99999999999" is
    // treated as query text.
    private boolean isQueryID(String theQueryID) {
        try {
            Integer.parseInt(theQueryID);
            return true;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }
}
