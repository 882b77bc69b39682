/*
 * Exposes HTTP endpoints under admin/permissions that read, add and delete role and user
 * permissions through the kernel's permission manager. The read endpoints pass a collection of
 * permissions to writePermissions, which renders it as a JSON object with a "permissions" array.
 * The add and delete endpoints share createPermission. It takes the principal name from the path
 * variable and validates the JSON body, then either returns a Permission or writes a 400 response
 * with a message and returns empty. The kernel is resolved from its provider on each request
 * rather than captured at construction.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.protocols.http.UrlUtil;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.io.JSON;
import com.drasator.http.server.undertow.HttpService;

import io.undertow.server.HttpServerExchange;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;

/**
 * Provides a REST API for managing role and user permissions
 */
@Path("admin/permissions")
public final class PermissionService implements HttpService, HTTPProtocol {

	private static final Logger LOGGER = LoggerFactory.getLogger(PermissionService.class);

	/**
	 * Resolved with get() inside every handler, so each request sees whatever kernel the provider
	 * supplies at that moment.
	 */
	private final Provider<Kernel> mKernel;

	@Inject
	PermissionService(final Provider<Kernel> theKernelProvider) {
		mKernel = theKernelProvider;
	}

	@Nonnull
	@Override
	public String name() {
		return "Permissions";
	}

	@GET
	@Path("role/{role}")
	@Produces({"application/json"})
	public void getRolePermissions(HttpServerExchange theExchange) {

		// The role name arrives already decoded from the path, so an encoded segment is looked up
		// by its plain form.
		final String aRole= ProtocolUtils.requiredDecodedParameter(theExchange, "role");

		writePermissions(theExchange, mKernel.get().getPermissionManager().getRolePerms(aRole));
	}

	@GET
	@Path("user/{user}")
	@Produces({"application/json"})
	public void getUserPermissions(HttpServerExchange theExchange) {
		String aUser = ProtocolUtils.requiredParameter(theExchange, "user");
		// Decoding is a separate step here, giving the same decoded name the role endpoint gets in
		// one call.
		aUser = UrlUtil.decodeUrl(aUser);

		writePermissions(theExchange, mKernel.get().getPermissionManager().getUserPerms(aUser));
	}

	@GET
	@Path("effective/user/{user}")
	@Produces({"application/json"})
	public void getEffectiveUserPermissions(HttpServerExchange theExchange) {
		String aUser = ProtocolUtils.requiredParameter(theExchange, "user");
		aUser = UrlUtil.decodeUrl(aUser);

		// Output has the same shape as getUserPermissions; only the permission-manager call
		// differs.
		writePermissions(theExchange, mKernel.get().getPermissionManager().getEffectiveUserPerms(aUser));
	}

	/**
	 * Builds a JSON body such as {"permissions":[{"action":<ActionType name>,"resource_type":<type
	 * id>,"resource":[names...]}]}. An empty collection yields {"permissions":[]}.
	 */
	private void writePermissions(final HttpServerExchange theExchange, final Collection<Permission> thePermissions) {
		final JsonArray aPermList = new JsonArray();
		thePermissions.forEach( thePermission -> {
			final JsonObject aPermObj = new JsonObject();
			aPermObj.add("action", new JsonPrimitive(thePermission.getActionType().name()));
			aPermObj.add("resource_type", new JsonPrimitive(thePermission.getResourceType().id()));
			final JsonArray aResources = new JsonArray();
			// Each resource name becomes a JSON string in the order getResourceNames returns them.
			thePermission.getResourceNames().stream().map(JsonPrimitive::new).forEach(aResources::add);
			aPermObj.add("resource", aResources);
			aPermList.add(aPermObj);
		});
		final JsonObject aObj = new JsonObject();
		aObj.add("permissions", aPermList);
		HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
	}

	@PUT
	@Path("role/{role}")
	@Consumes({"application/json"})
	public void addRolePermission(final HttpServerExchange theExchange) {
		// The path variable "role" supplies the principal that the permission is created for.
		final Optional<Permission> aPerm = createPermission(theExchange, "role");

		aPerm.ifPresent( thePerm -> {
			mKernel.get()
					.getPermissionManager()
						.addRolePerm(thePerm);
			// 201 is set only when a permission was built and stored; on a validation failure the
			// 400 written by createPermission stays.
			theExchange.setStatusCode(201);
		});
		theExchange.endExchange();
	}

	/**
	 * Checks run in a fixed order: JSON object, required keys, array shape, element kinds, action,
	 * resource type, resource syntax. The first failure writes its 400 message and returns empty,
	 * so later checks never see malformed input.
	 */
	private Optional<Permission> createPermission(final HttpServerExchange theExchange, final String theVar) {
		String aRole = ProtocolUtils.requiredDecodedParameter(theExchange, theVar);

		// The whole body is read as a string; a JSON array or primitive body fails the instanceof
		// test and is rejected.
		final JsonElement aParse = JSON.parse(HttpServerExchanges.Requests.toString(theExchange));
		if (!(aParse instanceof JsonObject)) {
			theExchange.setStatusCode(HTTP_BAD_REQUEST);
			HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"A JSON object is expected\"}");
			return Optional.empty();
		}
		final JsonObject aPermObj = (JsonObject) aParse;

