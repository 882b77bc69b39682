/*
 * Serves the admin/permissions endpoints that read, grant and revoke permissions for roles and
 * users. Read handlers take the role or user name from the path, ask the Kernel's permission
 * manager for the matching collection, and write it through writePermissions, which wraps the
 * array from serializePermissions in a "permissions" object. Every write handler goes through
 * createPermission. It validates the JSON body, writes a 400 reply itself when a check fails, and
 * returns a Permission only when all checks pass; the caller then hands it to the permission
 * manager and answers 201.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.protocols.http.UrlUtil;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.common.collect.Iterables;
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

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;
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

@Tag(name = "Permissions", description = "Operations on system permissions",
     extensions = @Extension(name = "x-tagGroup",
                             properties = @ExtensionProperty(name = "name", value = "Security")))
@Path("admin/permissions")
public final class PermissionService implements HttpService, HTTPProtocol {

    private static final Logger LOGGER = LoggerFactory.getLogger(PermissionService.class);
    private final Provider<Kernel> mKernel;

    @Inject
    PermissionService(Provider<Kernel> theKernelProvider) {
        mKernel = theKernelProvider;
    }

    @Override
    @Nonnull
    public String name() {
        return "Permissions";
    }

    @GET
    @Path("role/{role}")
    @Produces("application/json")
    @Operation(
            summary = "Get role permissions",
            description = "Get all permissions attributed to a given role",
            responses = @ApiResponse(responseCode = "200", ref = "PERMISSION_LIST")
    )
    public void getRolePermissions(HttpServerExchange theExchange) {
        // The role is read with the decoding parameter accessor. The user endpoints read the raw
        // segment and decode it with UrlUtil, so all three read endpoints pass the permission
        // manager a decoded name.
        String aRole = HttpServerExchanges.Requests.requiredDecodedParameter(theExchange, "role");
        writePermissions(theExchange, mKernel.get().getPermissionManager().getRolePerms(aRole));
    }

    @GET
    @Path("user/{user}")
    @Produces("application/json")
    @Operation(
            summary = "Get user permissions",
            description = "Get all permissions assigned to a given user",
            responses = @ApiResponse(responseCode = "200", ref = "PERMISSION_LIST")
    )
    public void getUserPermissions(HttpServerExchange theExchange) {
        String aUser = HttpServerExchanges.Requests.requiredParameter(theExchange, "user");
        // getUserPerms gives only the permissions granted to the user directly; the effective
        // endpoint below adds those that come from roles.
        aUser = UrlUtil.decodeUrl(aUser);
        writePermissions(theExchange, mKernel.get().getPermissionManager().getUserPerms(aUser));
    }

    @GET
    @Path("effective/user/{user}")
    @Produces("application/json")
    @Operation(
            summary = "Get effective user permissions",
            description =
                    "Get all permissions assigned to a given user as well as those granted by assigned roles",
            responses = @ApiResponse(responseCode = "200", ref = "PERMISSION_LIST")
    )
    public void getEffectiveUserPermissions(HttpServerExchange theExchange) {
        String aUser = HttpServerExchanges.Requests.requiredParameter(theExchange, "user");
        aUser = UrlUtil.decodeUrl(aUser);
        // The response has the same {"permissions": [...]} shape as the direct endpoints; only the
        // set returned by the permission manager differs.
        writePermissions(theExchange, mKernel.get().getPermissionManager().getEffectiveUserPerms(aUser));
    }

    // Maps each permission to {action, resource_type, resource}: action is the enum constant's
    // name, resource_type is the type's id(), and resource is an array of the resource names as
    // strings. An empty collection gives an empty array. The method is static and package-private,
    // so code in this package can call it without an instance.
    static JsonArray serializePermissions(Collection<Permission> thePermissions) {
        JsonArray aPermList = new JsonArray();
        thePermissions.forEach(thePermission -> {
            JsonObject aPermObj = new JsonObject();
            aPermObj.add("action", new JsonPrimitive(thePermission.getActionType().name()));
            aPermObj.add("resource_type", new JsonPrimitive(thePermission.getResourceType().id()));
            JsonArray aResources = new JsonArray();
            thePermission.getResourceNames().stream().map(JsonPrimitive::new).forEach(aResources::add);
            aPermObj.add("resource", aResources);
            aPermList.add(aPermObj);
        });
        return aPermList;
    }

    // Wraps the array as {"permissions": [...]}, so a role or user with no permissions gets
    // {"permissions": []}.
    private static void writePermissions(HttpServerExchange theExchange, Collection<Permission> thePermissions) {
        final JsonArray aPermList = serializePermissions(thePermissions);
        JsonObject aObj = new JsonObject();
        aObj.add("permissions", aPermList);
        HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
    }

    @PUT
    @Path("role/{role}")
    @Consumes("application/json")
    @Operation(
            summary = "Add Role Permission",
            description = "Add a permission to a specified role",
            requestBody = @RequestBody(
                    required = true,
                    ref = "PERMISSION"
            ),
            responses = {
                    @ApiResponse(responseCode = "201", description = "Permission added"),
                    @ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400")
            }
    )
    public void addRolePermission(HttpServerExchange theExchange) {
        // When validation fails, createPermission has already set 400 and written the message, so
        // 201 is set only on success; endExchange runs on both paths.
        Optional<Permission> aPerm = createPermission(theExchange, "role");
        aPerm.ifPresent(thePerm -> {
            mKernel.get().getPermissionManager().addRolePerm(thePerm);
            theExchange.setStatusCode(201);
        });
        theExchange.endExchange();
    }

    private Optional<Permission> createPermission(HttpServerExchange theExchange, String theParamName) {
        // The path parameter named by theParamName, role or user, becomes the grantee passed to
        // Permissions.create.
        String aRole = HttpServerExchanges.Requests.requiredDecodedParameter(theExchange, theParamName);
        JsonElement aParse = JSON.parse(HttpServerExchanges.Requests.toString(theExchange));
        // Anything other than a JSON object is rejected, including an array, a primitive or a null
        // parse result; instanceof is false for null, so no separate null check is needed.
        if (!(aParse instanceof JsonObject)) {
            theExchange.setStatusCode(400);
            HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"A JSON object is expected\"}");
            return Optional.empty();
        }
        JsonObject aPermObj = (JsonObject) aParse;
        // Key presence is checked before any type check, so a body missing any of the three keys
        // gets this one message whatever the other keys contain.
        if (!aPermObj.has("action") || !aPermObj.has("resource_type") || !aPermObj.has("resource")) {
            theExchange.setStatusCode(400);
            HttpServerExchanges.Responses.writeJSON(theExchange,
                                                  "{ \"message\" : \"'action', 'resource_type', and 'resource' are all required fields.\"}");
            return Optional.empty();
        }

        // resource must be an array of primitives only. Numbers and booleans pass this check and
        // become strings below: 5 becomes "5", which the name pattern later rejects because it
        // starts with a digit. An empty array passes every check and yields a permission with no
        // resource names.
        if (!aPermObj.get("resource").isJsonArray()
            || Iterables.any(aPermObj.get("resource").getAsJsonArray(), theElem -> !theElem.isJsonPrimitive())) {
            theExchange.setStatusCode(400);
            HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"'resource' should be an array of resource tokens.\"}");
            return Optional.empty();
        }

        final JsonArray aResourcesArray = aPermObj.get("resource").getAsJsonArray();
        final List<String> aResources = Lists.newArrayListWithCapacity(aResourcesArray.size());
        aResourcesArray.forEach(aArrayElem -> aResources.add(aArrayElem.getAsString()));
        // A non-primitive value, or a string the lookup answers with null, leaves the variable
        // null and the request is rejected. When both action and resource_type are bad, only the
        // action error is reported.
        ActionType aAction = aPermObj.get("action").isJsonPrimitive() ? ActionType.fromString(aPermObj.get("action").getAsString()) : null;
        SecurityResourceType aResourceType = aPermObj.get("resource_type").isJsonPrimitive() ? Permissions.type(aPermObj.get("resource_type").getAsString()) : null;
        if (aAction == null) {
            theExchange.setStatusCode(400);
            HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"invalid action type.\"}");
            return Optional.empty();
        }
        if (aResourceType == null) {
            theExchange.setStatusCode(400);
            HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"invalid resource type.\"}");
            return Optional.empty();
        }
        // Each token must be exactly "*", or a letter or underscore followed by letters, digits,
        // and the characters _ / # - @ . : or backslash. For example, "db1/orders" and "*" pass,
        // while "1db", "a b" and "a*" fail. findAny reports a single offending token, not all of
        // them.
        Optional<String> aBadResource = aResources.stream()
                .filter(theResource -> !theResource.matches("^\\*$|^[A-Za-z_]{1}[A-Za-z0-9_/#\\-\\@\\.:\\\\]*$"))
                .findAny();
        if (aBadResource.isPresent()) {
            theExchange.setStatusCode(400);
            final JsonObject aMessage = new JsonObject();
            aMessage.addProperty("message", "invalid resource: '" + aBadResource.get() + "'.");
            HttpServerExchanges.Responses.writeJSON(theExchange, aMessage);
            return Optional.empty();
        }
        // Reached only after every check passes; action and resource_type are looked up again from
        // the same validated strings, and the checked resource list is passed unchanged.
        final Permission aPerm =
                Permissions.create(aRole,
                                   ActionType.fromString(aPermObj.get("action").getAsString()),
                                   Permissions.type(aPermObj.get("resource_type").getAsString()),
                                   aResources);
        return Optional.of(aPerm);
    }

    @PUT
    @Path("user/{user}")
    @Consumes("application/json")
    @Operation(
            summary = "Add User Permission",
            description = "Grant a permission directly to a specified user",
            requestBody = @RequestBody(
                    required = true,
                    ref = "PERMISSION"
            ),
            responses = {
                    @ApiResponse(responseCode = "201", description = "Permission added"),
                    @ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400")
            }
    )
    public void addUserPermission(HttpServerExchange theExchange) {
        Optional<Permission> aPerm = createPermission(theExchange, "user");
        // The permission is granted to the user directly. The manager call, the 201 status and
        // endExchange all happen only when createPermission returned a permission.
        aPerm.ifPresent(thePerm -> {
            mKernel.get().getPermissionManager().addUserPerm(thePerm);
            theExchange.setStatusCode(201).endExchange();
        });
    }

    @POST
    @Path("user/{user}/delete")
    @Consumes("application/json")
    @Operation(
            summary = "Delete User Permission",
            description = "Revoke a permission from a given user",
            requestBody = @RequestBody(
                    required = true,
                    ref = "PERMISSION"
            ),
            responses = {
                    @ApiResponse(responseCode = "201", description = "Permission removed"),
                    @ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400")
            }
    )
    public void deleteUserPermission(HttpServerExchange theExchange) {
        Optional<Permission> aPerm = createPermission(theExchange, "user");
        // Revocation uses the same body validation as a grant, so the body must describe the
        // permission in the same form. Success is answered with 201, as for an add.
        aPerm.ifPresent(thePerm -> {
            mKernel.get().getPermissionManager().deleteUserPerm(thePerm);
            theExchange.setStatusCode(201).endExchange();
        });
    }

    @POST
    @Path("role/{role}/delete")
    @Consumes("application/json")
    @Operation(
            summary = "Delete Role Permission",
            description = "Remove a permission from a given role",
            requestBody = @RequestBody(
                    required = true,
                    ref = "PERMISSION"
            ),
            responses = {
                    @ApiResponse(responseCode = "201", description = "Permission removed"),
                    @ApiResponse(responseCode = "400", ref = "MALFORMED_REQUEST_400")
            }
    )
    public void deleteRolePermission(HttpServerExchange theExchange) {
        Optional<Permission> aPerm = createPermission(theExchange, "role");
        aPerm.ifPresent(thePerm -> {
            // Mirrors deleteUserPermission, with the {role} segment as the owner of the permission
            // to remove.
            mKernel.get().getPermissionManager().deleteRolePerm(thePerm);
            theExchange.setStatusCode(201).endExchange();
        });
    }
}
