/*
 * Implements SPARQL Graph Store style HTTP operations on a single graph, chosen by the "graph"
 * query parameter, with the default graph used when that parameter is absent. GET streams the
 * graph in a negotiated RDF format, PUT replaces its content, POST merges into it, DELETE clears
 * it and HEAD reports whether it exists. Each handler opens a database connection for the request
 * and closes it through try-with-resources. Writes run in a transaction that is rolled back before
 * the error is rethrown. contextExists is shared by all handlers and decides between 200, 201 and
 * 404.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.ReadQuery;
import com.google.common.collect.Iterables;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges.Responses;
import com.drasator.http.server.undertow.Router;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.QueryExecutionFailure;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.NQUADS_TYPE;
import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.parameterAsGraph;
import static com.drasator.common.undertow.HttpServerExchanges.Responses.addHeader;

@Tag(
	name = "Graph Store Protocol",
	description = "Operations on named graphs as detailed in https://www.w3.org/TR/sparql11-http-rdf-update/",
	extensions = @Extension(name = "x-tagGroup", properties = @ExtensionProperty(name = "name", value = "Database"))
)
public final class GraphStoreProtocol extends KernelHttpService {

    GraphStoreProtocol(final Provider<Kernel> kp) {
        super(kp);
    }

    @Override
    public String toString() {
        return name();
    }

    @Nonnull
    @Override
    public String name() {
        return "Graph Store Protocol";
    }

    @GET
    @Produces({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"})
    @Operation(
    	summary = "GET graph",
    	description = "Retrieves an RDF payload that is a serialization of the named graph paired with the graph IRI in the database",
    	parameters = {
    		@Parameter(
    			name = "graph",
    			in = ParameterIn.QUERY,
    			schema = @Schema(type = "string"),
    			description = "IRI of the named graph to retrieve"
    		),
    		@Parameter(
    			name = "default",
    			in = ParameterIn.QUERY,
    			description = "Include instead of 'graph' to operate on the default graph"
    		)
    	},
    	responses = @ApiResponse(
    		responseCode = "200",
    		ref = "NAMED_GRAPH"
    	)
    )
    public void getGraph(final HttpServerExchange theExchange) {
        // The connection closes when this block ends, before endExchange below. The exchange is
        // ended on both the 404 path and the streaming path.
        try (DatabaseConnection aConn = openConnection(theExchange, true)) {
            final Resource aGraph = parameterAsGraph(theExchange, "graph", aConn.getNamespaces())
                    .orElse(Contexts.DEFAULT); // must be the default graph when not provided
            final boolean isDefault = Contexts.DEFAULT.equals(aGraph);
            // a named graph that is not there answers 404, as HEAD does
            if (!contextExists(aConn, aGraph)) {
                Responses.contentLength(theExchange, 0L).setStatusCode(404).endExchange();
                return;
            }
            // The default graph is read with an unscoped pattern. A named graph is read with ?g
            // bound to the requested IRI, so only its statements are constructed.
            final String aQueryStr = isDefault
                                     ? "construct { ?s ?p ?o } where { ?s ?p ?o }"
                                     : "construct { ?s ?p ?o } where { graph ?g { ?s ?p ?o } }";
            final Query<GraphQueryResult> aQuery = aConn.graph(aQueryStr, "tag:drasator:api:");

            if (!isDefault) {
                aQuery.parameter("g", aGraph);
            }

            final Iterable<MediaType> aProducesList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);
            // Format negotiation takes the first media type the router accepted, falls back to
            // N-Quads when the list is empty, and also uses N-Quads when the MIME type has no
            // known RDF format. For example, Accept: text/turtle yields a Turtle writer.
            final RDFFormat aFormat = RDFFormats.forMime(Iterables.getFirst(aProducesList, NQUADS_TYPE).toString()).orElse(RDFFormats.NQUADS);


            // Undertow gives out the blocking output stream only after startBlocking, so this must
            // come before getOutputStream.
            theExchange.startBlocking();

            final RDFWriter aWriter = RDFWriters.to(theExchange.getOutputStream(),
                                                    aFormat,
                                                    WriterOptions.defaults()
                                                                 .set(WriterOptions.NAMESPACES, aConn.getNamespaces())).get();

            try (final GraphQueryResult aResult = aQuery.execute()) {

                // The status and headers are set before aWriter.start, because headers cannot
                // change once body bytes have been sent. The response is chunked because its
                // length is not known in advance.
                addHeader(theExchange, Headers.TRANSFER_ENCODING, "chunked")
                        .setStatusCode(200);
                Responses.contentType(theExchange, aFormat.defaultMimeType());

                aWriter.start();
                // Statements are written one at a time as the result yields them, so the whole
                // graph is never held in memory.
                aResult.forEachRemaining(aWriter::handle);
                aWriter.end();
            }

        }

        theExchange.endExchange();
    }

    @DELETE
    @Operation(
    	summary = "DELETE graph",
    	description = "Deletes the RDF graph content identified by either the request or encoded IRI",
    	parameters = {
    		@Parameter(
    			name = "graph",
    			in = ParameterIn.QUERY,
    			schema = @Schema(type = "string"),
    			description = "IRI of the named graph to delete"
    		),
    		@Parameter(
    			name = "default",
    			in = ParameterIn.QUERY,
    			description = "Include instead of 'graph' to operate on the default graph"
    		)
    	},
    	responses = @ApiResponse(
    		responseCode = "200",
    		description = "Graph deleted"
    	)
    )
    public void dropGraph(final HttpServerExchange theExchange) {
        try (DatabaseConnection aConn = openConnection(theExchange)) {
            final Resource aGraph = parameterAsGraph(theExchange, "graph", aConn.getNamespaces())
                    .orElse(Contexts.DEFAULT); // must be the default graph when not provided
            // For the default graph this is always true, so DELETE with no graph parameter clears
            // the default graph and answers 200.
            final boolean contextExisted = contextExists(aConn, aGraph);

            if (contextExisted) {
                // A transaction is opened only when there is something to clear. A missing named
                // graph goes straight to the 404 with no write.
                aConn.begin();

                try {
                    aConn.clearContext(aGraph);
                    aConn.commit();
                }
                catch (final Exception e) {
                    // The rollback runs before the rethrow so the transaction does not stay open
                    // when the connection closes, and the original exception still reaches the
                    // caller.
                    ProtocolUtils.rollbackQuietly(aConn);
                    throw e;
                }
            }

            Responses.contentLength(theExchange, 0L)
                     .setStatusCode(contextExisted ? 200 : 404)
                     .endExchange();
        }
    }

    @PUT
    @Consumes({"text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"})
    @Operation(
    	summary = "PUT graph",
    	description = "Stores the enclosed RDF payload as RDF graph content",
    	parameters = {
    		@Parameter(
    			name = "graph",
    			in = ParameterIn.QUERY,
    			schema = @Schema(type = "string"),
    			description = "IRI of the target named graph"
    		),
    		@Parameter(
    			name = "default",
    			in = ParameterIn.QUERY,
    			description = "Include instead of 'graph' to operate on the default graph"
    		)
    	},
    	requestBody = @RequestBody(ref = "NAMED_GRAPH"),
    	responses = {
    		@ApiResponse(
    			responseCode = "200",
    			description = "Graph overwritten"
    		),
    		@ApiResponse(
    			responseCode = "201",
    			description = "Graph created",
    			headers = @Header(name = "Location", schema = @Schema(type = "string", format = "URI"))
    		)
    	}
    )
    public void setGraph(final HttpServerExchange theExchange) {
        try (DatabaseConnection aConn = openConnection(theExchange)) {
            final Resource aGraph = parameterAsGraph(theExchange, "graph", aConn.getNamespaces())
                    .orElse(Contexts.DEFAULT); // must be the default graph when not provided
            // Checked before the transaction begins. The result decides both whether to clear the
            // graph and whether to answer 200 (replaced) or 201 (created).
            final boolean contextExisted = contextExists(aConn, aGraph);

            aConn.begin();

            try {
                // Clearing and adding happen in the same transaction, so a parse failure partway
                // through rolls back and the old content stays in place.
                if (contextExisted) {
                    aConn.clearContext(aGraph);
                }

                // The parsed statements are placed in aGraph and added one by one. The cast relies
                // on openConnection returning a TransactionalConnectableRWConnection here.
                ProtocolUtils.parseBody(theExchange, aGraph, ProtocolUtils.parserOptions(mKernel.get(), aConn.getName()))
                             .forEach(((TransactionalConnectableRWConnection) aConn)::add);
                aConn.commit();
            }
            catch (final Exception e) {
                ProtocolUtils.rollbackQuietly(aConn);
                throw e;
            }

            if (contextExisted) {
                Responses.contentLength(theExchange, 0L)
                         .setStatusCode(200);
            }
            else {
                Responses.contentLength(theExchange, 0L);
                // The Location header holds the graph's string form. The default graph never
                // reaches this branch, because contextExists is always true for it.
                Responses.addHeader(theExchange, Headers.LOCATION, aGraph.toString())
                         .setStatusCode(201);
            }

            theExchange.endExchange();
        } catch (IOException e) {
			// IOException from reading or parsing the body is rethrown unchecked, after the catch
			// inside has already rolled back.
			throw new UncheckedIOException(e);
		}

    }

    @POST
    @Consumes({"multipart/form-data", "text/turtle", "application/x-turtle", "application/rdf+xml", "application/n-triples", "text/plain", "application/ld+json", "text/n3", "application/trig", "application/x-trig", "application/trix", "application/n-quads", "text/x-nquads"})
    @Operation(
    	summary = "POST graph",
    	description = "Merges the enclosed RDF payload with the specified graph content",
    	parameters = {
    		@Parameter(
    			name = "graph",
    			in = ParameterIn.QUERY,
    			schema = @Schema(type = "string"),
    			description = "IRI of the target named graph"
    		),
    		@Parameter(
    			name = "default",
    			in = ParameterIn.QUERY,
    			description = "Include instead of 'graph' to operate on the default graph"
    		)
    	},
    	requestBody = @RequestBody(ref = "NAMED_GRAPH"),
    	responses = @ApiResponse(
    		responseCode = "200",
    		description = "Graph merged"
    	)
    )
    public void appendToGraph(final HttpServerExchange theExchange) {
        try (DatabaseConnection aConn = openConnection(theExchange)) {
            final Resource aGraph = parameterAsGraph(theExchange, "graph", aConn.getNamespaces())
                    .orElse(Contexts.DEFAULT); // must be the default graph when not provided
            // The configuration decides whether POST may create a graph. When the flag is false,
            // posting to a missing named graph creates it.
            final boolean contextShouldExist = mKernel.get().getConfiguration().get(DrasatorConfiguration.GRAPH_STORE_POST_EXISTS);

            if (contextShouldExist && !contextExists(aConn, aGraph)) {
                Responses.contentLength(theExchange, 0L)
                         .setStatusCode(404)
                         .endExchange();
            }
            else {
                try {
                    aConn.begin();
                    // No clear is done before adding, so the posted statements are merged with
                    // those already in the graph.
                    ProtocolUtils.parseBody(theExchange, aGraph, ProtocolUtils.parserOptions(mKernel.get(), aConn.getName()))
                                 .forEach(((TransactionalConnectableRWConnection) aConn)::add);
                    aConn.commit();
                }
                catch (final Exception e) {
                    ProtocolUtils.rollbackQuietly(aConn);
                    throw e;
                }

                Responses.sendOk(theExchange);
            }
        } catch (IOException e) {
			throw new UncheckedIOException(e);
		}
    }

    @HEAD
    @Operation(
    	summary = "HEAD graph",
    	description = "Test dereferenceable IRIs for validity and accessibility",
    	parameters = {
    		@Parameter(
    			name = "graph",
    			in = ParameterIn.QUERY,
    			schema = @Schema(type = "string"),
    			description = "IRI of the target named graph"
    		),
    		@Parameter(
    			name = "default",
    			in = ParameterIn.QUERY,
    			description = "Include instead of 'graph' to operate on the default graph"
    		)
    	},
    	responses = @ApiResponse(
    		responseCode = "200",
    		description = "Graph exists and is accessible"
    	)
    )
    public void checkGraph(final HttpServerExchange theExchange) {
        try (DatabaseConnection aConn = openConnection(theExchange)) {
            final Resource aGraph = parameterAsGraph(theExchange, "graph", aConn.getNamespaces())
                    .orElse(Contexts.DEFAULT); // must be the default graph when not provided
            final boolean contextExisted = contextExists(aConn, aGraph);

            // The answer depends only on existence, so an empty named graph gives a 404 just as a
            // graph that was never written does.
            if (contextExisted) {
                Responses.contentLength(theExchange, 0L).setStatusCode(200);
            }
            else {
                theExchange.setStatusCode(404);
            }

            theExchange.endExchange();
        }
    }

    // A null context, the default graph or a wildcard counts as existing without a query. Any
    // other graph exists only if the ASK finds at least one statement in it, so a graph IRI with
    // no statements returns false.
    private boolean contextExists(final DatabaseConnection theConn, final Resource theContext) throws QueryExecutionFailure, MalformedQuery {
        if (theContext == null || Contexts.isDefaultGraphOrWildcard(theContext)) {
            return true; // they exist by definition
        }

        final String aQuery = "ask { GRAPH ?g { ?s ?p ?o } }";
        final Query<BooleanQueryResult> aIndexQuery = theConn.createQuery(aQuery, "tag:drasator:api:");

        aIndexQuery.parameter("g", theContext);

        try (BooleanQueryResult aResult = aIndexQuery.execute()) {
            // hasNext is checked first so that an empty result gives false instead of failing on
            // next.
            return aResult.hasNext() && aResult.next();
        }
    }
}