		// Only the presence of the keys is checked here; their values are validated below.
		if (!aPermObj.has("action") || !aPermObj.has("resource_type") || !aPermObj.has("resource")) {
			theExchange.setStatusCode(HTTP_BAD_REQUEST);
			HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"'action', 'resource_type', and 'resource' are all required fields.\"}");
			return Optional.empty();
		}

		if (!aPermObj.get("resource").isJsonArray()) {
			theExchange.setStatusCode(HTTP_BAD_REQUEST);
			HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"'resource' should be an array of resource tokens.\"}");
			return Optional.empty();
		}

		final JsonArray aResourcesArray = aPermObj.get("resource").getAsJsonArray();
		// All elements must be primitives before any conversion, so the getAsString calls below
		// never run on a nested array or object.
		for (final JsonElement aArrayElem : aResourcesArray) {
			if (!aArrayElem.isJsonPrimitive()) {
				theExchange.setStatusCode(HTTP_BAD_REQUEST);
				HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"'resource' should be an array of resource tokens.\"}");
				return Optional.empty();
			}
		}
		final List<String> aResources = Lists.newArrayListWithCapacity(aResourcesArray.size());
		aResourcesArray.forEach(aArrayElem -> aResources.add(aArrayElem.getAsString()));

		final ActionType aAction = ActionType.fromString(aPermObj.get("action").getAsString());

		final SecurityResourceType aResourceType = Permissions.type(aPermObj.get("resource_type").getAsString());

		// A null from either lookup means the name was not recognised, and it is reported as a
		// 400.
		if (aAction == null) {
			theExchange.setStatusCode(HTTP_BAD_REQUEST);
			HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"invalid action type.\"}");
			return Optional.empty();
		}

		if (aResourceType == null) {
			theExchange.setStatusCode(HTTP_BAD_REQUEST);
			HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"invalid resource type.\"}");
			return Optional.empty();
		}

		// A resource passes if it is exactly "*", or if it starts with a letter or underscore
		// followed by letters, digits or any of _ / - @ . : \. For example "db_1:graph" passes,
		// while "1db" and "a b" are rejected. The first failing value is reported.
		final Optional<String> aBadResource = aResources.stream().filter(theResource -> !theResource.matches("^\\*$|^[A-Za-z_]{1}[A-Za-z0-9_/\\-\\@\\.:\\\\]*$")).findAny();

		if (aBadResource.isPresent()) {
			theExchange.setStatusCode(HTTP_BAD_REQUEST);
			// the rejected resource may contain quotes, so let gson escape it
			final JsonObject aMessage = new JsonObject();
			aMessage.addProperty("message", "invalid resource: '" + aBadResource.get() + "'.");
			HttpServerExchanges.Responses.writeJSON(theExchange, aMessage);
			return Optional.empty();
		}

		// The principal name is read from whichever path variable theVar named, so the same code
		// serves both roles and users.
		final Permission aPerm = Permissions.create(aRole,
				ActionType.fromString(aPermObj.get("action").getAsString()),
				Permissions.type(aPermObj.get("resource_type").getAsString()),
				aResources);

		return Optional.of(aPerm);
	}

	@PUT
	@Path("user/{user}")
	@Consumes({"application/json"})
	public void addUserPermission(final HttpServerExchange theExchange) {
		final Optional<Permission> aPerm = createPermission(theExchange, "user");

		aPerm.ifPresent( thePerm -> {
			mKernel.get()
					.getPermissionManager()
					.addUserPerm(thePerm);
			// Unlike addRolePermission, the exchange is ended here only on success.
			theExchange.setStatusCode(201).endExchange();
		});
	}

	@POST
	@Path("user/{user}/delete")
	@Consumes({"application/json"})
	public void deleteUserPermission(final HttpServerExchange theExchange) {
		// Deletion takes the same body format as addition, sent by POST to the .../delete path.
		final Optional<Permission> aPerm = createPermission(theExchange, "user");

		aPerm.ifPresent(thePerm -> {
			mKernel.get()
					.getPermissionManager()
					.deleteUserPerm(thePerm);
			theExchange.setStatusCode(201).endExchange();
		});
	}

	@POST
	@Path("role/{role}/delete")
	@Consumes({"application/json"})
	public void deleteRolePermission(final HttpServerExchange theExchange) {
		final Optional<Permission> aPerm = createPermission(theExchange, "role");

		aPerm.ifPresent(thePerm -> {
			mKernel.get()
					.getPermissionManager()
					.deleteRolePerm(thePerm);
			theExchange.setStatusCode(201).endExchange();
		});
	}
}
