/*
 * Sends each administrative operation on databases, users, roles, permissions, queries and
 * shutdown as an HTTP request to paths under the server's "admin/" root, then turns the reply into
 * strings, collections, metadata or query info. The constructor builds one pooled Apache
 * HttpClient that every call shares. Callers first get an HttpContext from connect (or
 * buildHttpContext), which holds basic credentials, and pass it to every admin method. Each admin
 * method builds a path with URL-encoded names and, where needed, a JSON body from an options
 * object. It sends the request through an executeHttp* helper and hands the response to a helper
 * that checks the status and then consumes, reads or parses the body.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.protocols.client.ClientException;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.http.UrlUtil;
import com.selrobex.drasator.protocols.http.admin.CreateDBOptions;
import com.selrobex.drasator.protocols.http.admin.CreateRoleOptions;
import com.selrobex.drasator.protocols.http.admin.CreateUserOptions;
import com.selrobex.drasator.protocols.http.admin.EnabledOptions;
import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
import com.selrobex.drasator.protocols.http.admin.PermissionsOptions;
import com.selrobex.drasator.protocols.http.admin.QueryInfoOptions;
import com.selrobex.drasator.protocols.http.admin.QueryListingOptions;
import com.selrobex.drasator.protocols.http.admin.RoleListingOptions;
import com.selrobex.drasator.protocols.http.admin.SetOfflineOptions;
import com.selrobex.drasator.protocols.http.admin.SetUserPasswordOptions;
import com.selrobex.drasator.protocols.http.admin.SuperUserOptions;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.SecurityResourceType;
import com.google.common.base.Charsets;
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
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.openrdf.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implementation of the {@code HttpAdminClient} API.</p>
 *
 */
public final class HttpAdminClientImpl implements HttpAdminClient {

	/**
	 * A log
	 */
	private static Logger LOGGER = LoggerFactory.getLogger(HttpAdminClientImpl.class);

	/**
	 * Function used to convert a JsonElement to a String
	 *
	 */
	private static final Function<JsonElement, String> STRING_CONVERTER = new Function<JsonElement, String>() {

		@Override
		public String apply(final JsonElement theElement) {
			// Used by convertToStringCollection on each element of a JSON array, so the server's
			// arrays are expected to hold primitives such as strings; Gson does not return a plain
			// string for a nested object element.
			return theElement.getAsString();
		}
	};

	/**
	 * The client
	 */
	private DefaultHttpClient httpClient;

	/**
	 * The host information
	 */
	private final HttpHost host;

	/**
	 * The accept header for json
	 */
	private final Header acceptHeader;

	/**
	 * The base url for all methods
	 */
	private final String baseURI;

	/**
	 * Creates a client for the given address, using https when secure is requested.
	 */
	public HttpAdminClientImpl(final InetSocketAddress theAddress, final boolean theSecure) {
		// The scheme chosen here is later looked up in the registry built by the other
		// constructor, so only "http" and "https" can be used. getHostName may do a reverse lookup
		// when the address was built from a bare IP.
		this(new HttpHost(theAddress.getHostName(),
		                  theAddress.getPort(),
		                  (theSecure ? "https" : "http")));
	}

	/**
	 * Creates a client for the specified host.
	 */
	HttpAdminClientImpl(final HttpHost theHost) {
		// host is the target of every execute call, and its host name and port also scope the
		// credentials in buildHttpContext.
		host = theHost;

		// Registers plain sockets on port 80 and SSL sockets on port 443. These ports are used
		// only when the HttpHost carries no explicit port.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemeRegistry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));

		PoolingClientConnectionManager cm = new PoolingClientConnectionManager(schemeRegistry);
		// The pool allows HTTP_MAX_CONNECTIONS in total. Other routes get a tenth of that, but
		// never fewer than 10. For example, 200 gives 20 per other route and 50 gives max(10, 5) =
		// 10.
		cm.setMaxTotal(DrasatorConfiguration.get().HTTP_MAX_CONNECTIONS);
		cm.setDefaultMaxPerRoute(Math.max(10, DrasatorConfiguration.get().HTTP_MAX_CONNECTIONS / 10));
		// The route to this host may use the whole pool, so a single admin server can use all
		// HTTP_MAX_CONNECTIONS connections.
		cm.setMaxPerRoute(new HttpRoute(host), DrasatorConfiguration.get().HTTP_MAX_CONNECTIONS);

		// One client and pool serve all requests from this instance. close() shuts it down and
		// sets the field to null.
		httpClient = new DefaultHttpClient(cm);

		// Build our uri for the server
		String scheme = theHost.getSchemeName();
		String aHostName = theHost.getHostName();
		int aPort = theHost.getPort();
		baseURI = new StringBuilder().append(scheme)
				.append("://")
				.append(aHostName)
				.append(":")
				.append(aPort)
				.append("/")
				.append("admin")
				.append("/")
				.toString();

		// One shared header instance is added to every GET, PUT, POST and DELETE, so the server is
		// always asked for JSON.
		acceptHeader = new BasicHeader("Accept", "application/json");
	}

