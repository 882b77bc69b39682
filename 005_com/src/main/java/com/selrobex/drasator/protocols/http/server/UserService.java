/*
 * Exposes user administration over HTTP under admin/users: listing, creating and deleting users,
 * changing passwords, reading and setting the enabled flag, and managing each user's role list.
 * Every handler works on the raw Undertow exchange: it reads path values with
 * requiredDecodedParameter, parses any body with JSON.parse, and answers 400 for a non-object body
 * or a missing field before it calls into the user manager. The user and permission managers are
 * reached through a Kernel provider that is resolved on each call. Results go back as small JSON
 * objects, or as a bare status with the exchange ended; getUser merges several reads into one
 * document.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.Permission;
import com.google.common.collect.Lists;
import com.google.common.net.UrlEscapers;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges.Requests;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.RequestPriority;
import com.drasator.http.server.undertow.jaxrs.Priority;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.requiredDecodedParameter;
import static com.drasator.common.undertow.HttpServerExchanges.Responses.addHeader;
import static com.drasator.common.undertow.HttpServerExchanges.Responses.missingFieldJSON;
import static com.drasator.common.undertow.HttpServerExchanges.Responses.writeJSON;

@io.swagger.v3.oas.annotations.tags.Tag(name = "Users",
                                        description = "Operations on system users",
                                        extensions = @Extension(name = "x-tagGroup",
                                                                properties = @ExtensionProperty(name = "name",
                                                                                                value = "Security")))
@Path("admin/users")
public final class UserService implements HttpService, HTTPProtocol {

    // A provider rather than the Kernel itself; asKernel calls get() at each use, so the kernel is
    // looked up when a request runs, not when the service is injected.
    private final Provider<Kernel> mKernel;

    @Inject
	UserService(Provider<Kernel> theKernelProvider) {
		mKernel = theKernelProvider;
	}


	@Nonnull
    @Override
    public String name() {
        return "User Service";
    }

    @Operation(summary     = "List users",
               responses   = {
                                 @ApiResponse(responseCode = "200", ref = "USER_LIST")
                             })
    @GET
	@Produces("application/json")
	public void listUsers(HttpServerExchange theExchange) {
		// Each name from getAllUsers becomes a JSON string inside {"users": [...]}; for example,
		// users alice and bob give {"users":["alice","bob"]}, and no users give {"users":[]}.
		final JsonArray aUsers = new JsonArray();

		asKernel()
		.getUserManager()
		.getAllUsers()
		.stream()
		.map(JsonPrimitive::new)
		.forEach(aUsers::add);

		final JsonObject aObj = new JsonObject();
		aObj.add("users", aUsers);

		writeJSON(theExchange, aObj);
	}

	// Every handler reaches the managers through this; getUser calls it several times in one
	// request, and each call is a separate provider get.
	private Kernel asKernel() {
		return mKernel.get();
	}

    // Appends the string form of each element in order, so ["s","e","c"] and ["se","c"] both give
    // the chars s, e, c, and an empty array gives an empty char array; an element with no string
    // form makes getAsString throw.
    private char[] toCharArray(final JsonArray theArray) {
        final StringBuilder aBuilder = new StringBuilder();
        theArray.forEach(theElem -> aBuilder.append(theElem.getAsString()));
        return aBuilder.toString().toCharArray();
    }

    @Operation(
        summary         = "Add user",
        requestBody     = @RequestBody(content = {
            @Content(
                mediaType = MediaType.APPLICATION_JSON, schema = @io.swagger.v3.oas.annotations.media.Schema(ref = "USER_CREATE"))
        }),
        responses       = { @ApiResponse(responseCode = "201", description = "User created"),
                            @ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400")
                          })
    @POST
	@Consumes("application/json")
	public void addUser(HttpServerExchange theExchange) {
		// The whole body is read into one string before parsing.
		final String aInput = Requests.toString(theExchange);
		final JsonElement aElement = JSON.parse(aInput);
		// A parse result that is a JSON array, a primitive or null fails this instanceof test, so
		// only an object body goes on.
		if (!(aElement instanceof JsonObject)) {
			theExchange.setStatusCode(400);
			writeJSON(theExchange, "{ \"message\" : \"A JSON object is expected\"}");
			return;
		}
		final JsonObject aUserObj = (JsonObject) aElement;

		// Only these two fields are required; superuser is optional and checked separately below.
		if (!aUserObj.has("username") || !aUserObj.has("password")) {
			theExchange.setStatusCode(400);
			writeJSON(theExchange, "{ \"message\" : \"'username' and 'password' are required fields.\"}");
			return;
		}

		final String aUsername = aUserObj.get("username").getAsString();
		// superuser counts as false when it is absent, and password must be a JSON array of
		// strings here, whereas changePassword takes password as a single string.
		asKernel().getUserManager().addUser(aUsername,
				                                  aUserObj.has("superuser") && aUserObj.get("superuser").getAsBoolean(),
				                                  toCharArray(aUserObj.get("password").getAsJsonArray()));

		// The Location header joins the path-segment-escaped username to the request URI. For example, POST
		// /admin/users with "alice" gives /admin/users/alice.
		addHeader(theExchange, Headers.LOCATION, theExchange.getRequestURI() + "/" + UrlEscapers.urlPathSegmentEscaper().escape(aUsername));
		// The 201 response carries no body, only the Location header set above.
		theExchange.setStatusCode(201).endExchange();
	}

	// Does no work of its own and ends the exchange with Undertow's default status and an empty
	// body, so a success only shows that the request reached this handler.
	@Path("valid")
	@Priority(RequestPriority.ADMIN)
	@GET
	public void userValid(HttpServerExchange theExchange) {
		theExchange.endExchange();
	}

    @Operation(summary         = "Change user's password",
               requestBody     = @RequestBody(required = true,
                                              content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                                                 schema    = @io.swagger.v3.oas.annotations.media.Schema(ref = "USER_PASSWD"))),
               responses       = { @ApiResponse(responseCode = "200", description = "Password successfully changed"),
                                   @ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400")
                                 })
    @PUT
	@Produces("application/json")
	@Path("{user}/pwd")
	public void changePassword(HttpServerExchange theExchange) {
		// The {user} path segment in decoded form; the other {user} handlers read it the same way.
		final String aUser = requiredDecodedParameter(theExchange, "user");

		final JsonElement aJSON = JSON.parse(Requests.toString(theExchange));

		if (!(aJSON instanceof JsonObject)) {
			theExchange.setStatusCode(400);
			writeJSON(theExchange, "{ \"message\" : \"JsonObject expected\"}");
			return;
		}

		final JsonObject aObject = (JsonObject) aJSON;

		// Here password must be a single JSON string, which is split into chars with
		// String.toCharArray.
		if (!aObject.has("password")) {
			theExchange.setStatusCode(400);
			missingFieldJSON(theExchange, "password");
			return;
		}

		// No existence check is made on the user here; whatever happens for an unknown user is up
		// to the user manager.
		asKernel().getUserManager().changePassword(aUser, aObject.get("password").getAsString().toCharArray());

		theExchange.setStatusCode(200).endExchange();
	}

	@Operation(summary         = "Get user's roles",
               description     = "Retrieve a list of all roles explicitly assigned to a user",
			   responses       = { @ApiResponse(responseCode = "200", ref = "ROLE_LIST") })
	@GET
	@Produces("application/json")
	@Path("{user}/roles")
	public void getUserRoles(HttpServerExchange theExchange) {
		final String aUser = requiredDecodedParameter(theExchange, "user");

		// The roles come back as {"roles":[...]} through writeRoles.
		writeRoles(theExchange, asKernel().getUserManager().getUserRoles(aUser));
	}


	 // Same shape as listUsers but under the key "roles"; only getUserRoles calls it, and getUser
	 // builds its role array itself.
	 private void writeRoles(HttpServerExchange theExchange, Collection<String> theRoles) {
		final JsonArray aRoles = new JsonArray();
		theRoles.stream()
		        .map(JsonPrimitive::new)
		        .forEach(aRoles::add);

		final JsonObject aObj = new JsonObject();
		aObj.add("roles", aRoles);
		writeJSON(theExchange, aObj);
	 }

	 @Operation(summary         = "Set user's roles",
		        description     = "Overwrite the list of roles explicitly assigned to a user",
	            requestBody     = @RequestBody(required    = true,
				                               content     = @Content(mediaType = MediaType.APPLICATION_JSON,
					                                                      schema    = @io.swagger.v3.oas.annotations.media.Schema(ref = "ROLE_LIST"))),
				responses       = { @ApiResponse(responseCode = "200", description = "Roles successfully updated"),
						            @ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400")})
	 @PUT
	 @Consumes("application/json")
	 @Path("{user}/roles")
	 public void setUserRoles(HttpServerExchange theExchange) {
		final String aUser = requiredDecodedParameter(theExchange, "user");

		final JsonElement aJSON = JSON.parse(Requests.toString(theExchange));
		if (!(aJSON instanceof JsonObject)) {
			theExchange.setStatusCode(400);
			writeJSON(theExchange, "{ \"message\" : \"JsonObject expected\"}");
			return;
		}

		final JsonObject aObject = (JsonObject) aJSON;
		// roles must be present and be an array; a scalar or an object under "roles" gets the same
		// missing-field reply.
		if (!aObject.has("roles") || !aObject.get("roles").isJsonArray()) {
			theExchange.setStatusCode(400);
			missingFieldJSON(theExchange, "roles");
			return;
		}

		// Reads the array again from the original element, which is the same object as aObject.
		final JsonArray aArray = ((JsonObject) aJSON).get("roles").getAsJsonArray();
		final List<String> aRoles = Lists.newArrayListWithExpectedSize(aArray.size());
		// Each element goes through getAsString, so an element with no string form throws;
		// duplicates are kept as sent.
		aArray.forEach(aRole -> aRoles.add(aRole.getAsString()));

		// The list is passed whole to replace the user's explicit roles, so an empty array sends
		// an empty list.
		asKernel().getUserManager().setUserRoles(aUser, aRoles);
		theExchange.setStatusCode(200).endExchange();
	}

	 @Operation(summary      = "Remove role from user",
			    responses    = { @ApiResponse(responseCode = "204", description = "Role successfully removed") })
	 @DELETE
	 @Consumes("application/json")
	@Path("{user}/roles/{role}")
	public void removeUserRole(HttpServerExchange theExchange) {
		final String aUser = requiredDecodedParameter(theExchange, "user");
		final String aRole = requiredDecodedParameter(theExchange, "role");

		// The exchange ends with 204 as soon as deleteUserRole returns; no body is read even
		// though the handler is marked as consuming JSON.
		asKernel().getUserManager().deleteUserRole(aUser, aRole);

		theExchange.setStatusCode(204).endExchange();
	}

	@Operation(summary         = "Add role to user",
			   requestBody     = @RequestBody(required = true,
			                                  ref      = "ROLENAME"),
			   responses       = { @ApiResponse(responseCode = "204", description = "Role successfully added"),
					               @ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400")})
	@POST
	@Consumes("application/json")
	@Path("{user}/roles")
	public void addUserRole(HttpServerExchange theExchange) {
		final String aUser = requiredDecodedParameter(theExchange, "user");

		final JsonElement aJSON = JSON.parse(Requests.toString(theExchange));
		if (!(aJSON instanceof JsonObject)) {
			theExchange.setStatusCode(400);
			writeJSON(theExchange, "{ \"message\" : \"JsonObject expected\"}");
			return;
		}

		final JsonObject aObject = (JsonObject) aJSON;
		// There is no early return; the else branch keeps the user manager untouched when rolename
		// is missing.
		if (!aObject.has("rolename")) {
			theExchange.setStatusCode(400);
			missingFieldJSON(theExchange, "rolename");
		}
		else {
			// On success the reply is 204 with no body.
			asKernel().getUserManager().addUserRole(aUser, aObject.get("rolename").getAsString());
			theExchange.setStatusCode(204).endExchange();
		}
	}

    @Operation(summary     = "User enabled",
               description = "Return whether or not a user is enabled (active) in the system",
               responses = @ApiResponse(responseCode = "200",
               content = @Content(mediaType = MediaType.APPLICATION_JSON,
               schema = @io.swagger.v3.oas.annotations.media.Schema(ref = "ENABLED"))))
	@GET
	@Produces("application/json")
	@Path("{user}/enabled")
	public void userEnabled(HttpServerExchange theExchange) {
		final String aUser = requiredDecodedParameter(theExchange, "user");
		final JsonObject aObj = new JsonObject();
		// The reply is one boolean, for example {"enabled":true}.
		aObj.addProperty("enabled", asKernel().getUserManager().isUserEnabled(aUser));
		writeJSON(theExchange, aObj);
	}

    @Operation(summary     = "User is Superuser",
               description = "Return whether or not a user is a Superuser",
               responses = @ApiResponse(responseCode = "200",
               content = @Content(mediaType = MediaType.APPLICATION_JSON,
               schema = @io.swagger.v3.oas.annotations.media.Schema(ref = "SUPERUSER"))))
	@GET
	@Produces("application/json")
	@Path("{user}/superuser")
	public void isSuper(HttpServerExchange theExchange) {
		final String aUser = requiredDecodedParameter(theExchange, "user");
		final JsonObject aObj = new JsonObject();
		// The reply is one boolean, for example {"superuser":false}.
		aObj.addProperty("superuser", asKernel().getUserManager().isSuperUser(aUser));
		writeJSON(theExchange, aObj);
	}

    @Operation(summary     = "Enable/Disable User",
               requestBody = @RequestBody(required = true,
               content     = @Content(mediaType = MediaType.APPLICATION_JSON,
                                      schema    = @io.swagger.v3.oas.annotations.media.Schema(ref = "ENABLED"))),
               responses   = { @ApiResponse(responseCode = "200", description = "Flag set"),
                               @ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400") })
	@PUT
	@Produces("application/json")
	@Path("{user}/enabled")
	public void setUserEnabled(HttpServerExchange theExchange) {
		final String aUser = requiredDecodedParameter(theExchange, "user");

		final JsonElement aJSON = JSON.parse(Requests.toString(theExchange));
		if (!(aJSON instanceof JsonObject)) {
			theExchange.setStatusCode(400);
			writeJSON(theExchange, "{ \"message\" : \"JsonObject expected\"}");
			return;
		}

		final JsonObject aObject = (JsonObject) aJSON;
		// enabled must be a JSON primitive; arrays, objects and JSON null are refused here.
		if (!aObject.has("enabled") || !aObject.get("enabled").isJsonPrimitive()) {
			theExchange.setStatusCode(400);
			missingFieldJSON(theExchange, "enabled");
			return;
		}

		// Gson's getAsBoolean reads a string through Boolean.parseBoolean, so {"enabled":"true"}
		// enables the user while {"enabled":"yes"} or {"enabled":1} sets false.
		asKernel().getUserManager().setUserEnabled(aUser, ((JsonObject) aJSON).get("enabled").getAsBoolean());
		theExchange.setStatusCode(200).endExchange();
	}

    @Operation(summary     = "Delete User",
            responses   = { @ApiResponse(responseCode = "204", description = "User deleted") })
    @DELETE
	@Path("{user}")
	public void deleteUser(HttpServerExchange theExchange) {
		final String aUser = requiredDecodedParameter(theExchange, "user");
		asKernel().getUserManager().deleteUser(aUser);
		// Answers 204 with no body once deleteUser returns.
		theExchange.setStatusCode(204).endExchange();
	}

    @Operation(summary     = "Get User",
               description = "Retrieve attributes, roles, and permissions of a User",
               responses = @ApiResponse(responseCode = "200",
               content = @Content(mediaType = MediaType.APPLICATION_JSON,
               schema = @io.swagger.v3.oas.annotations.media.Schema(ref = "USER"))))
    @GET
	@Produces("application/json")
	@Path("{user}")
	public void getUser(HttpServerExchange theExchange) {
		final String aUser = requiredDecodedParameter(theExchange, "user");
		// The reply combines enabled, superuser, roles and permissions in one object, each read
		// from the managers separately.
		final JsonObject aObj = new JsonObject();

		// Add enabled flag
		aObj.addProperty("enabled", asKernel().getUserManager().isUserEnabled(aUser));

		// Add superuser flag
		aObj.addProperty("superuser", asKernel().getUserManager().isSuperUser(aUser));

		//Add roles
		final JsonArray aRoles = new JsonArray();
		// Role names are added as JSON strings in the order the user manager returns them.
		asKernel().getUserManager().getUserRoles(aUser).forEach(aRoles::add);
		aObj.add("roles", aRoles);

		// Add permissions
		final JsonArray aPermissions = new JsonArray();
        // The explicit permissions are fetched once, before the loop, and used only to set each
        // entry's explicit flag.
        final Collection<Permission> aExplicitPerms = asKernel().getPermissionManager().getUserPerms(aUser);
		// Each effective permission becomes {"action", "resource_type", "resource":[...],
		// "explicit"}, so the list shows the full effective set.
		asKernel().getPermissionManager()
		          .getEffectiveUserPerms(aUser)
		          .forEach(thePermission -> {
			          JsonObject aPermObj = new JsonObject();
			          // action is the enum constant name of the action type, and resource_type is
			          // the resource type's id.
			          aPermObj.add("action", new JsonPrimitive(thePermission.getActionType().name()));
			          aPermObj.add("resource_type", new JsonPrimitive(thePermission.getResourceType().id()));
					  JsonArray aResources = new JsonArray();
			          thePermission.getResourceNames()
					               .stream()
			                       .map(JsonPrimitive::new)
			                       .forEach(aResources::add);
			          aPermObj.add("resource", aResources);
					  // explicit is true only when the effective permission is contained in the
					  // explicit collection, which depends on Permission's equality; an effective
					  // permission missing from that collection is reported with explicit false.
					  aPermObj.addProperty("explicit", aExplicitPerms.contains(thePermission));
					  aPermissions.add(aPermObj);
		          });
		aObj.add("permissions", aPermissions);


		writeJSON(theExchange, aObj);
	}
}
