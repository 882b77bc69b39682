/*
 * Turns each administrative operation on databases, users, roles, permissions, running queries and
 * the server itself into an HTTP request under "<base URL>/admin/", sends it through the inherited
 * execute method, and reads the reply. connect builds an HttpContext for the given credentials,
 * checks it against the server, and packs it with an AuthToken and the client options into a
 * SPECMessageContext. Every other operation takes that context back and pulls the HttpContext out
 * through HttpClientImpl.httpContext, so connect has to run first. Request bodies are JSON built
 * by the admin options classes or by Gson from a map. Replies are drained, read for their
 * "message" field, read as a named JSON array of strings, or parsed into a typed options object.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.common.protocols.rpc.AuthToken;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.SPECMessageContext;
import com.selrobex.drasator.protocols.http.UrlUtil;
import com.selrobex.drasator.protocols.http.admin.CreateDBOptions;
import com.selrobex.drasator.protocols.http.admin.CreateRoleOptions;
import com.selrobex.drasator.protocols.http.admin.CreateUserOptions;
import com.selrobex.drasator.protocols.http.admin.EnabledOptions;
import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
import com.selrobex.drasator.protocols.http.admin.MetadataOptions;
import com.selrobex.drasator.protocols.http.admin.PermissionsOptions;
import com.selrobex.drasator.protocols.http.admin.QueryInfoOptions;
import com.selrobex.drasator.protocols.http.admin.QueryListingOptions;
import com.selrobex.drasator.protocols.http.admin.RoleListingOptions;
import com.selrobex.drasator.protocols.http.admin.SetOfflineOptions;
import com.selrobex.drasator.protocols.http.admin.SetUserPasswordOptions;
import com.selrobex.drasator.protocols.http.admin.SuperUserOptions;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.openrdf.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of {@link com.selrobex.drasator.protocols.http.client.HttpAdminClient} as defined in the SPEC.</p>
 *
 */
public final class HttpAdminClientImpl extends BaseHttpClient implements HttpAdminClient {

    /**
     * Used only for debug output: the file list of a multipart upload and the JSON that create
     * sends.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(HttpAdminClientImpl.class);

    /**
     * Guava function that turns one JSON array element into its string form for
     * convertToStringCollection; the elements are expected to be JSON primitives such as strings.
     */
    private static final Function<JsonElement, String> STRING_CONVERTER = new Function<JsonElement, String>() {
        @Override
        public String apply(final JsonElement theElement) {
            return theElement.getAsString();
        }
    };

    /**
     * A single header instance, added to each request built by the executeHttp* helpers, asking
     * for a JSON reply, which the response readers below then parse.
     */
    private final Header acceptHeader = new BasicHeader("Accept", "application/json");


    /**
     * Package-private; it only hands the URL and options to the base class, and no request is sent
     * until connect is called.
     */
    HttpAdminClientImpl(final URL theURL, final Options theOptions) {
        super(theURL, theOptions);
    }

    /**
     * The credentials are checked before the context is returned, so bad credentials fail here
     * rather than on the first admin call. The returned context holds both the AuthToken, whose
     * username changePassword later compares against, and the HttpContext that every other method
     * sends with.
     */
    @Override
    public SPECMessageContext connect(final String theUser, final char[] thePW) throws ClientException {

        final HttpContext aContext = buildHttpContext(theUser, thePW);

        assertContextUserValid(aContext);

        return SPECMessageContext.newBuilder()
                                 .auth(AuthToken.create(theUser, thePW))
                                 .setAll(getOptions())
                                 .set(HttpOptions.HTTP_CONTEXT, aContext)
                                 .build();
    }

    /**
     * Sends a GET to admin/users/valid and drains the body without reading it, so the outcome
     * rests on how execute treats the status of the reply.
     */
    private void assertContextUserValid(final HttpContext theContext) throws ClientException {
        final HttpResponse theResponse = executeHttpGet("users/valid", theContext, "User is valid");
        consumeResponse(theResponse);
    }

