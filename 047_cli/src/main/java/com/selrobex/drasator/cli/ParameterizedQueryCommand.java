/*
 * Turns the query argument and the shared query options into a Query ready to run. readQuery takes
 * the file or inline text that QueryCommand.connectionString recorded, and readQueryString loads
 * and cleans it. createQuery then builds the query through a caller-supplied factory and applies,
 * in order, variable bindings, hints, the graph dataset and, for read queries, offset and limit.
 * The namespaces supplier is consulted only when bindings are present. Failures surface as
 * CliException, with other exceptions wrapped using their root-cause message.
 */
package com.selrobex.drasator.cli;

import com.selrobex.common.io.Files2;
import com.selrobex.common.rdf.rio.TurtleValueParser;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.api.Query;
import com.selrobex.drasator.api.ReadQuery;
import com.selrobex.drasator.cli.impl.CliUtil;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Values;
import com.drasator.stark.query.Datasets;

import io.airlift.command.Option;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Utility class for parsing and executing parameterized queries
 */
public abstract class ParameterizedQueryCommand<T> extends QueryCommand<T> {

    /**
     * Each entry is kept raw as var=value and parsed only in addParameters; the arity lets the
     * option take many values.
     */
    @Option(description = "Variable bindings. One or more variable bindings to apply before executing query. " +
            "Each binding is provided as a 'var=value' pair; multiple bindings should be separated with whitespaces. " +
            "Variables must exist in the query and the value should be a valid RDF term in Turtle syntax. " +
            "Namespaces stored in the database can be used in the values; e.g. x=ex:name. Quotes are needed around " +
            "IRIs to avoid special characters to be evaluated by the shell; e.g. y=\"<http://example.org/test>\". " +
            "In Turtle syntax literals have quotes which need to be escaped to differentiate them from shell quotes; " +
            "e.g. z=\\\"value\\\". Finally, if a literal contains special characters or a space then additional quotes " +
            "are needed for the shell; e.g. z=\"\\\"another value\\\"\".",
            name = {"-b", "--bind"}, arity = Integer.MAX_VALUE, title = "variables to bind")
    public final List<String> mVarsToBind = new ArrayList<>();


    /**
     * Kept raw as hint=value and split in addHints.
     */
    @Option(description = "Query hints. One or more query hints to pass to the query execution engine. " +
                          "Each hint is provided as a 'hint=value' pair; multiple hints should be separated " +
                          "with whitespaces. The hints will apply to the query as a whole, i.e. as if they " +
                          "are specified at the top of the query string, not in some specific part of the query.",
            name = {"-h", "--hint"}, arity = Integer.MAX_VALUE, title = "query hints")
    public final List<String> mHints = new ArrayList<>();

    /**
     * Stays null when the option is absent; parseNamedGraphs maps null or empty to an empty set,
     * which leaves the dataset unset.
     */
    @Option(name={"-g", "--default-graph"},
            description="Default graph(s) to run the queries against (equivalent to FROM in SPARQL)." +
                        " Can include wildcards: ALL, LOCAL, NAMED, and VIRTUAL.",
            title = "Default graphs")
    public List<String> mDefaultGraphs = null;

    @Option(name="--named-graph",
            description="Named graph(s) to run the queries against (equivalent to FROM NAMED in SPARQL)." +
                        " Can include wildcards: ALL, LOCAL, NAMED, and VIRTUAL.",
            title = "Named graphs")
    public List<String> mNamedGraphs = null;

    @Option(name="--exclude-graph",
            description="Graphs to exclude from the default and named scopes in the query.",
            title = "Exclude graphs")
    public List<String> mExcludeGraphs = null;

    /**
     * Holds -1 when the option is not given, and createQuery passes the value to any ReadQuery
     * either way.
     */
    @Option(name = { "-l", "--limit" },
            description = "Limit the number of results the query will return. Specifying the limit will override any limit specified in the original query string",
            title = "N")
    public long mLimit = -1;

    /**
     * Same default and handling as mLimit: -1 when absent, and passed to any ReadQuery.
     */
    @Option(name = { "-o", "--offset" },
            description = "Skip the first N results the query will return. Specifying the offset will override any offset specified in the original query string",
            title = "N")
    public long mOffset = -1;

	/**
     * Create a new ParameterizedQueryCommand
     */
    public ParameterizedQueryCommand(PasswordReader theReader) {
    	super(theReader);
    }
    
    /**
     * Uses mFile only when connectionString found that the second argument names an existing file;
     * otherwise null is passed and readQueryString decides from mQuery. connectionString must
     * therefore have run first for these fields to be filled.
     */
    protected Query<?> readQuery(final Function<String, Query<?>> theQueryFactory,
                                 final Supplier<Iterable<Namespace>> aNamespaces) {
        return createQuery(readQueryString(mIsFile && mFile.exists() ? mFile : null, mQuery), theQueryFactory, aNamespaces);
    }