	@Override
	public HttpContext connect(final String theUser, final char[] thePW) throws ClientException {

		// Building the context makes no network call. The credentials are first used, and so
		// checked, by the request below.
		HttpContext aContext = buildHttpContext(theUser, thePW);
		// A bad user or password surfaces here as a ClientException, before the context is ever
		// handed to the caller.
		assertContextUserValid(aContext);
		return aContext;
	}

	private void assertContextUserValid(final HttpContext theContext) throws ClientException {
		// The check is a GET of "users/valid" sent with the new context. Its body is only drained,
		// because the status code alone decides validity.
		HttpResponse theResponse = executeHttpGet(theContext, "users/valid");

		consumeResponse("User is valid", theResponse);
	}

	public HttpContext buildHttpContext(final String theUser, final char[] thePW) {
		HttpContext context = new BasicHttpContext();

		// The scope matches only this host and port, so the provider offers these credentials to
		// no other server.
		AuthScope scope = new AuthScope(host.getHostName(), host.getPort());

		// The char[] password is copied into a String held by the credentials object for as long
		// as the context lives.
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(theUser, new String(thePW));

		CredentialsProvider credsProvider = new BasicCredentialsProvider();

		credsProvider.setCredentials(scope, creds);

		// These string keys are the attribute names HttpClient looks up on the context for its
		// credentials provider and its authentication handling.
		context.setAttribute("http.auth.credentials-provider", credsProvider);
		context.setAttribute("http.protocol.handle-authentication", true);

		// The same context may be reused for many calls. It is not tied to one request.
		return context;
	}

	@Override
	public void close() {
		// Shutting down the manager closes all pooled connections.
		httpClient.getConnectionManager().shutdown();
		// A null client is the closed marker that isClosed reads. Any later request would call
		// execute on null.
		httpClient = null;
	}

	public boolean isClosed() {
		// True only after close() has run.
		return httpClient == null;
	}

	private URI createURI(String thePath) throws ClientException {
		URI aUri = null;
		try {
			// The path is joined to baseURI without escaping, so callers must URL-encode any names
			// they put into it.
			aUri = new URI(baseURI + thePath);
		} catch (URISyntaxException e) {
			// Any syntax error in the combined string becomes a ClientException with this fixed
			// message, and the original exception is not attached.
			throw new ClientException("Database does not exist.");
		}
		return aUri;
	}

	private HttpResponse executeHttpGet(HttpContext context, String thePath)
			throws ClientException {

		// Create the GET
		HttpGet aGet = new HttpGet(createURI(thePath));
		// No Content-Type header is set because a GET sends no body.
		aGet.addHeader(acceptHeader);

		// Send it to the server.
		HttpResponse aResult;
		try {
			// The status is not checked here. Every caller hands the response to consumeResponse,
			// parseResponse or returnStringResponseFromMessage, which check the status and read or
			// drain the entity so the pooled connection can be reused.
			aResult = httpClient.execute(host, aGet, context);
		} catch (IOException e) {
			throw new ClientException(e);
		}
		return aResult;
	}

	private HttpResponse executeHttpPut(HttpContext context, String thePath, JsonObject theJsonObj)
			throws ClientException {

		// Create the PUT
		HttpPut aPut = new HttpPut(createURI(thePath));
		aPut.addHeader(acceptHeader);
		// This header is set before any entity is attached, which the existing note below relies
		// on.
		aPut.addHeader(new BasicHeader("Content-Type", "application/json"));
		HttpResponse aResult;
		try {
			// A null body, as sent by copy, migrate, online and optimize, sends a PUT with no
			// entity but still with the JSON Content-Type header.
			if (theJsonObj != null) {
				// StringEntity carries its own text/plain type, but HttpClient adds an
				// entity content type only when the request has no Content-Type header yet. The
				// application/json header set above therefore wins.
				StringEntity aEntity = new StringEntity(theJsonObj.toString(), Charsets.UTF_8);

				aPut.setEntity(aEntity);
			}

			// Send it to the server
			aResult = httpClient.execute(host, aPut, context);
		} catch (IOException e) {
			// Only I/O failures are wrapped here. An error status comes back as a normal response
			// and is checked later by the caller's response helper.
			throw new ClientException(e);
		}
		return aResult;
	}