    private URI uri(final String thePath) {

        try {
            return new URI(getURL() + "/" + "admin" + "/" + thePath);
        } catch (URISyntaxException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds a GET for the admin path with the Accept header and sends it with the caller's
     * context; the response is returned unread for the caller to consume or parse.
     */
    private HttpResponse executeHttpGet(final String thePath, final HttpContext theContext, final String theAction) throws ClientException {

        final HttpGet aGet = get(uri(thePath), Options.empty());

        aGet.addHeader(acceptHeader);

        return execute(aGet, theContext, theAction);
    }

    /**
     * Sends a PUT with JSON headers; the body is the JSON object's text encoded as UTF-8. When
     * theJsonObj is null the request still carries the JSON Content-Type but has no entity, as in
     * copy, migrate, backup, restore, online and optimize. An IOException from the try block is
     * wrapped in a ClientException.
     */
    private HttpResponse executeHttpPut(final String thePath, final JsonObject theJsonObj, final HttpContext theContext, final String theAction) throws ClientException {
        final HttpPut aPut = put(uri(thePath), Options.empty());

        aPut.addHeader(acceptHeader);
        aPut.addHeader(new BasicHeader("Content-Type", "application/json"));

        try {

            if (theJsonObj != null) {
                final StringEntity aEntity = new StringEntity(theJsonObj.toString(), "UTF-8");

                aPut.setEntity(aEntity);
            }

            return execute(aPut, theContext, theAction);
        }
        catch (IOException e) {
            throw new ClientException(e);
        }
    }

    /**
     * Same as executeHttpPut but sends a POST; shutdown passes a null body, so its request has no
     * entity.
     */
    private HttpResponse executeHttpPost(final String thePath, final JsonObject theJsonObj, final HttpContext theContext, final String theAction) throws ClientException {
        final HttpPost aPost = post(uri(thePath), Options.empty());

        aPost.addHeader(acceptHeader);
        aPost.addHeader(new BasicHeader("Content-Type", "application/json"));

        try {

            if (theJsonObj != null) {
                final StringEntity aEntity = new StringEntity(theJsonObj.toString(), "UTF-8");

                aPost.setEntity(aEntity);
            }

            return execute(aPost, theContext, theAction);
        }
        catch (IOException e) {
            throw new ClientException(e);
        }
    }

    /**
     * No Content-Type header is set here, because the multipart entity supplies its own type and
     * boundary. A body is attached only when both the JSON and the file array are non-null, so
     * create passes an empty array rather than null when no files go up, and the JSON part is
     * still sent.
     */
    private HttpResponse executeHttpPostMultipart(final String thePath, final JsonObject theJsonObj, final File[] theFiles, final HttpContext theContext, final String theAction) throws ClientException {

        try {
            final HttpPost aPost = post(uri(thePath), Options.empty());

            aPost.addHeader(acceptHeader);

            if (theJsonObj != null && theFiles != null) {

                // Browser-compatible mode builds the multipart body the way a web form upload
                // would.
                final MultipartEntity aMultiEntry= new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                // The JSON part is named "root" and encoded with the platform default charset,
                // unlike the UTF-8 bodies of the PUT and POST helpers.
                aMultiEntry.addPart("root", new StringBody(theJsonObj.toString(), "application/json", Charset.defaultCharset()));

                // Each part is named by the file's simple name, which is the key create puts in
                // the JSON when copying to the server; two files with the same name from different
                // directories would give two parts with the same name.
                for (final File aFile : theFiles) {
                    if (LOGGER.isDebugEnabled()) {
                        // Logs whether each file exists, before the FileBody is built for it.
                        LOGGER.debug("File: " + aFile.getName() + " [" + aFile.exists() + "]");
                    }
                    aMultiEntry.addPart(aFile.getName(), new FileBody(aFile));
                }

                aPost.setEntity(aMultiEntry);
            }

            return execute(aPost, theContext, theAction);
        }
        catch(final IOException e) {
            throw new ClientException(e);
        }
    }

    /**
     * Builds a DELETE with the Accept header and no body; any parameters must already be in
     * thePath as a query string.
     */
    private HttpResponse executeHttpDelete(final String thePath, final HttpContext context, final String theAction) throws ClientException {
        final HttpDelete aDel = delete(uri(thePath), Options.empty());

        aDel.addHeader(acceptHeader);

        return execute(aDel, context, theAction);
    }

    /**
     * Drains the reply body when only the call's outcome matters; an IOException while reading it
     * becomes a ClientException.
     */
    private static void consumeResponse(final HttpResponse theResponse) throws ClientException {
        try {
            ApacheHttp.HttpResponses.consume(theResponse);
        }
        catch (IOException e) {
            throw new ClientException(e);
        }
    }

    /**
     * Reads the body as text, parses it as JSON and returns the string under "message"; for
     * example {"message":"done"} yields "done". A body that is not a JSON object fails the cast,
     * and a missing "message" key fails on the null. Both, like a parse error, are wrapped in a
     * ClientException, while a ClientException already thrown inside is rethrown unchanged.
     */
    private static String returnStringResponseFromMessage(final HttpResponse theResponse) throws ClientException {

        try {
            final String aString = ApacheHttp.Entities.toString(theResponse.getEntity());
            JsonObject aObj = (JsonObject) new GsonBuilder().disableHtmlEscaping().create().fromJson(aString, JsonElement.class);
            return aObj.get("message").getAsString();
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    /**
     * Reads the body as text and hands it with the target class to JsonSerializableOptions, whose
     * constructor does the parsing; callers then use getObject(). Failures are wrapped the same
     * way as in returnStringResponseFromMessage.
     */
    private <T extends JsonOptionsObject> JsonSerializableOptions<T> parseResponseAsJson(final HttpResponse theResponse, final Class<T> theClass) throws ClientException {

        try {
            final String aResult = ApacheHttp.Entities.toString(theResponse.getEntity());
            return new JsonSerializableOptions<T>(aResult, theClass);
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, ClientException.class);
            throw new ClientException(e);
        }
    }

    /**
     * Copies the array into a new ArrayList in the array's order, so the result does not depend on
     * the JsonArray afterwards; an empty array gives an empty list. theArray must not be null.
     */
    private static Collection<String> convertToStringCollection(final JsonArray theArray) {
        return Lists.newArrayList(Iterators.transform(theArray.iterator(), STRING_CONVERTER));
    }

    /**
     * Sends a GET to admin/databases and returns the names in the reply's "databases" array. The
     * request is built here directly rather than through executeHttpGet, so the Accept header is
     * not added to it.
     */
    @Override
    public Collection<String> list(final SPECMessageContext theContext) throws ClientException {

        final HttpResponse theResponse = execute(get(uri("databases"), Options.empty()), HttpClientImpl.httpContext(theContext), "List databases");

        final JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("databases");

        return convertToStringCollection(aResult);
    }

    /**
     * POSTs a JSON body holding only the role name to admin/roles, then drains the reply.
     */
    @Override
    public void addRole(final SPECMessageContext theContext, final String theRole) throws ClientException {
        final CreateRoleOptions aRoleOptions = new CreateRoleOptions();
        aRoleOptions.setRolename(theRole);
        final HttpResponse aResponse = executeHttpPost("roles", aRoleOptions.toJsonObject(), HttpClientImpl.httpContext(theContext), "add role");

        consumeResponse(aResponse);
    }

    /**
     * The action is sent as the enum constant's name() and the resource type as its id(); the same
     * three fields make up the body of addUserPerm, deleteRolePerm and deleteUserPerm. Granting
     * uses PUT on permissions/role/<name>, while revoking POSTs to the same path with "/delete"
     * appended.
     */
    @Override
    public void addRolePerm(final SPECMessageContext theContext, final String theRolename, final ActionType theActionType, final SecurityResourceType theResourceType, final String theResourceName) throws ClientException {
        final PermissionsOptions aPermOptions = new PermissionsOptions();
        aPermOptions.setAction(theActionType.name());
        aPermOptions.setResourceType(theResourceType.id());
        aPermOptions.setResource(theResourceName);

        final HttpResponse theResponse = executeHttpPut("permissions/role/" + UrlUtil.encodeUrl(theRolename), aPermOptions.toJsonObject(), HttpClientImpl.httpContext(theContext), "Add Role Permission");

        consumeResponse(theResponse);
    }

    /**
     * POSTs the username, the superuser flag and the password to admin/users, then drains the
     * reply.
     */
    @Override
    public void addUser(final SPECMessageContext theContext, final String theUsername, final boolean theSuperuser, final char[] thePassword) throws ClientException {

        final CreateUserOptions aUserOptions = new CreateUserOptions();
        aUserOptions.setSuperuser(theSuperuser);
        aUserOptions.setUsername(theUsername);
        aUserOptions.setPassword(thePassword);

        final HttpResponse theResponse = executeHttpPost("users", aUserOptions.toJsonObject(), HttpClientImpl.httpContext(theContext), "Add User");

        consumeResponse(theResponse);
    }

    /**
     * Same body as addRolePerm, sent with PUT to permissions/user/<encoded username>.
     */
    @Override
    public void addUserPerm(final SPECMessageContext theContext, final String theUsername, final ActionType theActionType, final SecurityResourceType theResourceType, final String theResourceName) throws ClientException {
        final PermissionsOptions aPermOptions = new PermissionsOptions();
        aPermOptions.setAction(theActionType.name());
        aPermOptions.setResourceType(theResourceType.id());
        aPermOptions.setResource(theResourceName);

        final HttpResponse theResponse = executeHttpPut("permissions/user/" + UrlUtil.encodeUrl(theUsername), aPermOptions.toJsonObject(), HttpClientImpl.httpContext(theContext), "Add User Permission");

        consumeResponse(theResponse);
    }

    /**
     * The new password is turned into a String for the JSON body and PUT to users/<name>/pwd.
     */
    @Override
    public SPECMessageContext changePassword(final SPECMessageContext theContext, final String theUsername, final char[] theNewPassword) throws ClientException {
        final SetUserPasswordOptions aOptions = new SetUserPasswordOptions();
        aOptions.setPassword(new String(theNewPassword));

        final HttpResponse theResponse = executeHttpPut("users/" + UrlUtil.encodeUrl(theUsername) + '/' + "pwd", aOptions.toJsonObject(), HttpClientImpl.httpContext(theContext), "Change Password");

        consumeResponse(theResponse);

        // If the changed user is the one this context signs in as, the old credentials would no
        // longer match, so a new context is built with a fresh AuthToken and HttpContext. For any
        // other user the given context is returned unchanged. The comparison is case-sensitive.
        if (theContext.getAuth().getUsername().equals(theUsername)) {
            return theContext.toBuilder()
                             .auth(AuthToken.create(theUsername, theNewPassword))
                             .set(HttpOptions.HTTP_CONTEXT, buildHttpContext(theUsername, theNewPassword))
                             .build();
        }

        return theContext;
    }

    /**
     * The target name goes in a "to" query parameter formatted by ApacheHttp.Parameters, with no
     * body; the server's "message" text is returned.
     */
    @Override
    public String copy(final SPECMessageContext theContext, final String theDbToCopy, final String theTarget) throws ClientException {
        final HttpResponse theResponse = executeHttpPut("databases/" + UrlUtil.encodeUrl(theDbToCopy) + '/' + "copy" + '?' + ApacheHttp.Parameters.format("to", theTarget), null, HttpClientImpl.httpContext(theContext), "Copy database");

        return returnStringResponseFromMessage(theResponse);
    }

    /**
     * Each file becomes its own single-entry map from a file key to the resource's string value,
     * or to null when the resource is null. The list follows the iteration order of
     * toFilesToBulkLoad, and an empty map gives an empty list.
     */
    @Override
    public String create(final SPECMessageContext theContext, final String theName, final Metadata theDbOptions, final Map<File, Resource> toFilesToBulkLoad, final boolean theCopyToServer) throws ClientException {

        final List<Map<String, String>> aFileList = Lists.newArrayList();
        final List<File> aFiles = Lists.newArrayList();

        for (final Map.Entry<File, Resource> anEntry : toFilesToBulkLoad.entrySet()) {
            final Map<String, String> aFileMap = Maps.newHashMap();
            // With theCopyToServer the key is the simple name, which matches the multipart part
            // name; otherwise the absolute path is sent and no file is uploaded. For example
            // /data/a.ttl with context urn:g gives {"a.ttl":"urn:g"} and one part named "a.ttl",
            // or {"/data/a.ttl":"urn:g"} and no parts.
            aFileMap.put(theCopyToServer ? anEntry.getKey().getName() : anEntry.getKey().getAbsolutePath(),
                         anEntry.getValue() != null ? anEntry.getValue().stringValue() : null);
            aFileList.add(aFileMap);
            aFiles.add(anEntry.getKey());
        }

        final CreateDBOptions aOptions = new CreateDBOptions(new MetadataOptions(theDbOptions), aFileList, theCopyToServer);
        aOptions.setDBName(theName);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending json: {}", aOptions.toJsonString());
        }

        // The empty array, rather than null, keeps executeHttpPostMultipart attaching the JSON
        // "root" part when files are not copied.
        final HttpResponse theResponse = executeHttpPostMultipart("databases", aOptions.toJsonObject(), (theCopyToServer ? aFiles.toArray(new File[aFiles.size()]) : new File[0]), HttpClientImpl.httpContext(theContext), "Create database");

        return returnStringResponseFromMessage(theResponse);
    }

    /**
     * The force flag goes as a query parameter, so deleting role r1 with force on sends DELETE to
     * roles/r1?force=true.
     */
    @Override
    public void deleteRole(final SPECMessageContext theContext, final String theRole, final boolean isForce) throws ClientException {
        final HttpResponse theResponse = executeHttpDelete("roles/" + UrlUtil.encodeUrl(theRole) + "?force=" + isForce, HttpClientImpl.httpContext(theContext), "Delete role");

        consumeResponse(theResponse);
    }

    /**
     * Revokes by POSTing the permission body to permissions/role/<encoded name>/delete rather than
     * by sending a DELETE.
     */
    @Override
    public void deleteRolePerm(final SPECMessageContext theContext, final String theRolename, final ActionType theActionType, final SecurityResourceType theResourceType, final String theResourceName) throws ClientException {
        final PermissionsOptions aPermOptions = new PermissionsOptions();
        aPermOptions.setAction(theActionType.name());
        aPermOptions.setResourceType(theResourceType.id());
        aPermOptions.setResource(theResourceName);

        final HttpResponse theResponse = executeHttpPost("permissions/role/" + UrlUtil.encodeUrl(theRolename) + "/delete", aPermOptions.toJsonObject(), HttpClientImpl.httpContext(theContext), "Delete Role Permission");

        consumeResponse(theResponse);
    }

    /**
     * Sends a DELETE to users/<encoded name> and drains the reply.
     */
    @Override
    public void deleteUser(final SPECMessageContext theContext, final String theUsername) throws ClientException {
        final HttpResponse theResponse = executeHttpDelete("users/" + UrlUtil.encodeUrl(theUsername), HttpClientImpl.httpContext(theContext), "Delete User");

        consumeResponse(theResponse);
    }

    @Override
    public void deleteUserPerm(final SPECMessageContext theContext, final String theUsername, final ActionType theActionType, final SecurityResourceType theResourceType, final String theResourceName) throws ClientException {
        final PermissionsOptions aPermOptions = new PermissionsOptions();
        aPermOptions.setAction(theActionType.name());
        aPermOptions.setResourceType(theResourceType.id());
        aPermOptions.setResource(theResourceName);

        final HttpResponse theResponse = executeHttpPost("permissions/user/" + UrlUtil.encodeUrl(theUsername) + '/' + "delete", aPermOptions.toJsonObject(), HttpClientImpl.httpContext(theContext), "Delete User Permission");

        consumeResponse(theResponse);
    }

    /**
     * Sends a DELETE to databases/<encoded name> and returns the server's "message" text.
     */
    @Override
    public String drop(final SPECMessageContext theContext, final String theDb) throws ClientException {
        final HttpResponse theResponse = executeHttpDelete("databases/" + UrlUtil.encodeUrl(theDb), HttpClientImpl.httpContext(theContext), "Drop database");

        return returnStringResponseFromMessage(theResponse);
    }

    /**
     * Asks for options by PUTting a JSON object whose keys are the wanted option names, each with
     * an empty value; for example ["a","b"] gives {"a":"","b":""}, and a repeated name collapses
     * into one key. The cast holds because Gson turns a Map into a JSON object. The reply is
     * parsed into MetadataOptions.
     */
    @Override
    public Metadata get(final SPECMessageContext theContext, final String theDb, final Collection<String> theOptionNames) throws ClientException {

        final Map<String, String> aOptionsMap = Maps.newHashMap();
        for (final String anOption : theOptionNames) {
            aOptionsMap.put(anOption, "");
        }

        final HttpResponse theResponse = executeHttpPut("databases/" + UrlUtil.encodeUrl(theDb) + '/' + "options", (JsonObject) new GsonBuilder().create().toJsonTree(aOptionsMap), HttpClientImpl.httpContext(theContext), "Get Options");

        final JsonSerializableOptions<MetadataOptions> aResult = parseResponseAsJson(theResponse, MetadataOptions.class);

        return aResult.getObject().getMetadata();
    }

    /**
     * The listing methods from here to getUsersWithRole all GET an admin path and return the named
     * array from the reply object: "roles" here, "users" for getAllUsers and getUsersWithRole,
     * "permissions" for the three permission listings, and "roles" for getUserRoles.
     */
    @Override
    public Collection<String> getAllRoles(final SPECMessageContext theContext) throws ClientException {

        final HttpResponse theResponse = executeHttpGet("roles", HttpClientImpl.httpContext(theContext), "List Roles");
        final JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("roles");

        return convertToStringCollection(aResult);
    }

    @Override
    public Collection<String> getAllUsers(final SPECMessageContext theContext) throws ClientException {

        final HttpResponse theResponse = executeHttpGet("users", HttpClientImpl.httpContext(theContext), "List Users");
        final JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("users");

        return convertToStringCollection(aResult);
    }

    /**
     * Lists the effective permissions of a user from permissions/effective/user/<name>, a separate
     * path from the permissions/user/<name> listing in getUserPerms.
     */
    @Override
    public Collection<String> getEffectiveUserPerms(final SPECMessageContext theContext, final String theUsername) throws ClientException {

        final HttpResponse theResponse = executeHttpGet("permissions/effective/user/" + UrlUtil.encodeUrl(theUsername), HttpClientImpl.httpContext(theContext), "Get Effective User Permissions");

        final JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("permissions");

        return convertToStringCollection(aResult);
    }

    @Override
    public Collection<String> getRolePerms(final SPECMessageContext theContext, final String theRoleName) throws ClientException {
        final HttpResponse theResponse = executeHttpGet("permissions/role/" + UrlUtil.encodeUrl(theRoleName), HttpClientImpl.httpContext(theContext), "Get Role Permissions");
        final JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("permissions");

        return convertToStringCollection(aResult);
    }

    @Override
    public Collection<String> getUserPerms(final SPECMessageContext theContext, final String theUsername) throws ClientException {
        final HttpResponse theResponse = executeHttpGet("permissions/user/" + UrlUtil.encodeUrl(theUsername), HttpClientImpl.httpContext(theContext), "Get User Permissions");
        final JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("permissions");

        return convertToStringCollection(aResult);
    }

    @Override
    public Collection<String> getUserRoles(final SPECMessageContext theContext, final String theUsername) throws ClientException {

        final HttpResponse theResponse = executeHttpGet("users/" + UrlUtil.encodeUrl(theUsername) + '/' + "roles", HttpClientImpl.httpContext(theContext), "Get user roles");
        final JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("roles");

        return convertToStringCollection(aResult);
    }

    @Override
    public Collection<String> getUsersWithRole(final SPECMessageContext theContext, final String theRole) throws ClientException {

        final HttpResponse theResponse = executeHttpGet("roles/" + UrlUtil.encodeUrl(theRole) + '/' + "users", HttpClientImpl.httpContext(theContext), "Get users with role");
        final JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("users");

        return convertToStringCollection(aResult);
    }

    /**
     * Parses the reply into SuperUserOptions and returns its superuser flag.
     */
    @Override
    public boolean isSuperUser(final SPECMessageContext theContext, final String theUsername) throws ClientException {
        final HttpResponse theResponse = executeHttpGet("users/" + UrlUtil.encodeUrl(theUsername) + '/' + "superuser", HttpClientImpl.httpContext(theContext), "Is Super User");
        final JsonSerializableOptions<SuperUserOptions> aSuperUserBox = parseResponseAsJson(theResponse, SuperUserOptions.class);

        return aSuperUserBox.getObject().isSuperuser();
    }

    /**
     * Parses the reply into EnabledOptions; setUserEnabled sends the same type to the same path
     * with PUT.
     */
    @Override
    public boolean isUserEnabled(final SPECMessageContext theContext, final String theUsername) throws ClientException {
        final HttpResponse theResponse = executeHttpGet("users/" + UrlUtil.encodeUrl(theUsername) + '/' + "enabled", HttpClientImpl.httpContext(theContext), "Is User Enabled");
        final JsonSerializableOptions<EnabledOptions> aEnabledBox = parseResponseAsJson(theResponse, EnabledOptions.class);

        return aEnabledBox.getObject().isEnabled();
    }

    /**
     * PUTs with no body to databases/<name>/migrate and returns the server's "message" text.
     */
    @Override
    public String migrate(final SPECMessageContext theContext, final String theDb) throws ClientException {
        final HttpResponse theResponse = executeHttpPut("databases/" + UrlUtil.encodeUrl(theDb) + '/' + "migrate", null, HttpClientImpl.httpContext(theContext), "Migrate");

        return returnStringResponseFromMessage(theResponse);
    }

    /**
     * Without a backup file no query string is added; with one, its absolute path goes in a "to"
     * parameter, so only the path travels and no file content is sent.
     */
    @Override
    public String backup(final SPECMessageContext theContext, final String theDb, final File theBackup) throws ClientException {
        final HttpResponse theResponse = executeHttpPut("databases/" + UrlUtil.encodeUrl(theDb) + '/' + "backup" + (theBackup != null ? ('?' + ApacheHttp.Parameters.format("to", theBackup.getAbsolutePath())) : ""), null, HttpClientImpl.httpContext(theContext), "Backup");

        return returnStringResponseFromMessage(theResponse);
    }

    /**
     * "from" and "force" are always sent, and "name" only when theName is non-null; for example
     * restoring /b/db1 with overwrite and no name gives restore?from=/b/db1&force=true, with the
     * values encoded by ApacheHttp.Parameters.
     */
    @Override
    public String restore(final SPECMessageContext theContext, final File theBackup, final boolean theOverwrite, final String theName) throws ClientException {

        final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
        aBuilder.parameter("from", theBackup.getAbsolutePath());
        aBuilder.parameter("force", theOverwrite);
        if (theName != null) {
            aBuilder.parameter("name", theName);
        }

        final HttpResponse theResponse = executeHttpPut("restore" + '?' + ApacheHttp.Parameters.format(aBuilder.build()), null, HttpClientImpl.httpContext(theContext), "Restore");

        return returnStringResponseFromMessage(theResponse);
    }

    /**
     * A timeout of zero is accepted; a negative one throws IllegalArgumentException before any
     * request is sent. The timeout, in milliseconds, goes in the JSON body.
     */
    @Override
    public String offline(final SPECMessageContext theContext, final String theDb, final long theTimeoutInMs) throws ClientException {

        Preconditions.checkArgument(theTimeoutInMs >= 0, "Timeout cannot be a negative integer");

        final SetOfflineOptions aOptions = new SetOfflineOptions();
        aOptions.setTimeout(theTimeoutInMs);

        final HttpResponse theResponse = executeHttpPut("databases/" + UrlUtil.encodeUrl(theDb) + '/' + "offline", aOptions.toJsonObject(), HttpClientImpl.httpContext(theContext), "Offline");

        return returnStringResponseFromMessage(theResponse);
    }

    /**
     * PUTs with no body to databases/<name>/online and returns the server's "message" text.
     */
    @Override
    public String online(final SPECMessageContext theContext, final String theDb) throws ClientException {
        final HttpResponse theResponse = executeHttpPut("databases/" + UrlUtil.encodeUrl(theDb) + '/' + "online", null, HttpClientImpl.httpContext(theContext), "Online");

        return returnStringResponseFromMessage(theResponse);
    }

    /**
     * PUTs with no body to databases/<name>/optimize and returns the server's "message" text.
     */
    @Override
    public String optimize(final SPECMessageContext theContext, final String theDb) throws ClientException {
        final HttpResponse theResponse = executeHttpPut("databases/" + UrlUtil.encodeUrl(theDb) + '/' + "optimize", null, HttpClientImpl.httpContext(theContext), "Optimize");

        return returnStringResponseFromMessage(theResponse);
    }

    /**
     * Sends one option as a single-entry JSON object with POST to the same
     * databases/<name>/options path that get reaches with PUT; the server's "message" text is
     * returned.
     */
    @Override
    public String set(final SPECMessageContext theContext, final String theDb, final String theOptionName, final String theOptionValue) throws ClientException {
        final Map<String, String> aOptionsMap = Maps.newHashMap();
        aOptionsMap.put(theOptionName, theOptionValue);

        final HttpResponse theResponse = executeHttpPost("databases/" + UrlUtil.encodeUrl(theDb) + '/' + "options", (JsonObject) new GsonBuilder().create().toJsonTree(aOptionsMap), HttpClientImpl.httpContext(theContext), "Set Options");

        return returnStringResponseFromMessage(theResponse);
    }

    /**
     * PUTs the flag in an EnabledOptions body to users/<name>/enabled, then drains the reply.
     */
    @Override
    public void setUserEnabled(final SPECMessageContext theContext, final String theUsername, final boolean theEnabled) throws ClientException {
        final EnabledOptions aOptions = new EnabledOptions();
        aOptions.setEnabled(theEnabled);

        final HttpResponse theResponse = executeHttpPut("users/" + UrlUtil.encodeUrl(theUsername) + '/' + "enabled", aOptions.toJsonObject(), HttpClientImpl.httpContext(theContext), "Set User Enabled");

        consumeResponse(theResponse);
    }

    /**
     * The roles are copied into a List because RoleListingOptions takes one; duplicates in the
     * given collection are kept.
     */
    @Override
    public void setUserRoles(final SPECMessageContext theContext, final String theUserName, final Collection<String> theRoles) throws ClientException {

        final List<String> theRolesList = new ArrayList<String>(theRoles);

        final RoleListingOptions aOptions = new RoleListingOptions();
        aOptions.setRoles(theRolesList);

        final HttpResponse theResponse = executeHttpPut("users/" + UrlUtil.encodeUrl(theUserName) + '/' + "roles", aOptions.toJsonObject(), HttpClientImpl.httpContext(theContext), "Set User Roles");

        consumeResponse(theResponse);
    }

    /**
     * GETs admin/queries, parses the reply into QueryListingOptions and turns it into QueryInfo
     * objects.
     */
    @Override
    public Collection<QueryInfo> queryList(final SPECMessageContext theContext) throws ClientException {
        final HttpResponse theResponse = executeHttpGet("queries", HttpClientImpl.httpContext(theContext), "List Queries");

        final JsonSerializableOptions<QueryListingOptions> aResult = parseResponseAsJson(theResponse, QueryListingOptions.class);

        return aResult.getObject().toQueryInfos();
    }

    /**
     * The query ID is appended to the path without UrlUtil.encodeUrl, unlike the names elsewhere
     * in this class; queryKill builds its path the same way.
     */
    @Override
    public QueryInfo queryGet(final SPECMessageContext theContext, final String theQueryID) throws ClientException {
        final HttpResponse theResponse = executeHttpGet("queries/" + theQueryID, HttpClientImpl.httpContext(theContext), "Get Query");

        final JsonSerializableOptions<QueryInfoOptions> aResult = parseResponseAsJson(theResponse, QueryInfoOptions.class);

        return aResult.getObject().toQueryInfo();
    }

    /**
     * Sends a DELETE to queries/<id> and drains the reply.
     */
    @Override
    public void queryKill(final SPECMessageContext theContext, final String theQueryID) throws ClientException {
        final HttpResponse theResponse = executeHttpDelete("queries/" + theQueryID, HttpClientImpl.httpContext(theContext), "Kill Query");

        consumeResponse(theResponse);
    }

    /**
     * GETs admin/status and returns it as Metadata through MetadataOptions, the same parsing that
     * get uses for database options.
     */
    @Override
    public Metadata currentStatus(final SPECMessageContext theContext) throws ClientException {
        final HttpResponse theResponse = executeHttpGet("status", HttpClientImpl.httpContext(theContext), "Get Current Status");

        final JsonSerializableOptions<MetadataOptions> aResult = parseResponseAsJson(theResponse, MetadataOptions.class);

        return aResult.getObject().getMetadata();
    }

    /**
     * POSTs to admin/shutdown with no body and drains the reply.
     */
    @Override
    public void shutdown(final SPECMessageContext theContext) throws ClientException {
        final HttpResponse theResponse = executeHttpPost("shutdown", null, HttpClientImpl.httpContext(theContext), "Shutdown");

        consumeResponse(theResponse);
    }

    /**
     * Reuses CreateRoleOptions as the body, so the role name is sent the same way as in addRole,
     * but POSTed to users/<name>/roles.
     */
    @Override
    public void addUserRole(final SPECMessageContext theContext, final String theUserName, final String theRole) throws ClientException {
        final CreateRoleOptions aRoleOptions = new CreateRoleOptions();
        aRoleOptions.setRolename(theRole);
        final HttpResponse theResponse = executeHttpPost("users/" + UrlUtil.encodeUrl(theUserName) + '/' + "roles", aRoleOptions.toJsonObject(), HttpClientImpl.httpContext(theContext), "Add User Role");

        consumeResponse(theResponse);
    }

    /**
     * Both the user and the role name are encoded as path segments of the DELETE, so no body is
     * needed.
     */
    @Override
    public void deleteUserRole(final SPECMessageContext theContext, final String theUserName, final String theRole) throws ClientException {

        final HttpResponse theResponse = executeHttpDelete("users/" + UrlUtil.encodeUrl(theUserName) + '/' + "roles" + '/' + UrlUtil.encodeUrl(theRole), HttpClientImpl.httpContext(theContext), "Delete User Role");

        consumeResponse(theResponse);
    }

}
