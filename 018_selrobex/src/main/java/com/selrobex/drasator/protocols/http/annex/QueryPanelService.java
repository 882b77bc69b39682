/*
 * Answers SPARQL queries and updates over GET or POST for the database named in the path. Both
 * routes call executeQuery, which moves work off the IO thread, opens a connection and parses the
 * request into a query. It then either runs an update or runs a read query and writes its result.
 * For reads, the output media type comes from a "format" parameter looked up in MEDIA_TYPES, then
 * from ProtocolUtils.selectResultType, then from the query type's default, and FILE_EXT names the
 * download file when an attachment is requested.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.selrobex.drasator.protocols.http.server.ProtocolUtils;
import com.selrobex.drasator.query.IndexQuery;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.server.undertow.ErrorHandling;
import com.drasator.http.server.undertow.HttpServiceLoader;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.openrdf.model.Statement;
import org.openrdf.query.BindingSet;
import org.openrdf.query.GraphQueryResult;
import org.openrdf.query.QueryEvaluationException;
import org.openrdf.query.QueryResult;
import org.openrdf.query.TupleQueryResult;
import org.openrdf.query.impl.ListBindingSet;

@Path("/annex/{db}/sparql")
public final class QueryPanelService extends KernelHttpService {

    // short format names accepted by the "format" parameter, mapped to their media types
    private static final Map<String, MediaType> MEDIA_TYPES =
        ImmutableMap.<String, MediaType>builder().put("json-ld", ProtocolUtils.JSONLD_TYPE)
                                                 .put("rdf-xml", ProtocolUtils.RDFXML_TYPE)
                                                 .put("ttl",     ProtocolUtils.TURTLE_TYPE)
                                                 .put("nt",      ProtocolUtils.NTRIPLES_TYPE)
                                                 .put("trig",    ProtocolUtils.TRIG_TYPE)
                                                 .put("trix",    ProtocolUtils.TRIX_TYPE)
                                                 .put("nq",      ProtocolUtils.NQUADS_TYPE)
                                                 .put("sparql-tsv",  ProtocolUtils.TSV2_TYPE)
                                                 .put("sparql-csv",  ProtocolUtils.CSV_TYPE)
                                                 .put("sparql-json", ProtocolUtils.SPARQL_JSON_TYPE)
                                                 .put("sparql-xml",  ProtocolUtils.SPARQL_XML_TYPE)
        .build();

    // file extension used for the attachment file name of each media type
    private static final Map<MediaType, String> FILE_EXT =
        ImmutableMap.<MediaType, String>builder().put(ProtocolUtils.JSONLD_TYPE, "json")
                                                 .put(ProtocolUtils.RDFXML_TYPE, "rdf")
                                                 .put(ProtocolUtils.TURTLE_TYPE, "ttl")
                                                 .put(ProtocolUtils.NTRIPLES_TYPE, "nt")
                                                 .put(ProtocolUtils.TRIG_TYPE, "trig")
                                                 .put(ProtocolUtils.TRIX_TYPE, "trix")
                                                 .put(ProtocolUtils.NQUADS_TYPE, "nq")
                                                 .put(ProtocolUtils.SPARQL_JSON_TYPE, "json")
                                                 .put(ProtocolUtils.SPARQL_XML_TYPE, "xml")
                                                 .put(ProtocolUtils.CSV_TYPE, "csv")
                                                 .put(ProtocolUtils.TSV2_TYPE, "tsv")
        .build();


    /**
     * Takes the kernel from the server context under KEY_KERNEL and hands it to KernelHttpService,
     * from which kernel() and openConnection, used in executeQuery, are inherited.
     */
    @Inject
    public QueryPanelService(HttpServiceLoader.ServerContext theContext) {
        super(theContext.get(KernelHttpService.KEY_KERNEL).get());
    }
    
    @Nonnull
    public String name() {
        return "Annex Query Service";
    }
    
    /**
     * GET and POST share executeQuery; the Produces list only declares the types the route
     * advertises, while the actual output type is chosen inside executeQuery.
     */
    @GET
    @Path("query")
    @Produces({"application/sparql-results+xml",
               "application/sparql-results+json",
               "application/x-binary-rdf-results-table",
               "text/boolean",
               "text/csv",
               "text/tsv",
               "text/tab-separated-values",
               "text/turtle",
               "application/x-turtle",
               "application/rdf+xml",
               "application/n-triples",
               "text/plain",
               "application/ld+json",
               "text/n3",
               "application/trig",
               "application/x-trig",
               "application/trix",
               "application/n-quads",
               "text/x-nquads"})
    private void get(HttpServerExchange theExchange) {
        executeQuery(theExchange);
    }

    /**
     * POST accepts either a form-encoded body or a raw application/sparql-query body;
     * ProtocolUtils.parseQuery is what extracts the query from either.
     */
    @POST
    @Path("query")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED,
               "application/sparql-query"})
    @Produces({"application/sparql-results+xml",
               "application/sparql-results+json",
               "application/x-binary-rdf-results-table",
               "text/boolean",
               "text/csv",
               "text/tsv",
               "text/tab-separated-values",
               "text/turtle",
               "application/x-turtle",
               "application/rdf+xml",
               "application/n-triples",
               "text/plain",
               "application/ld+json",
               "text/n3",
               "application/trig",
               "application/x-trig",
               "application/trix",
               "application/n-quads",
               "text/x-nquads"})
    private void post(HttpServerExchange theExchange) {
        executeQuery(theExchange);
    }

    /**
     * Shared entry point for both routes; the connection is opened in try-with-resources, so it is
     * closed after the response has been written or when anything throws.
     */
    public void executeQuery(HttpServerExchange theExchange) {
        // Connection and query work block, so on an Undertow IO thread the exchange is handed to
        // ErrorHandling.safeDispatch, whose lambda calls this same method again on a worker
        // thread. There isInIoThread is false and execution continues below, and the return stops
        // the IO-thread call from doing the work itself.
        if (theExchange.isInIoThread()) {
            ErrorHandling.safeDispatch(theExchange, () -> executeQuery(theExchange));
            return;
        }

        try (DatabaseConnection aConn = openConnection(theExchange, true)) {
            Optional<Query> aOpt = ProtocolUtils.parseQuery(theExchange, kernel(), aConn, aConn::createQuery);

            // Only the presence of a first value is checked, so "?attachment=false" still sets
            // this to true; only a missing parameter gives false.
            boolean isAttachment = ProtocolUtils.parameters(theExchange, "attachment").findFirst().map(v -> true).orElse(false);

            // The parse result is unwrapped with get(), so an empty Optional throws
            // NoSuchElementException here, before anything is written.
            Query aParseQuery = aOpt.get();
            // Updates are explained and then executed through executeUpdateQuery; no media type or
            // attachment header applies on this path, so isAttachment is not used.
            if (aParseQuery instanceof UpdateQuery) {
                aParseQuery.explain();
                final UpdateQuery aQuery = (UpdateQuery) aParseQuery;

                ProtocolUtils.executeUpdateQuery(theExchange, aConn, aQuery);
            }
            else {
                final IndexQuery aQuery = (IndexQuery) aParseQuery;

                // Every non-update query is cast to IndexQuery. SELECT is tested before ASK, and a
                // query that is neither is treated as GRAPH.
                final SPARQLUtil.QueryType aQueryType = aQuery.isSelect() ? SPARQLUtil.QueryType.SELECT : aQuery.isAsk() ? SPARQLUtil.QueryType.ASK : SPARQLUtil.QueryType.GRAPH;
                // The first format value that MEDIA_TYPES knows wins: "?format=xyz&format=ttl"
                // gives Turtle, because xyz maps to null and is filtered out. Only when no value
                // is known does selectResultType decide, with getDefaultType used when it returns
                // empty. Java evaluates both orElse arguments eagerly, so those two calls run even
                // when a format value matched.
                final MediaType aType = ProtocolUtils.parameters(theExchange, "format").map(MEDIA_TYPES::get)
                                                                         .filter(v -> !Objects.isNull(v))
                                                                         .findFirst()
                                                                         .orElse(ProtocolUtils.selectResultType(theExchange, aQueryType).orElse(ProtocolUtils.getDefaultType(aQueryType)));

                QueryResult aObj = (QueryResult) aParseQuery.execute();

                if (isAttachment) {
                    // The header is added before executeReadQuery writes the body, and the
                    // extension follows the chosen type, so format=ttl yields the file name
                    // "export.ttl".
                    HttpServerExchanges.Responses.addHeader(theExchange, Headers.CONTENT_DISPOSITION, String.format("attachment; filename=\"export.%s\"", FILE_EXT.get(aType)));
                }

                // SPARQL results formats carry rows of bindings, so a graph result bound for one
                // of them is wrapped as a table with columns s, p and o. Tuple and boolean
                // results, and graph results sent in an RDF format, pass through unchanged, and
                // executeReadQuery still receives the GRAPH query type.
                if (isQueryResult(aObj, aType)) {
                    aObj = new GraphQueryResultAsTupleQueryResult((GraphQueryResult) aObj);
                }

                ProtocolUtils.executeReadQuery(theExchange, aQueryType, aType, aObj);
            }
        }
    }

    /**
     * True only for a GraphQueryResult paired with a media type in ProtocolUtils.SPARQL_TYPES; any
     * other result, including a tuple result, gives false.
     */
    private boolean isQueryResult(final Object thePayload, final MediaType theMediaType) {
        return thePayload instanceof GraphQueryResult && ProtocolUtils.SPARQL_TYPES.contains(theMediaType);
    }

    /**
     * Presents a GraphQueryResult as a TupleQueryResult, turning each statement into one row.
     * hasNext, next, close and remove all forward to the wrapped result, so rows are produced one
     * at a time as the caller iterates.
     */
    private final static class GraphQueryResultAsTupleQueryResult implements TupleQueryResult {

        private final GraphQueryResult mGraphQueryResult;
        private static final String S = "s";
        private static final String P = "p";
        private static final String O = "o";
        /**
         * The same fixed-size list serves as the column names for getBindingNames and for every
         * row built in next.
         */
        private static final List<String> BINDING_NAMES = Arrays.asList(S, P, O);

        public GraphQueryResultAsTupleQueryResult(final GraphQueryResult theGraphResult) {
            mGraphQueryResult = theGraphResult;
        }

        @Override
        public List<String> getBindingNames() throws QueryEvaluationException {
            return BINDING_NAMES;
        }

        @Override
        public void close() throws QueryEvaluationException {
            mGraphQueryResult.close();
        }

        @Override
        public boolean hasNext() throws QueryEvaluationException {
            return mGraphQueryResult.hasNext();
        }

        @Override
        public BindingSet next() throws QueryEvaluationException {
            final Statement aStmt = mGraphQueryResult.next();

            // The statement's context is not carried over: a statement with subject A, predicate B
            // and object C in graph G becomes the row s=A, p=B, o=C.
            return new ListBindingSet(BINDING_NAMES, aStmt.getSubject(), aStmt.getPredicate(), aStmt.getObject());
        }

        @Override
        public void remove() throws QueryEvaluationException {
            mGraphQueryResult.remove();
        }
    }
}
