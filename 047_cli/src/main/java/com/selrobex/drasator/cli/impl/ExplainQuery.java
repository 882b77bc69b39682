/*
 * Implements the 'query explain' command, which prints the execution plan for a query given as
 * text, as a stored query name, or as the ID of a running query. When the argument looks like an
 * ID, the running query is looked up through the admin QueryManager. If that query already has a
 * rendered plan, the plan is printed; otherwise the query's text is rebuilt into a query and
 * explained. Any other argument goes through the inherited readQuery. All output goes to standard
 * output through printExplain.
 */
package com.selrobex.drasator.cli.impl;

import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ExplainOptions;
import com.selrobex.drasator.cli.ParameterizedQueryCommand;
import com.selrobex.drasator.cli.PasswordReader;
import com.google.inject.Inject;
import com.drasator.stark.Namespace;

import io.airlift.command.Command;
import io.airlift.command.Option;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Command(name = "explain",
         description = "Returns an execution plan for the given query.",
         discussion = "Given a query, this command returns the optimized execution plan for the query against a " +
                      "database. The <query> can be provided as query string, the name of a stored query or the ID " +
                      "of a running query. If the connection uses reasoning, the resulting plan will take that " +
                      "into account.",
         examples =
{"* Return an execution plan for the specified query against the db 'myDb':",
                 "    $ drasator query explain myDb \"SELECT ?title WHERE { <http://example.org/book/book1>" +
                 " <http://purl.org/dc/elements/1.1/title> ?title . }\""})
public final class ExplainQuery extends ParameterizedQueryCommand<Void> {

    @Option(name = "--profile", description = "Enable query profiling to measure runtime and memory footprint of query operators")
    public boolean mProfile = false;

    // Parsed with Durations.parse. It is applied only when --profile is set and the argument is
    // not a running-query ID.
    @Option(description = "Timeout for the query in ms. An optional time unit can be specified by the suffix 'h' (for hours), 'm' (for minutes), or 's' (for seconds)."
            + " Timeout value of 0 results in no timeout. Only applicable for use with the --profile option.", name = "--timeout", title = "N[h|m|s]")
    public String mTimeout = null;

    // Starts the inherited query fields unset, so isQueryID sees a null mQuery as not being an ID.
    @Inject
    public ExplainQuery(final PasswordReader theReader) {
        super(theReader);
        mDbName = null;
        mQuery = null;
        mIsFile = false;
        mFile = null;
    }

    // Prints a header with the query, a blank line, a result header, and then the plan text.
    private void printExplain(final String query, final String explain) {
        System.out.println(get("explain.msg.exec", query));
        System.out.println();
        System.out.println(get("explain.msg.result"));
        System.out.println(explain);
    }

    @Override
    public void execute(final Connection theConn) throws DrasatorException {
        // Both helpers are lazy: namespaces are fetched and queries built only when createQuery or
        // readQuery asks for them.
        Supplier<Iterable<Namespace>> aNamespaces = () -> CliUtil.namespaces(theConn);
        Function<String, com.selrobex.drasator.api.Query<?>> aQueryFactory = q -> CliUtil.query(q, theConn);

        com.selrobex.drasator.api.Query<?> aQuery;
        if (isQueryID(mQuery)) {
            QueryManager m = theConn.admin().getQueryManager();
            QueryInfo qi = m.getQuery(mQuery);
            Optional<String> plan = qi.getRenderedPlan();
            // A running query that has a rendered plan is printed as it is, so --verbose,
            // --profile and --timeout have no effect on it.
            if (plan.isPresent()) {
                printExplain(qi.toString(), plan.get());
                return;
            } else {
                String aQueryStr = qi.getQuery();
                aQuery = createQuery(aQueryStr, aQueryFactory, aNamespaces);
            }
        } else {
            aQuery = readQuery(aQueryFactory, aNamespaces);
            if (mProfile && mTimeout != null) {
                final long aTimeout = Durations.parse(mTimeout);
                aQuery.timeout(aTimeout);
            }
        }
        // VERBOSE comes from the inherited mVerbose flag, and PROFILE comes from --profile.
        printExplain(aQuery.toString(), aQuery.explain(Options.of(ExplainOptions.VERBOSE, mVerbose,
                                                                  ExplainOptions.PROFILE, mProfile)));
    }

    // Matches only lowercase hex digits in the 8-4-4-4-12 layout, so an upper-case UUID is not
    // treated as an ID.
    private static final Pattern UUID_PATTERN =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    // Any text that parses as an int counts as an ID, so a bare "42" or "-3" is looked up as a
    // running query. "2147483648" overflows int, fails parseInt, and then fails the UUID pattern,
    // so it returns false.
    private boolean isQueryID(final String theQueryID) {
        if (theQueryID == null) {
            return false;
        } else {
            try {
                Integer.parseInt(theQueryID);
                return true;
            } catch(NumberFormatException e) {
                Matcher m = UUID_PATTERN.matcher(theQueryID);
                return m.matches();
            }
        }
    }

}