    /**
     * An explicit file wins. Otherwise the argument is treated as a path if it exists, or if it
     * starts with a slash or backslash (optionally after one or two dots) or with a drive letter,
     * colon and separators. So ./q.rq that does not exist raises the no-file error instead of
     * running as query text, while SELECT * WHERE {?s ?p ?o} is used as text. Null or empty text
     * with no file raises the no-query error.
     */
    public static String readQueryString(File file, String argQuery) {
        String aQueryStr = null;

        boolean aIsQuery = (argQuery != null && !argQuery.equals(""));
        boolean aIsDefinitelyFile = (file != null);

        if (!aIsDefinitelyFile && aIsQuery) {
            file = new File(argQuery);
            if (file.exists() || java.util.regex.Pattern.matches("^(\\.{0,2}[\\\\|/]|([a-z|A-Z]:[\\\\|/]{2})).*", argQuery)) {
                aIsDefinitelyFile = true;
            }
        }

        if (aIsDefinitelyFile) {

            if (!file.exists()) {
                throw new CliException(get("query.error.nofile"));
            }

            try {
                // Read as UTF-8; an IOException is wrapped in CliException.
                aQueryStr = Files2.toString(file.toPath(), Charsets.UTF_8);
            }
            catch (IOException e) {
                throw new CliException(e);
            }
        }
        else if (aIsQuery) {
            aQueryStr = argQuery;
        }
        else {
            throw new CliException(get("query.error.noquery"));
        }

        // File contents and inline text go through the same cleanup.
        aQueryStr = CliUtil.cleanQuery(aQueryStr);
        return aQueryStr;
    }

    /**
     * Returns an empty set for null or empty input, so callers can test isEmpty without null
     * checks.
     */
    private Set<IRI> parseNamedGraphs(List<String> graphs) {
        if (graphs != null && !graphs.isEmpty())
            return graphs.stream().map(this::parseNamedGraph).collect(Collectors.toSet());
        else
            return Set.of();
    }

    /**
     * Keywords match case-insensitively: DEFAULT, ALL, LOCAL, NAMED and VIRTUAL map to the
     * Contexts constants, so all gives Contexts.ALL. Any other text, such as urn:g1, becomes an
     * IRI through Values.iri.
     */
    private IRI parseNamedGraph(String graph) {
        if (!graph.equalsIgnoreCase("DEFAULT")) {
            if (graph.equalsIgnoreCase("ALL"))
                return Contexts.ALL;
            if (graph.equalsIgnoreCase("LOCAL"))
                return Contexts.LOCAL;
            else if (graph.equalsIgnoreCase("NAMED"))
                return Contexts.NAMED;
            else if (graph.equalsIgnoreCase("VIRTUAL"))
                return Contexts.VIRTUAL;
            else
                return Values.iri(graph);
        }
        else
            return Contexts.DEFAULT;
    }

    protected Query<?> createQuery(final String theQueryStr,
                                   final Function<String, Query<?>> theQueryFactory,
                                   final Supplier<Iterable<Namespace>> theNamespaces) {
        try {
            final Query<?> aQuery = theQueryFactory.apply(theQueryStr);
            addParameters(aQuery, theNamespaces);
            addHints(aQuery);

            final Set<IRI> defaultGraphs = parseNamedGraphs(mDefaultGraphs);
            final Set<IRI> namedGraphs = parseNamedGraphs(mNamedGraphs);
            final Set<IRI> excludeGraphs = parseNamedGraphs(mExcludeGraphs);

            // A builder is made only when at least one graph option has values, so a query with no
            // graph options gets no dataset from here. Each non-empty set is then applied on its
            // own: only -g urn:a sets just the default graphs.
            Datasets.DatasetImpl.Builder dsBuilder = (defaultGraphs.isEmpty() && namedGraphs.isEmpty() && excludeGraphs.isEmpty()) ? null : Datasets.builder();

            if (!defaultGraphs.isEmpty()) {
                dsBuilder.defaultGraphs(defaultGraphs);
            }
            if (!namedGraphs.isEmpty()) {
                dsBuilder.namedGraphs(namedGraphs);
            }
            if (!excludeGraphs.isEmpty()) {
                dsBuilder.excludeGraphs(excludeGraphs);
            }

            if (dsBuilder != null) {
                aQuery.dataset(dsBuilder.build());
            }

            // Offset and limit apply only to read queries; other query types skip them.
            if (aQuery instanceof ReadQuery) {
                ((ReadQuery)aQuery).offset(mOffset)
                                   .limit(mLimit);
            }

            return aQuery;
        }
        catch (Exception e) {

            // A CliException from bindings or hints passes through unchanged. Anything else
            // becomes a parse error carrying the root-cause message, or the exception's simple
            // class name when that message is null.
            Throwables.throwIfInstanceOf(e, CliException.class);

            throw new CliException(get("query.error.parse", MoreObjects.firstNonNull(Throwables.getRootCause(e).getMessage(), e.getClass().getSimpleName())));
        }
   }

   protected void addParameters(final Query<?> theQuery, final Supplier<Iterable<Namespace>> theNamespaces) throws CliException {
        // Returning early means the namespaces supplier is never called when no bindings are
        // given.
        if (mVarsToBind.isEmpty()) {
            return;
        }

        // binding values are parsed as Turtle terms
        final TurtleValueParser aParser = new TurtleValueParser(theNamespaces.get());

        mVarsToBind.forEach(entry -> {
            // For example, z="a=b" gives the name z and the value "a=b"; an entry with no = fails
            // the length check below.
            final String aBinding[] = entry.split("=", 2); // 2 max, rest is part of the literal value
            if (aBinding.length != 2) {
                throw new CliException("Invalid binding: " + entry);
            }

            try {
                // Any parse failure is reported with the whole entry, not the underlying cause.
                theQuery.parameter(aBinding[0], aParser.parse(aBinding[1]));
            }
            catch (Exception e) {
                throw new CliException("Invalid bind value: " + entry);
            }
        });
    }

    /**
     * Splits at the first = and trims both sides, so ' a = b ' is passed as a and b; an entry
     * without = raises CliException.
     */
    protected void addHints(final Query<?> theQuery) throws CliException {
        mHints.forEach(entry -> {
            final String[] hintVal = entry.split("=", 2);
            if (hintVal.length != 2) {
                throw new CliException("Invalid hint entry: " + entry);
            }
            theQuery.hint(hintVal[0].trim(), hintVal[1].trim());
        });
    }
}
