/*
 * Serves the admin HTTP endpoints under admin/queries: it lists, shows and kills running queries,
 * and it lists, adds, updates and deletes stored queries. Each handler gets the Kernel from the
 * provider on every call, reads the route parameter or body from the exchange, and then calls the
 * query manager or the stored-query collection. Stored-query bodies go through parseStoredQueries,
 * which chooses JSON or RDF by the request content type. Stored-query output goes through
 * writeStoredQueries, which chooses JSON or RDF from the Accept list the router attached. Running
 * queries are always written as JSON through the static toJSON converters.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.ImmutableStoredQuery;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.StoredQueryIO;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges.Requests;
import com.drasator.common.undertow.HttpServerExchanges.Responses;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.RequestPriority;
import com.drasator.http.server.undertow.Router;
import com.drasator.http.server.undertow.jaxrs.Priority;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.io.ParserOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Tag(name = "Queries", description = "Operations relating to queries running on the server", extensions = @Extension(name = "x-tagGroup", properties = @ExtensionProperty(name = "name", value = "Server")))
@Path("admin/queries")
public final class QueryService implements HttpService, HTTPProtocol {
	
	// Resolved with get() in each handler rather than once at construction, so every request uses
	// whatever Kernel the provider hands out at that moment.
	private final Provider<Kernel> mKernel;
	
	public QueryService(final Provider<Kernel> theProvider) {
		mKernel = theProvider;
	}
	
	@Override
	@Nonnull
	public String name() {
		return "Query Service";
	}
	
	@GET
	@Produces("application/json")
	@Priority(RequestPriority.ADMIN)
	@Operation(
			summary = "List queries",
			description = "Get a list of all running queries",
			responses =
				@ApiResponse(responseCode = "200", ref = "QUERY_LIST")
	)
	public void listQueries(final HttpServerExchange theExchange) {
		JsonObject aObj = new JsonObject();
		// The three-argument collect builds one JsonArray: add appends each converted query, and
		// addAll merges partial arrays if the stream is ever split.
		JsonArray aQueries = mKernel.get().getQueryManager()
		                            .getAllQueries()
		                            .stream()
		                            .map(QueryService::toJSON)
		                            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
		aObj.add("queries", aQueries);
		Responses.writeJSON(theExchange, aObj);
	}
	
	@GET
	@Path("{name}")
	@Produces(value = "application/json")
	@Priority(RequestPriority.ADMIN)
	@Operation(
			summary = "Get query",
			description = "Get details of a specific query",
			parameters = @Parameter(ref = "name_query"),
			responses = {
					@ApiResponse(responseCode = "200", ref = "QUERY_LIST"),
					@ApiResponse(responseCode = "404", ref = "NAME_QUERY_404")
			}
	)
	public void getQuery(final HttpServerExchange theExchange) {
		// The name is read without decoding, unlike the stored-query routes, which use
		// requiredDecodedParameter.
		final String aQuery = ProtocolUtils.requiredParameter(theExchange, "name");
		Responses.writeJSON(theExchange, toJSON(mKernel.get().getQueryManager().getQuery(aQuery)));
	}
	
	@DELETE
	@Path("{name}")
	@Priority(RequestPriority.ADMIN)
	@Operation(
			summary = "Kill query",
			parameters = @Parameter(ref = "name_query"),
			responses = {
					@ApiResponse(responseCode = "204", description = "Query killed"),
					@ApiResponse(responseCode = "404", ref = "NAME_QUERY_404")
			}
	)
	public void killQuery(final HttpServerExchange theExchange) {
		final String aQuery = ProtocolUtils.requiredParameter(theExchange, "name");
		mKernel.get().getQueryManager().killQuery(aQuery);
		// No body is written, so the exchange is ended directly once the status is set.
		theExchange.setStatusCode(204).endExchange();
	}
	
	@DELETE
	@Path("{query/db}")
	@Priority(RequestPriority.ADMIN)
	@Operation(
			summary = "Kill query for database",
			responses = @ApiResponse(responseCode = "204", description = "Query killed"),
			hidden = true
	)
	public void cancelQueryForDatabase(final HttpServerExchange theExchange) {
		ProtocolUtils.requiredParameter(theExchange, "query/db");
		
		theExchange.setStatusCode(204).endExchange();
	}
	
	// Flattens a running query into a JSON object; status is written as the enum constant name,
	// and the other fields are copied as the getters return them.
	private static JsonObject toJSON(final QueryInfo theQuery) {
		JsonObject aObj = new JsonObject();
		aObj.addProperty("query", theQuery.getQuery());
		aObj.addProperty("queryType", theQuery.getQueryType());
		aObj.addProperty("db", theQuery.getDB());
		aObj.addProperty("endTime", theQuery.getEndTime());
		aObj.addProperty("startTime", theQuery.getStartTime());
		aObj.addProperty("id", theQuery.getID());
		aObj.addProperty("kernelId", theQuery.getKernelID());
		aObj.addProperty("timeout", theQuery.getTimeout());
		aObj.addProperty("user", theQuery.getUser());
		aObj.addProperty("reasoning", theQuery.isReasoningEnabled());
		aObj.addProperty("reasoningSchema", theQuery.getReasoningSchema());
		aObj.addProperty("status", theQuery.getStatus().name());
		return aObj;
	}

	@Deprecated
	private static JsonObject toJSON(final StoredQuery theQuery) {
		JsonObject aObj = new JsonObject();
		aObj.addProperty("name", theQuery.getName());
		aObj.addProperty("description", theQuery.getDescription());
		aObj.addProperty("creator", theQuery.getCreator());
		aObj.addProperty("database", theQuery.getDatabase());
		aObj.addProperty("query", theQuery.getQuery());
		aObj.addProperty("shared", theQuery.isShared());
		aObj.addProperty("reasoning", theQuery.isReasoning());
		return aObj;
	}

	@Deprecated
	private static JsonObject toJSON(final Iterator<StoredQuery> theQueries) {
		JsonArray aQueries = new JsonArray();
		theQueries.forEachRemaining(theQuery -> aQueries.add(toJSON(theQuery)));

		JsonObject aObj = new JsonObject();
		aObj.add("queries", aQueries);
		return aObj;
	}
	
	private static List<StoredQuery> parseStoredQueries(final HttpServerExchange theExchange) {
		// A request with no Content-Type header is treated as Turtle, so it takes the RDF branch.
		final MediaType aMediaType = Requests.contentType(theExchange).orElse(ProtocolUtils.TURTLE_TYPE);
		
		if (MediaType.APPLICATION_JSON_TYPE.isCompatible(aMediaType)) {
			JsonElement aParse = JSON.parse(Requests.toString(theExchange));
			
			// A JSON array or a primitive is rejected, so one JSON request can carry exactly one
			// stored query, while an RDF body may describe several.
			if (!(aParse instanceof JsonObject)) {
				// Thrown outside the try below, so it reaches the caller as an
				// IllegalArgumentException and is not wrapped.
				throw new IllegalArgumentException("A JSON object is expected");
			}
			
			return ImmutableList.of(parseStoredQuery((JsonObject) aParse));
		}

		else {
			try {
				// The RDF reader consumes the request body as a stream, which Undertow allows only
				// after the exchange has been switched to blocking mode.
				theExchange.startBlocking();
				Set<Statement> aStatements = ProtocolUtils.readGraph(theExchange, ParserOptions.strict());
				return StoredQueryIO.fromRDF(aStatements);
			} catch (Exception e) {
				// Any parse or conversion failure in the RDF branch is wrapped in
				// DrasatorException, including runtime exceptions.
				throw new DrasatorException(e);
			}
		}
	}

	@Deprecated
	private static StoredQuery parseStoredQuery(final JsonObject theObject) {
		ImmutableStoredQuery.Builder aBuilder = ImmutableStoredQuery.builder();

		if (!theObject.has("name")) {
			throw new IllegalArgumentException("\"name\" is a required parameter");
		}
		// getAsString and getAsBoolean below are applied to whatever element is present, so a
		// field of the wrong JSON type fails here instead of being ignored.
		aBuilder.name(theObject.get("name").getAsString());

		// Optional fields are set only when present; the builder's defaults apply otherwise.
		if (theObject.has("description")) {
			aBuilder.description(theObject.get("description").getAsString());
		}

		if (!theObject.has("query")) {
			throw new IllegalArgumentException("\"query\" is a required parameter");
		}
		aBuilder.query(theObject.get("query").getAsString());

		if (theObject.has("creator")) {
			aBuilder.creator(theObject.get("creator").getAsString());
		}

		if (theObject.has("database")) {
			aBuilder.database(theObject.get("database").getAsString());
		}

		if (theObject.has("shared")) {
			aBuilder.shared(theObject.get("shared").getAsBoolean());
		}

		if (theObject.has("reasoning")) {
			aBuilder.reasoning(theObject.get("reasoning").getAsBoolean());
		}

		return aBuilder.build();
	}

	@GET
	@Path("stored")
	@Produces({
			MediaType.APPLICATION_JSON,
			"text/turtle",
			"application/x-turtle",
			"application/rdf+xml",
			"application/n-triples",
			MediaType.TEXT_PLAIN,
			"application/ld+json",
			"text/n3",
			"application/trig",
			"application/x-trig",
			"application/trix",
			"application/n-quads",
			"text/x-nquads",
	})
	@Operation(
			summary = "List stored queries",
			responses = @ApiResponse(responseCode = "200", ref = "STORED_QUERIES")
	)
	public void listStoredQueries(final HttpServerExchange theExchange) {
		writeStoredQueries(theExchange, mKernel.get().getStoredQueries());
	}

	private void writeStoredQueries(HttpServerExchange theExchange, Iterable<StoredQuery> theQueries) {
		// The ACCEPTS list comes from the router's content negotiation and is read as an
		// attachment, not parsed again from the header.
		final Iterable<MediaType> aAcceptsList = theExchange.getAttachment(Router.RoutingResult.ACCEPTS);
		// Iterables.all is true for an empty list, so no negotiated types means JSON. For example,
		// an Accept of application/json gives JSON, while application/json followed by text/turtle
		// gives RDF, because text/turtle fails the check.
		final boolean acceptsOnlyJson = Iterables.all(aAcceptsList, MediaType.APPLICATION_JSON_TYPE::isCompatible);

		if (acceptsOnlyJson) {
			Responses.writeJSON(theExchange, toJSON(theQueries.iterator()));
		}

		else {
			// The writer callback serialises every query in the iterable using the default
			// namespace prefixes.
			Responses.writeRDF(theExchange, Namespaces.DEFAULT,
					theWriter -> StoredQueryIO.toRDF(theQueries, false, theWriter));
		}
	}

	@POST
	@Path("stored")
	@Consumes({
			MediaType.APPLICATION_JSON,
			"text/turtle",
			"application/x-turtle",
			"application/rdf+xml",
			"application/n-triples",
			MediaType.TEXT_PLAIN,
			"application/ld+json",
			"text/n3",
			"application/trig",
			"application/x-trig",
			"application/trix",
			"application/n-quads",
			"text/x-nquads",
	})
	@Operation(
			summary = "Add stored query",
			requestBody = @RequestBody(ref = "STORED_QUERY"),
			responses = {
					@ApiResponse(responseCode = "204", description = "Stored query added"),
					@ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400"),
					@ApiResponse(responseCode = "422", description = "Stored query already exists")
			}
	)
	public void addStoredQuery(final HttpServerExchange theExchange) {
		// Parsing happens before the kernel is touched, so a malformed body changes nothing.
		final List<StoredQuery> aQueries = parseStoredQueries(theExchange);
		final StoredQueries aStoredQueries = mKernel.get().getStoredQueries();

		// Queries are added one at a time; the loop does not undo earlier adds if a later add
		// throws.
		for (StoredQuery aStoredQuery : aQueries) {
			aStoredQueries.add(aStoredQuery);
		}

		theExchange.setStatusCode(204).endExchange();
	}

	@PUT
	@Path("stored")
	@Consumes({
			MediaType.APPLICATION_JSON,
			"text/turtle",
			"application/x-turtle",
			"application/rdf+xml",
			"application/n-triples",
			MediaType.TEXT_PLAIN,
			"application/ld+json",
			"text/n3",
			"application/trig",
			"application/x-trig",
			"application/trix",
			"application/n-quads",
			"text/x-nquads",
	})
	@Operation(
			summary = "Update stored query",
			description = "Add stored query, overwriting if a query with that name already exists",
			requestBody = @RequestBody(ref = "STORED_QUERY"),
			responses = {
					@ApiResponse(responseCode = "204", description = "Stored query updated"),
					@ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400")
			}
	)
	public void updateStoredQuery(final HttpServerExchange theExchange) {
		final List<StoredQuery> aQueries = parseStoredQueries(theExchange);
		final StoredQueries aStoredQueries = mKernel.get().getStoredQueries();

		for (StoredQuery aStoredQuery : aQueries) {
			// update is used instead of add, so an existing query with the same name is replaced
			// rather than rejected.
			aStoredQueries.update(aStoredQuery);
		}

		theExchange.setStatusCode(204).endExchange();
	}

	@GET
	@Path("stored/{name}")
	@Produces({
			MediaType.APPLICATION_JSON,
			"text/turtle",
			"application/x-turtle",
			"application/rdf+xml",
			"application/n-triples",
			MediaType.TEXT_PLAIN,
			"application/ld+json",
			"text/n3",
			"application/trig",
			"application/x-trig",
			"application/trix",
			"application/n-quads",
			"text/x-nquads",
	})
	@Operation(
			summary = "Get stored query",
			parameters = @Parameter(ref = "name_stored_query"),
			responses = {
					@ApiResponse(responseCode = "200", ref = "STORED_QUERIES"),
					@ApiResponse(responseCode = "404", ref = "NAME_STORED_QUERY_404")
			}
	)
	public void getStoredQuery(final HttpServerExchange theExchange) {
		// Decoded, so names containing encoded characters in the path match the stored name.
		String aQuery = ProtocolUtils.requiredDecodedParameter(theExchange, "name");

		StoredQuery aStoredQuery = mKernel.get().getStoredQueries().get(aQuery);
		// Wrapped as a one-element iterable so the same negotiation and JSON or RDF writers as the
		// list route apply.
		writeStoredQueries(theExchange, Collections.singleton(aStoredQuery));
	}

	@DELETE
	@Path("stored/{name}")
	@Operation(
			summary = "Delete stored query",
			parameters = @Parameter(ref = "name_stored_query"),
			responses = {
					@ApiResponse(responseCode = "204", description = "Query deleted"),
					@ApiResponse(responseCode = "404", ref = "NAME_STORED_QUERY_404")
			}
	)
	public void deleteStoredQuery(final HttpServerExchange theExchange) {
		String aQuery = ProtocolUtils.requiredDecodedParameter(theExchange, "name");

		mKernel.get().getStoredQueries().remove(aQuery);
		theExchange.setStatusCode(204).endExchange();
	}

	@DELETE
	@Path("stored")
	@Operation(
			summary = "Delete all stored queries",
			responses = @ApiResponse(responseCode = "204", description = "All stored queries deleted")
	)
	public void clearAllStoredQueries(final HttpServerExchange theExchange) {
		// Removes every stored query in one call and needs no body or parameters.
		mKernel.get().getStoredQueries().clear();
		theExchange.setStatusCode(204).endExchange();
	}
}
