/*
 * Serves admin endpoints under admin/roles for listing, adding and deleting roles and for listing
 * the users who hold a role. Each handler gets the Kernel from the injected provider on every
 * request, calls its role manager, and answers with JSON or an empty status response. Adding a
 * role validates the JSON body itself and answers 400 with a message instead of throwing.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.Kernel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges.Requests;
import com.drasator.common.undertow.HttpServerExchanges.Responses;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Tag(name = "Roles", description = "Operations on system roles", extensions = @Extension(name = "x-tagGroup", properties = @ExtensionProperty(name = "name", value = "Security")))
@Path("admin/roles")
public final class RoleService implements HttpService, HTTPProtocol {
	
	// Read through get() on each request, so the Kernel is not captured at construction.
	private final Provider<Kernel> mKernel;
	
	@Inject
	RoleService(final Provider<Kernel> theKernelProvider) {
		mKernel = theKernelProvider;
	}
	
	@Override
	@Nonnull
	public String name() {
		return "Role Service";
	}

	@GET
	@Produces("application/json")
	@Operation(
			summary = "List Roles",
			description = "Get the names of all roles in the system",
			responses =
				@ApiResponse(responseCode = "200", ref = "ROLE_LIST")
	)
	public void listRoles(final HttpServerExchange theExchange) {
		final JsonArray aRoles = new JsonArray();
		// Each role name becomes a JSON string primitive, so the result is an array of plain names
		// under "roles".
		mKernel.get().getRoleManager().getAllRoles().stream()
		                            .map(JsonPrimitive::new)
		                            .forEach(aRoles::add);
		JsonObject aObj = new JsonObject();
		aObj.add("roles", aRoles);
		Responses.writeJSON(theExchange, aObj);
	}
    
	@POST
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Operation(
			summary = "Add role",
			requestBody = @RequestBody(required = true, ref = "ROLENAME"),
			responses = {
					@ApiResponse(responseCode = "201", description = "Role added"),
					@ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400")
			}
	)
	public void addRole(final HttpServerExchange theExchange) {
		String aInput = Requests.toString(theExchange);

		final JsonElement aElement = JSON.parse(aInput);

		// Arrays, primitives and JSON null fail this check and are answered with 400 before the
		// role manager is called.
		if (!(aElement instanceof JsonObject)) {
			theExchange.setStatusCode(400);
			Responses.writeJSON(theExchange, "{ \"message\" : \"A JSON object is expected\"}");
			return;
		}
		
		final JsonObject aRoleObj = (JsonObject) aElement;
		
		// a rolename field is required
		if (!aRoleObj.has("rolename")) {
			theExchange.setStatusCode(400);
			Responses.writeJSON(theExchange, "{ \"message\" : \"'rolename' is a required fields.\"}");
			return;
		}

		// Only the rolename field is read; any other fields in the object are ignored.
		final String aRoleName = aRoleObj.get("rolename").getAsString();
		mKernel.get().getRoleManager().addRole(aRoleName);
		// The Location header is the request URI with the role name appended as it is; for
		// example, a POST to /admin/roles with rolename reader yields /admin/roles/reader.
		Responses.addHeader(theExchange, Headers.LOCATION, theExchange.getRequestURI() + "/" + aRoleName)
		         .setStatusCode(201)
		         .endExchange();
	}
	
	@DELETE
	@Path("{role}")
	@Operation(
			summary = "Delete role",
			parameters = @Parameter(name = "force", in = ParameterIn.QUERY, description = "Whether to force delete if role is assigned to users", schema = @Schema(type = "boolean")),
			responses = @ApiResponse(responseCode = "204", description = "Role deleted")
	)
	public void deleteRole(final HttpServerExchange theExchange) {
		final String aRole = ProtocolUtils.requiredDecodedParameter(theExchange, "role");
		// Boolean.parseBoolean gives true only for "true" in any letter case, so values such as
		// "1" or "yes", and an absent parameter, all mean false.
		final boolean aIsForce = Requests.parameter(theExchange, "force")
				.map(Boolean::parseBoolean)
		                                 .orElse(false);
		
		mKernel.get().getRoleManager().deleteRole(aRole, aIsForce);
		theExchange.setStatusCode(204).endExchange();
	}
	
	@GET
	@Path(value = "/{role}/users")
	@Produces(value = MediaType.APPLICATION_JSON)
	@Operation(
			summary = "Get users with role",
			description = "Returns a list of all users that have a specific role",
			responses =
				@ApiResponse(responseCode = "200", ref = "USER_LIST")
	)
	public void getUsersWithRole(final HttpServerExchange theExchange) {
		final String aRole = ProtocolUtils.requiredDecodedParameter(theExchange, "role");
		final JsonArray aUsers = new JsonArray();
		// Each user name is wrapped as a JSON string and collected under "users".
		mKernel.get().getRoleManager().getUsersWithRole(aRole).stream()
		                              .map(JsonPrimitive::new)
		                              .forEach(aUsers::add);
		final JsonObject aObj = new JsonObject();
		aObj.add("users", aUsers);
		Responses.writeJSON(theExchange, aObj);
	}
}