	private HttpResponse executeHttpPost(HttpContext context, String thePath, JsonObject theJsonObj)
			throws ClientException {

		// Create the POST
		HttpPost aPost = new HttpPost(createURI(thePath));
		aPost.addHeader(acceptHeader);
		// As in executeHttpPut, this explicit header takes precedence over the text/plain type of
		// the StringEntity.
		aPost.addHeader(new BasicHeader("Content-Type", "application/json"));

		HttpResponse aResult;
		try {
			// shutdown passes null here, so its POST carries no entity.
			if (theJsonObj != null) {
				StringEntity aEntity = new StringEntity(theJsonObj.toString(), Charsets.UTF_8);

				aPost.setEntity(aEntity);
			}

			// Send it to the server
			aResult = httpClient.execute(host, aPost, context);
		} catch (IOException e) {
			throw new ClientException(e);
		}
		return aResult;
	}

	private HttpResponse executeHttpPostMultipart(HttpContext context, String thePath,
	                                              JsonObject theJsonObj, File... theFiles)
			throws ClientException {


		try {
			// Create the POST
			HttpPost aPost = new HttpPost(createURI(thePath));
			// No Content-Type header is added here. The MultipartEntity supplies
			// multipart/form-data with its own boundary, and an explicit header would hide that
			// boundary.
			aPost.addHeader(acceptHeader);

			// A body is attached only when both the JSON and the file array are non-null. create
			// always passes both, so even with no files it sends the "root" part.
			if (theJsonObj != null && theFiles != null) {
				MultipartEntity aMultiEntry = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				// The JSON part is named "root" and encoded in the platform default charset, while
				// the single-part PUT and POST helpers encode in UTF-8.
				aMultiEntry.addPart("root", new StringBody(theJsonObj.toString(), "application/json", Charset.defaultCharset()));

				// Each file becomes a part named after its file name. Two files with the same name
				// produce two parts with the same name.
				for (File aFile : theFiles) {
					if (LOGGER.isDebugEnabled()) {
						// Only logs whether the file exists. A missing file is not rejected before
						// sending.
						LOGGER.debug("File: " + aFile.getName() + " [" + aFile.exists() + "]");
					}
					aMultiEntry.addPart(aFile.getName(), new FileBody(aFile));
				}
				aPost.setEntity(aMultiEntry);
			}

			// Returned directly. The caller's response helper checks the status and reads the
			// body.
			return httpClient.execute(host, aPost, context);
		} catch (IOException e) {
			throw new ClientException(e);
		}
	}

	private HttpResponse executeHttpDelete(HttpContext context, String thePath)
			throws ClientException {

		// Create the DELETE
		HttpDelete aDel = new HttpDelete(createURI(thePath));
		// A DELETE here never carries a body, which is why the permission deletions go through
		// executeHttpPost to a ".../delete" path instead.
		aDel.addHeader(acceptHeader);
		HttpResponse aResult;
		try {
			aResult = httpClient.execute(host, aDel, context);
		} catch (IOException e) {
			throw new ClientException(e);
		}
		return aResult;
	}

