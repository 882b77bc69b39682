/*
 * Serves the SPARQL update endpoint at the relative path update, for both GET and POST, and both
 * share one execution path. The request is turned into a query request, a database connection is
 * opened for it, and the query text is parsed against that connection. Only update queries are
 * executed; any other kind is rejected with an exception. The OpenAPI annotations describe
 * parameters and responses for generated documentation and do not affect execution.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.UpdateQuery;
import com.google.inject.Provider;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.executeUpdateQuery;
import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.getQueryRequest;
import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.parseQuery;

/**
 * Groups these operations under the SPARQL tag and, through the x-tagGroup extension, under a
 * Database tag group in the generated API description.
 */
@Tag(name = "SPARQL",
     description = "SPARQL Update Queries",
     extensions = {@Extension(
         name = "x-tagGroup", properties = {@ExtensionProperty(name = "name", value = "Database")})})
public final class SPARQLUpdate extends KernelHttpService {

	// Package-private, so instances are created from within this package; the provider goes to
	// KernelHttpService and is read back here through the inherited mKernel.
	SPARQLUpdate(Provider<Kernel> theProvider) {
		super(theProvider);
	}
	
	@Override
	public String toString() {
		return name();
	}

	@Nonnull
	@Override
	public String name() {
		return "SPARQL Update";
	}

	// GET takes the query and reasoning settings documented as parameters here, and its handling
	// is identical to POST.
	@GET
	@Path("update")
	@Operation(summary = "Perform SPARQL Update query",
	           parameters = {@Parameter(name = "query", ref= "query"),
	                         @Parameter(name = "reasoning", ref= "reasoning")},
	           responses =  {@ApiResponse(responseCode = "200", description = "Update query succeeded"),
	                         @ApiResponse(responseCode = "400",
	                                      description = "Invalid query sent",
	                                      content = @Content(mediaType = "application/json", schema = @Schema(ref = "GENERIC_RESPONSE_ERROR_MESSAGE")))})
	private void updateGet(final HttpServerExchange theExchange) {
		executeQuery(theExchange);
	}

	// POST accepts either a form-encoded body or a raw application/sparql-update body, as listed
	// in @Consumes.
	@POST
	@Path("update")
	@Consumes({"application/x-www-form-urlencoded", "application/sparql-update"})
	@Operation(summary = "Perform SPARQL Update query",
	           requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(required = true, content = {@Content(mediaType = "application/sparql-update", examples = @ExampleObject(name = "SPARQL_UPDATE", ref = "SPARQL_UPDATE")),
	                                                                                                            @Content(mediaType = "multipart/form-data", schema = @Schema(ref = "SPARQL_QUERY"))}),
	                responses = {@ApiResponse(responseCode = "200", description = "Update query succeeded"),
	                             @ApiResponse(responseCode = "400",
	                                          description = "Invalid query sent",
	                                          content = @Content(mediaType = "application/json", schema = @Schema(ref = "GENERIC_RESPONSE_ERROR_MESSAGE")))})
	private void updatePost(final HttpServerExchange theExchange) {
		executeQuery(theExchange);
	}

	private void executeQuery(final HttpServerExchange theExchange) {
		// The kernel is fetched from the provider on each request rather than held by the service.
		final ProtocolUtils.QueryRequest aQueryRequest = getQueryRequest(theExchange, mKernel.get());

		// try-with-resources closes the connection on every path, including the rejection below
		// and any failure while parsing or executing.
		try (DatabaseConnection aConn = openConnection(theExchange, aQueryRequest, true)) {
			Query aParseQuery = parseQuery(theExchange, aConn, aQueryRequest.getQuery());

			// The kind of query is only known after parsing, so the check comes here; a select or
			// other read query reaches the else branch with nothing executed.
			if (aParseQuery instanceof UpdateQuery) {
				UpdateQuery aQuery = (UpdateQuery) aParseQuery;
				executeUpdateQuery(theExchange, aConn, aQuery);
			}
			else {
				throw new IllegalArgumentException("Cannot execute read queries on update endpoint");
			}
		}
	}
}