	private void consumeResponse(String theAction, HttpResponse theResponse)
			throws ClientException {
		try {
			// The action label is passed with the response to HttpClientAPIUtil for status
			// checking. The entity is drained only after that call returns normally.
			HttpClientAPIUtil.checkResponseCode(theAction, theResponse);
			// Draining the entity releases the connection back to the pool even though the body is
			// not needed.
			EntityUtils.consume(theResponse.getEntity());
		} catch (Exception e) {
			// A ClientException, for example one raised while checking the status, is rethrown
			// unchanged. Any other exception, such as an IOException while draining, is wrapped in
			// a new ClientException.
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	private String returnStringResponse(String theAction, HttpResponse theResponse)
			throws ClientException {
		try {
			HttpClientAPIUtil.checkResponseCode(theAction, theResponse);

			return EntityUtils.toString(theResponse.getEntity(), Charsets.UTF_8);
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Used by operations that answer with a JSON object carrying a "message" text. For example, a
	 * body of {"message":"done"} returns "done".
	 */
	private String returnStringResponseFromMessage(String theAction, HttpResponse theResponse)
			throws ClientException {
		try {
			HttpClientAPIUtil.checkResponseCode(theAction, theResponse);

			// convert the whole response back into a string
			String aString = EntityUtils.toString(theResponse.getEntity(), Charsets.UTF_8);
			// The cast assumes the body is a JSON object. An array body, or an object without
			// "message", fails inside the try and is reported as a ClientException.
			JsonObject aObj =
					(JsonObject) new GsonBuilder().disableHtmlEscaping().create().fromJson(aString, JsonElement.class);
			// get the message element
			return aObj.get("message").getAsString();
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Reading the whole entity with toString also consumes it, so the connection is released
	 * without a separate consume call.
	 */
	private JsonObject parseResponse(String theAction, HttpResponse theResponse)
			throws ClientException {
		try {

			HttpClientAPIUtil.checkResponseCode(theAction, theResponse);

			// convert the whole response back into a string and then into the
			// expected result
			String aResult = EntityUtils.toString(theResponse.getEntity(), Charsets.UTF_8);
			// HTML escaping is turned off on the Gson instance. The result is cast to JsonObject,
			// so any other top-level JSON type fails inside the try and is wrapped.
			return (JsonObject) new GsonBuilder().disableHtmlEscaping().create().fromJson(aResult, JsonElement.class);
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	/**
	 * Typed variant: after the status check, the raw body text and the target options class are
	 * handed to JsonSerializableOptions, and callers read the result through getObject().
	 */
	private <T extends JsonOptionsObject> JsonSerializableOptions<T> parseResponse(HttpResponse theResponse, Class<T> theClass)
			throws ClientException {
		try {

			// Every typed call uses the same label "Error", unlike the per-operation labels passed
			// to the other helpers.
			HttpClientAPIUtil.checkResponseCode("Error", theResponse);

			// convert the whole response back into a string and then into the expected result
			String aResult = EntityUtils.toString(theResponse.getEntity(), Charsets.UTF_8);
			return new JsonSerializableOptions<T>(aResult, theClass);
		} catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, ClientException.class);
			throw new ClientException(e);
		}
	}

	private Collection<String> convertToStringCollection(JsonArray theArray) {
		// Iterators.transform is lazy, and Lists.newArrayList reads it to the end. The caller
		// therefore gets a mutable ArrayList that keeps the array's order and is detached from the
		// JsonArray.
		return Lists.newArrayList(Iterators.transform(theArray.iterator(), STRING_CONVERTER));
	}

	// V.V.V. ADMIN METHODS BELOW THIS POINT V.V.V.

	@Override
	public Collection<String> list(HttpContext theContext)
			throws ClientException {

		// The reply is expected to be an object whose "databases" member is an array of names.
		HttpResponse theResponse = executeHttpGet(theContext, "databases");
		// get the json
		JsonArray aResult = parseResponse("List databases", theResponse)
				.getAsJsonArray("databases");
		// convert it to string results
		return convertToStringCollection(aResult);
	}

	@Override
	public void addRole(HttpContext theContext, String theRole)
			throws ClientException {

		// The role name travels in a JSON body POSTed to "roles", not in the path.
		CreateRoleOptions aRoleOptions = new CreateRoleOptions();
		aRoleOptions.setRolename(theRole);
		HttpResponse theResponse = executeHttpPost(theContext,
				"roles",
				aRoleOptions.toJsonObject());
		consumeResponse("Add Role", theResponse);
	}

	@Override
	public void addRolePerm(HttpContext theContext, String theRolename, ActionType theActionType, SecurityResourceType theResourceType, String theResourceName)
			throws ClientException {

		PermissionsOptions aPermOptions = new PermissionsOptions();
		// The action is sent as the enum constant's name(), but the resource type as its id(). The
		// same encoding is used by addUserPerm and both delete-permission methods.
		aPermOptions.setAction(theActionType.name());
		aPermOptions.setResourceType(theResourceType.id());
		aPermOptions.setResource(theResourceName);
		// The role name is URL-encoded into the path, while the resource name goes unencoded
		// inside the JSON body.
		HttpResponse theResponse = executeHttpPut(theContext,
				"permissions/role/" + UrlUtil.encodeUrl(theRolename),
				aPermOptions.toJsonObject());
		consumeResponse("Add Role Permission", theResponse);
	}

	@Override
	public void addUser(HttpContext theContext, String theUsername, boolean theSuperuser, char[] thePassword)
			throws ClientException {

		CreateUserOptions aUserOptions = new CreateUserOptions();
		aUserOptions.setSuperuser(theSuperuser);
		aUserOptions.setUsername(theUsername);
		// The superuser flag, name and password all go in one JSON body POSTed to "users".
		aUserOptions.setPassword(thePassword);

		HttpResponse theResponse = executeHttpPost(theContext,
				"users",
				aUserOptions.toJsonObject());
		consumeResponse("Add User", theResponse);
	}

	@Override
	public void addUserPerm(HttpContext theContext, String theUsername, ActionType theActionType, SecurityResourceType theResourceType, String theResourceName)
			throws ClientException {

		PermissionsOptions aPermOptions = new PermissionsOptions();
		aPermOptions.setAction(theActionType.name());
		aPermOptions.setResourceType(theResourceType.id());
		aPermOptions.setResource(theResourceName);
		HttpResponse theResponse = executeHttpPut(theContext,
				"permissions/user/" + UrlUtil.encodeUrl(theUsername),
				aPermOptions.toJsonObject());
		consumeResponse("Add User Permission", theResponse);
	}

	@Override
	public HttpContext changePassword(HttpContext theContext, String theUsername, char[] theNewPassword)
			throws ClientException {
		SetUserPasswordOptions aOptions = new SetUserPasswordOptions();
		// The new password is turned into a String for the JSON body, which is PUT to
		// "users/<encoded name>/pwd".
		aOptions.setPassword(new String(theNewPassword));
		HttpResponse theResponse = executeHttpPut(theContext,
				new StringBuilder().append("users/")
						.append(UrlUtil.encodeUrl(theUsername))
						.append("/")
						.append("pwd")
						.toString(),
				aOptions.toJsonObject());
		consumeResponse("Change Password", theResponse);
		// The same context is returned unchanged, so its credentials still hold the password it
		// was built with.
		return theContext;
	}


	@Override
	public String copy(HttpContext theContext, String theDbToCopy, String theTarget)
			throws ClientException {

		// The database names are URL-encoded before they are appended to the path and query, so
		// URI parsing in createURI accepts any name.
		HttpResponse theResponse = executeHttpPut(theContext,
				new StringBuilder().append("databases/")
						.append(UrlUtil.encodeUrl(theDbToCopy))
						.append("/")
						.append("copy")
						.append("?")
						.append("to")
						.append("=")
						.append(UrlUtil.encodeUrl(theTarget))
						.toString(),
				null);
		// The server's "message" text is returned as the result of the copy.
		return returnStringResponseFromMessage("Copy database", theResponse);
	}

	@Override
	public String create(HttpContext theContext, String theName, Metadata theDbOptions, Map<File, Resource> toFilesToBulkLoad)
			throws ClientException {

		// Construct the options from parameter data
		List<Map<String, String>> aFileList = Lists.newArrayList();
		List<File> aFiles = Lists.newArrayList();
		// Each entry becomes its own single-key map from file name to the resource's string value,
		// or to null when no resource is given. For example, a.ttl→null and b.ttl→r give
		// [{"a.ttl":null},{"b.ttl":"r"}]. The files go in the same order to the multipart parts.
		for (Map.Entry<File, Resource> anEntry : toFilesToBulkLoad.entrySet()) {
			Map<String, String> aFileMap = Maps.newHashMap();
			// Only the file name is sent in the JSON, not its path, and each multipart file part
			// is named by that same file name.
			aFileMap.put(anEntry.getKey().getName(), anEntry.getValue() != null ? anEntry.getValue().stringValue() : null);
			aFileList.add(aFileMap);
			aFiles.add(anEntry.getKey());
		}
		// Database options are first flattened to name→text by getMetadataMap, then combined with
		// the file list into one JSON document.
		CreateDBOptions aOptions = new CreateDBOptions(getMetadataMap(theDbOptions), aFileList);
		aOptions.setDBName(theName);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Sending json: {}", aOptions.toJsonString());
		}
		HttpResponse theResponse = executeHttpPostMultipart(theContext,
				"databases",
				aOptions.toJsonObject(),
				aFiles.toArray(new File[aFiles.size()]));
		return returnStringResponseFromMessage("Create database", theResponse);

	}

	/**
	 * Reconstruct the Metadata params into a Map so they can be passed to the server!
	 */
	private Map<String, String> getMetadataMap(final Metadata theDbOptions) {
		// Each property is written through its own TextIO, so every value reaches the server as
		// text. Property names are unique map keys, so a repeated name would keep the last value.
		Map<String, String> theOptionsMap = Maps.newHashMap();
		Iterator<MetaProperty<Object>> anIter = theDbOptions.iterator();
		while (anIter.hasNext()) {
			MetaProperty<Object> aProp = anIter.next();
			theOptionsMap.put(aProp.getName(), aProp.getTextIO().write(theDbOptions.get(aProp)));
		}
		return theOptionsMap;
	}

	@Override
	public void deleteRole(HttpContext theContext, String theRole, boolean isForce)
			throws ClientException {

		// The boolean is appended as its text form. For example, role reader with force gives
		// "roles/reader?force=true".
		HttpResponse theResponse = executeHttpDelete(theContext,
				"roles/"
				+ UrlUtil.encodeUrl(theRole) + "?"
				+ "force" + "=" +
				isForce);
		consumeResponse("Force delete role", theResponse);
	}

	@Override
	public void deleteRolePerm(HttpContext theContext, String theRolename, ActionType theActionType, SecurityResourceType theResourceType, String theResourceName)
			throws ClientException {

		PermissionsOptions aPermOptions = new PermissionsOptions();
		aPermOptions.setAction(theActionType.name());
		aPermOptions.setResourceType(theResourceType.id());
		aPermOptions.setResource(theResourceName);
		// A POST to ".../delete" carries the same JSON permission body that addRolePerm PUTs,
		// because the DELETE helper sends no body.
		HttpResponse theResponse = executeHttpPost(theContext,
				"permissions/role/"
				+ UrlUtil.encodeUrl(theRolename) + "/"
				+ "delete",
				aPermOptions.toJsonObject());
		consumeResponse("Delete Role Permission", theResponse);
	}

	@Override
	public void deleteUser(HttpContext theContext, String theUsername)
			throws ClientException {

		// The user name is the only input, and it is URL-encoded into the path.
		HttpResponse theResponse = executeHttpDelete(theContext, "users/" + UrlUtil.encodeUrl(theUsername));
		consumeResponse("Delete User", theResponse);
	}

	@Override
	public void deleteUserPerm(HttpContext theContext, String theUsername, ActionType theActionType, SecurityResourceType theResourceType, String theResourceName)
			throws ClientException {

		PermissionsOptions aPermOptions = new PermissionsOptions();
		aPermOptions.setAction(theActionType.name());
		aPermOptions.setResourceType(theResourceType.id());
		aPermOptions.setResource(theResourceName);
		// Same pattern as deleteRolePerm, but under "permissions/user/".
		HttpResponse theResponse = executeHttpPost(theContext,
				new StringBuilder().append("permissions/user/")
						.append(UrlUtil.encodeUrl(theUsername)).append("/")
						.append("delete").toString(),
				aPermOptions.toJsonObject());
		consumeResponse("Delete User Permission", theResponse);
	}

	@Override
	public String drop(HttpContext theContext, String theDb)
			throws ClientException {

		// The server's reply "message" is returned as the result of the drop.
		HttpResponse theResponse = executeHttpDelete(theContext,
				"databases/" + UrlUtil.encodeUrl(theDb));
		return returnStringResponseFromMessage("Drop database", theResponse);
	}

	@Override
	public Metadata get(HttpContext theContext, String theDb, Collection<String> theOptionNames)
			throws ClientException {
		// Construct the options from parameter data
		Map<String, String> aOptionsMap = Maps.newHashMap();
		// Each requested name is sent with an empty value. For example, ["a.b","c.d"] becomes
		// {"a.b":"","c.d":""}, and the reply fills in the values.
		for (String anOption : theOptionNames) {
			aOptionsMap.put(anOption, "");
		}

		// Options are read with a PUT to "databases/<db>/options", while set writes them with a
		// POST to the same path.
		HttpResponse theResponse = executeHttpPut(theContext,
				new StringBuilder().append("databases/")
						.append(UrlUtil.encodeUrl(theDb)).append("/")
						.append("options")
						.toString(),
				(JsonObject) new GsonBuilder().create().toJsonTree(aOptionsMap));

		JsonObject aJsonResp = parseResponse("Get Options", theResponse);

		Metadata aMeta = Metadata.create();
		for (Map.Entry<String, JsonElement> aEntry : aJsonResp.entrySet()) {
			// Reply keys with no known property resolve to null and are skipped, so the returned
			// Metadata holds only recognised options.
			MetaProperty aProp = MetaProperties.NAME_TO_PROP.apply(aEntry.getKey());
			if (aProp != null) {
				// The raw type lets the value read from text be set without a type check. Each
				// value is parsed back by the same property's TextIO.
				aMeta.set(aProp, aProp.getTextIO().read(aEntry.getValue().getAsString()));
			}
		}
		return aMeta;
	}

	@Override
	public Collection<String> getAllRoles(HttpContext theContext)
			throws ClientException {

		// The reply's "roles" array is converted into a list of role names.
		HttpResponse theResponse = executeHttpGet(theContext, "roles");

		JsonArray aResult =
				parseResponse("List Roles", theResponse).getAsJsonArray("roles");

		return convertToStringCollection(aResult);
	}

	@Override
	public Collection<String> getAllUsers(HttpContext theContext)
			throws ClientException {

		// The reply's "users" array is converted into a list of user names.
		HttpResponse theResponse = executeHttpGet(theContext, "users");

		JsonArray aResult =
				parseResponse("List Users", theResponse).getAsJsonArray("users");

		return convertToStringCollection(aResult);
	}

	@Override
	public Collection<String> getEffectiveUserPerms(HttpContext theContext, String theUsername)
			throws ClientException {

		// "effective" permissions come from their own endpoint, separate from the user's direct
		// permissions fetched by getUserPerms.
		HttpResponse theResponse = executeHttpGet(theContext,
				"permissions/effective/user/" + UrlUtil.encodeUrl(theUsername));

		JsonArray aResult =
				parseResponse("Get Effective User Permissions", theResponse).getAsJsonArray("permissions");

		return convertToStringCollection(aResult);
	}

	@Override
	public Collection<String> getRolePerms(HttpContext theContext, String theRoleName)
			throws ClientException {

		// The permission strings in the reply's "permissions" array are returned as they come,
		// with no parsing.
		HttpResponse theResponse = executeHttpGet(theContext,
				"permissions/role/"
				+ UrlUtil.encodeUrl(theRoleName));

		JsonArray aResult =
				parseResponse("Get Role Permissions", theResponse).getAsJsonArray("permissions");

		return convertToStringCollection(aResult);
	}

	@Override
	public Collection<String> getUserPerms(HttpContext theContext, String theUsername)
			throws ClientException {

		// The reply's "permissions" array is converted to a list of strings, as in getRolePerms.
		HttpResponse theResponse = executeHttpGet(theContext,
				"permissions/user/" + UrlUtil.encodeUrl(theUsername));

		JsonArray aResult =
				parseResponse("Get User Permissions", theResponse).getAsJsonArray("permissions");

		return convertToStringCollection(aResult);
	}

	@Override
	public Collection<String> getUserRoles(final HttpContext theContext, final String theUsername)
			throws ClientException {

		// Reads the "roles" array from "users/<encoded name>/roles", the same path that
		// setUserRoles and addUserRole write to.
		HttpResponse theResponse = executeHttpGet(theContext,
				new StringBuilder().append("users/")
						.append(UrlUtil.encodeUrl(theUsername))
						.append("/")
						.append("roles")
						.toString());

		JsonArray aResult = parseResponse("Get user roles", theResponse).getAsJsonArray("roles");
		return convertToStringCollection(aResult);
	}

	@Override
	public Collection<String> getUsersWithRole(final HttpContext theContext, final String theRole)
			throws ClientException {

		// The reverse lookup of getUserRoles: it reads the "users" array of the given role.
		HttpResponse theResponse = executeHttpGet(theContext,
				new StringBuilder().append("roles/")
						.append(UrlUtil.encodeUrl(theRole))
						.append("/")
						.append("users")
						.toString());

		JsonArray aResult = parseResponse("Get users with role", theResponse).getAsJsonArray("users");
		return convertToStringCollection(aResult);
	}

	@Override
	public boolean isSuperUser(final HttpContext theContext, final String theUsername)
			throws ClientException {

		HttpResponse theResponse = executeHttpGet(theContext,
				new StringBuilder().append("users/")
						.append(UrlUtil.encodeUrl(theUsername))
						.append("/")
						.append("superuser")
						.toString());

		// The body is bound to SuperUserOptions instead of being parsed as a raw JsonObject, and
		// the flag is read from that bound object.
		JsonSerializableOptions<SuperUserOptions> aSuperUserBox = parseResponse(theResponse, SuperUserOptions.class);

		return aSuperUserBox.getObject().isSuperuser();
	}


	@Override
	public boolean isUserEnabled(HttpContext theContext, String theUsername)
			throws ClientException {

		HttpResponse theResponse = executeHttpGet(theContext,
				new StringBuilder().append("users/")
						.append(UrlUtil.encodeUrl(theUsername))
						.append("/")
						.append("enabled")
						.toString());
		// Same typed-binding approach as isSuperUser, using EnabledOptions. setUserEnabled PUTs
		// the same options type to this path.
		JsonSerializableOptions<EnabledOptions> aEnabledBox = parseResponse(theResponse, EnabledOptions.class);
		return aEnabledBox.getObject().isEnabled();
	}

	@Override
	public String migrate(HttpContext theContext, String theDb)
			throws ClientException {

		// The PUT has no body. The database name in the path is the only input.
		HttpResponse theResponse = executeHttpPut(theContext,
				new StringBuilder().append("databases/")
						.append(UrlUtil.encodeUrl(theDb))
						.append("/")
						.append("migrate")
						.toString(), null);
		return returnStringResponseFromMessage("Migrate", theResponse);
	}

	@Override
	public String offline(HttpContext theContext, String theDb, long theTimeoutInMs)
			throws ClientException {

		// Any negative timeout throws IllegalArgumentException before a request is built. Zero is
		// accepted.
		Preconditions.checkArgument(theTimeoutInMs >= 0, "Timeout cannot be a negative integer");

		SetOfflineOptions aOptions = new SetOfflineOptions();
		// The timeout is sent in milliseconds inside the JSON body.
		aOptions.setTimeout(theTimeoutInMs);
		HttpResponse theResponse = executeHttpPut(theContext,
				new StringBuilder().append("databases/")
						.append(UrlUtil.encodeUrl(theDb))
						.append("/")
						.append("offline")
						.toString(),
				aOptions.toJsonObject());
		return returnStringResponseFromMessage("Offline", theResponse);
	}

	@Override
	public String online(HttpContext theContext, String theDb)
			throws ClientException {

		// The PUT has no body. online and optimize differ only in the last path segment.
		HttpResponse theResponse = executeHttpPut(theContext,
				new StringBuilder().append("databases/")
						.append(UrlUtil.encodeUrl(theDb))
						.append("/")
						.append("online")
						.toString(), null);
		return returnStringResponseFromMessage("Online", theResponse);
	}

	@Override
	public String optimize(HttpContext theContext, String theDb)
			throws ClientException {

		// As with online, the PUT has no body and the server's message is returned.
		HttpResponse theResponse = executeHttpPut(theContext,
				new StringBuilder().append("databases/")
						.append(UrlUtil.encodeUrl(theDb))
						.append("/")
						.append("optimize")
						.toString(), null);
		return returnStringResponseFromMessage("Optimize", theResponse);
	}

	@Override
	public String set(HttpContext theContext, String theDb, String theOptionName, String theOptionValue)
			throws ClientException {
		// Construct the options from parameter data
		Map<String, String> aOptionsMap = Maps.newHashMap();
		// Exactly one option is sent. For example, name "x" with value "1" produces the body
		// {"x":"1"}.
		aOptionsMap.put(theOptionName, theOptionValue);

		HttpResponse theResponse = executeHttpPost(theContext,
				new StringBuilder().append("databases/")
						.append(UrlUtil.encodeUrl(theDb)).append("/")
						.append("options")
						.toString(),
				(JsonObject) new GsonBuilder().create().toJsonTree(aOptionsMap));
		return returnStringResponseFromMessage("Set Options", theResponse);
	}

	@Override
	public void setUserEnabled(HttpContext theContext, String theUsername, boolean theEnabled)
			throws ClientException {

		EnabledOptions aOptions = new EnabledOptions();
		// The flag travels in a JSON body PUT to "users/<encoded name>/enabled".
		aOptions.setEnabled(theEnabled);
		HttpResponse theResponse = executeHttpPut(theContext,
				new StringBuilder().append("users/")
						.append(UrlUtil.encodeUrl(theUsername)).append("/")
						.append("enabled")
						.toString(),
				aOptions.toJsonObject());
		consumeResponse("Set User Enabled", theResponse);
	}

	@Override
	public void setUserRoles(final HttpContext theContext, final String theUserName, final Collection<String> theRoles)
			throws ClientException {

		// The roles are copied into a List because RoleListingOptions takes a List. Their order
		// follows the given collection's iteration order.
		List<String> theRolesList = new ArrayList<String>(theRoles);
		RoleListingOptions aOptions = new RoleListingOptions();
		aOptions.setRoles(theRolesList);
		// All roles are sent in one PUT. addUserRole instead POSTs a single role to the same path.
		HttpResponse theResponse = executeHttpPut(theContext,
				new StringBuilder().append("users/")
						.append(UrlUtil.encodeUrl(theUserName))
						.append("/")
						.append("roles")
						.toString(),
				aOptions.toJsonObject());

		consumeResponse("Set User Roles", theResponse);
	}

	@Override
	public Collection<QueryInfo> queryList(HttpContext theContext)
			throws ClientException {
		// The listing is bound to QueryListingOptions, then converted to QueryInfo objects.
		HttpResponse theResponse = executeHttpGet(theContext, "queries");

		JsonSerializableOptions<QueryListingOptions> aResult = parseResponse(theResponse, QueryListingOptions.class);
		return aResult.getObject().toQueryInfos();
	}

	@Override
	public QueryInfo queryGet(HttpContext theContext, String theQueryID)
			throws ClientException {

		// The query id is appended as given, not URL-encoded, so characters that are not valid in
		// a URI path make createURI throw.
		HttpResponse theResponse = executeHttpGet(theContext, "queries/" + theQueryID);

		JsonSerializableOptions<QueryInfoOptions> aResult = parseResponse(theResponse, QueryInfoOptions.class);
		return aResult.getObject().toQueryInfo();
	}

	@Override
	public void queryKill(HttpContext theContext, String theQueryID)
			throws ClientException {
		// The id is also unencoded here. A DELETE of "queries/<id>" kills the query.
		HttpResponse theResponse = executeHttpDelete(theContext, "queries/" + theQueryID);

		consumeResponse("Kill Query", theResponse);
	}

	@Override
	public void shutdown(HttpContext theContext)
			throws ClientException {
		// The POST carries no body, so neither an entity nor any options are sent.
		HttpResponse theResponse = executeHttpPost(theContext,
				"shutdown",
				null);
		consumeResponse("Shutdown", theResponse);
	}

	@Override
	public void addUserRole(HttpContext theContext, String theUserName, String theRole)
			throws ClientException {
		// CreateRoleOptions is reused here only to carry the role name in the JSON body.
		CreateRoleOptions aRoleOptions = new CreateRoleOptions();
		aRoleOptions.setRolename(theRole);
		HttpResponse theResponse = executeHttpPost(theContext,
				new StringBuilder().append("users/")
						.append(UrlUtil.encodeUrl(theUserName))
						.append("/")
						.append("roles")
						.toString(),
				aRoleOptions.toJsonObject());
		consumeResponse("Add User Role", theResponse);
	}

	@Override
	public void deleteUserRole(HttpContext theContext, String theUserName, String theRole)
			throws ClientException {

		// Both the user name and the role name are URL-encoded, so the role is addressed as its
		// own path segment.
		HttpResponse theResponse = executeHttpDelete(theContext,
				new StringBuilder().append("users/")
						.append(UrlUtil.encodeUrl(theUserName))
						.append("/")
						.append("roles")
						.append("/")
						.append(UrlUtil.encodeUrl(theRole))
						.toString());
		consumeResponse("Delete User Role", theResponse);
	}
}
