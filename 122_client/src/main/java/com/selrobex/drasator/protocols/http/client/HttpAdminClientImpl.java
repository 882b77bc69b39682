/*
 * Sends admin requests to a database server over HTTP and turns the responses into Java values,
 * using request and parsing helpers inherited from BaseHttpClient. Most methods build a JSON body
 * from an options object or a one-entry map, or query parameters from a builder. They then either
 * discard the response, return its message string, or parse it as JSON or Turtle RDF into
 * permissions, metadata, queries or functions. The encryption calls send a SHA-256 hex digest of
 * each passphrase in request headers, never in the body. The status call converts arbitrary nested
 * JSON into maps, lists and boxed primitives through four recursive static helpers.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.ImmutableStoredFunction;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.StoredQueryIO;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.http.UrlUtil;
import com.selrobex.drasator.protocols.http.admin.CreateDBOptions;
import com.selrobex.drasator.protocols.http.admin.CreateRoleOptions;
import com.selrobex.drasator.protocols.http.admin.CreateUserOptions;
import com.selrobex.drasator.protocols.http.admin.EnabledOptions;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
import com.selrobex.drasator.protocols.http.admin.MetadataOptions;
import com.selrobex.drasator.protocols.http.admin.PermissionList;
import com.selrobex.drasator.protocols.http.admin.PermissionsOptions;
import com.selrobex.drasator.protocols.http.admin.QueryInfoOptions;
import com.selrobex.drasator.protocols.http.admin.QueryListingOptions;
import com.selrobex.drasator.protocols.http.admin.RoleListingOptions;
import com.selrobex.drasator.protocols.http.admin.SetOfflineOptions;
import com.selrobex.drasator.protocols.http.admin.SetUserPasswordOptions;
import com.selrobex.drasator.protocols.http.admin.SuperUserOptions;
import com.selrobex.drasator.security.Permission;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriters;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.Credentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin operations over HTTP: each public method sends one request to a path relative to the
 * server URL. User, role and database names are URL-encoded before they become path segments. The client
 * also remembers which user it authenticated as, so changing that user's own password can reset
 * the credentials it uses.
 */
public final class HttpAdminClientImpl extends BaseHttpClient implements HttpAdminClient {

	/**
	 * Shared logger; in this class it is only used by create to dump the outgoing JSON at debug
	 * level.
	 */
	private static Logger LOGGER = LoggerFactory.getLogger(HttpAdminClientImpl.class);

    /**
     * Accept header that asks for Turtle, so parseResponseAsRDF gets RDF statements; both
     * stored-query readers pass it.
     */
    private static final Header ACCEPT_TURTLE = new BasicHeader("Accept", "text/turtle");

    /**
     * User name the client treats as its own login: the initializer sets the configured default,
     * connect(String, char[]) replaces it, and changePassword compares against it.
     */
    private String mUser;

    /**
     * Package-private, so instances are made from within this package; the base class is given the
     * server URL and options with no explicit credentials.
     */
    HttpAdminClientImpl(final URL theURL, final Options theOptions) {
        super(theURL, theOptions);
    }

    /**
     * Same as above but hands explicit HTTP credentials to the base class.
     */
    HttpAdminClientImpl(final URL theURL, final Options theOptions, Credentials theCredentials) {
        super(theURL, theOptions, theCredentials);
    }

    /**
     * Keeps track of the user whose credentials are used in requests to
     * Drasator so that we can reset the client context if the user
     * changes its own password via this interface.
     */
    {
      // Java runs this initializer after the superclass constructor returns and before the
      // constructor body, so every instance starts with the configured default user name until a
      // connect with a user name succeeds.
      mUser = ConnectionConfiguration.USERNAME.getDefaultValue();
    }

    /**
     *
     * @see com.selrobex.drasator.protocols.http.client.BaseHttpClient#connect(java.lang.String, char[])
     */
    @Override
    public Options connect(final String theUser, final char[] thePW) throws DrasatorException {
        // The base connect runs first, so mUser is only replaced if it returns normally; if it
        // throws, the previously recorded user is kept.
        final Options aResult = super.connect(theUser, thePW);

        // a side-effect unique to admin clients is that we will keep track of the authenticated user
        mUser = theUser;

        return aResult;
    }

    /**
     *
     * Connects and then validates the credentials against the server.
     *
     * @see com.selrobex.drasator.protocols.http.client.BaseHttpClient#connect()
     */
    @Override
    protected Options connect() {
        // Base setup happens before the validation request, because the GET relies on the context
        // the base connect establishes.
        final Options aOptions = super.connect();

        // The response content is not read; the round trip to users/valid is what checks the
        // credentials right after connecting.
        final HttpResponse theResponse = executeHttpGet("users/valid");
        consumeResponse(theResponse);

        return aOptions;
    }

    /**
     *
     * @see HttpAdminClient#list()
     */
    @Override
    public Collection<String> list() throws DrasatorException {
        // The server answers with a JSON object whose "databases" member is an array of names;
        // that array is pulled out and each element is turned into a string.
        final HttpResponse theResponse = executeHttpGet("databases");
        final JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("databases");
        return convertToStringCollection(aResult);
    }

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#addRole(String)
	 */
	@Override
	public void addRole(String theRole) throws DrasatorException {
        // The role name travels in the JSON body of a POST to the roles collection rather than in
        // the path, so it needs no URL encoding here.
        CreateRoleOptions aRoleOptions = new CreateRoleOptions();
        aRoleOptions.setRolename(theRole);
        final HttpResponse aResponse = executeHttpPost("roles", aRoleOptions.toJsonObject());
        consumeResponse(aResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#addRolePerm(Permission)
	 */
	@Override
	public void addRolePerm(Permission thePermission) throws DrasatorException {
        // A Permission is flattened into three body fields: the action enum's name, the resource
        // type id and the resource names. The add and delete, role and user permission methods all
        // build this same body.
        PermissionsOptions aPermOptions = new PermissionsOptions();
        aPermOptions.setAction(thePermission.getActionType().name());
        aPermOptions.setResourceType(thePermission.getResourceType().id());
        aPermOptions.setResources(thePermission.getResourceNames());

        // The permission's subject is the role here; it is URL-encoded because it becomes a path
        // segment, so names with slashes or spaces still address one role.
        final String aEncodedRole = UrlUtil.encodeUrl(thePermission.getSubject());

        // Granting uses PUT on the role's permission path, while revoking uses POST to the same
        // path plus "/delete".
        final HttpResponse theResponse = executeHttpPut("permissions/role/" + aEncodedRole, aPermOptions.toJsonObject());
        consumeResponse(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#addUser(String, boolean, char[])
	 */
	@Override
	public void addUser(final String theUsername, final boolean theSuperuser, final char[] thePassword) throws DrasatorException {
        // Superuser flag, name and password all go into one JSON body; the password is handed over
        // as the caller's char array.
        final CreateUserOptions aUserOptions = new CreateUserOptions();
        aUserOptions.setSuperuser(theSuperuser);
        aUserOptions.setUsername(theUsername);
        aUserOptions.setPassword(thePassword);

        final HttpResponse theResponse = executeHttpPost("users", aUserOptions.toJsonObject());
        consumeResponse(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#addUserPerm(Permission)
	 */
	@Override
	public void addUserPerm(Permission thePermission) throws DrasatorException {
        PermissionsOptions aPermOptions = new PermissionsOptions();
        aPermOptions.setAction(thePermission.getActionType().name());
        aPermOptions.setResourceType(thePermission.getResourceType().id());
        aPermOptions.setResources(thePermission.getResourceNames());

        // Here the permission's subject is the user name, which becomes the path segment for that
        // user's permissions.
        final String aEncodedUser = UrlUtil.encodeUrl(thePermission.getSubject());

        final HttpResponse theResponse = executeHttpPut("permissions/user/" + aEncodedUser, aPermOptions.toJsonObject());
        consumeResponse(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#changePassword(String, char[])
	 */
	@Override
	public void changePassword(final String theUsername, final char[] theNewPassword) throws DrasatorException {
        // The char array is copied into a String because the password options object takes a
        // String.
        SetUserPasswordOptions aOptions = new SetUserPasswordOptions();
        aOptions.setPassword(new String(theNewPassword));
        final String aEncodedUser = UrlUtil.encodeUrl(theUsername);
        // PUT to users/{encoded user}/pwd; the encoded name keeps reserved characters from
        // splitting the path.
        final HttpResponse theResponse = executeHttpPut("users/" + aEncodedUser + '/' + "pwd", aOptions.toJsonObject());
        consumeResponse(theResponse);

        // reset context if changing own password
        if (mUser.equals(theUsername)) {
            resetContext(theUsername, theNewPassword);
        }
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#create(String, Metadata, java.util.Map, boolean)
	 */
    @Override
    public String create(String theName, Metadata theDbOptions, Map<Path, Resource> toFilesToBulkLoad, boolean theCopyToServer) throws DrasatorException {
        // aFileList and aFiles are filled in the same loop, so the i-th JSON entry and the i-th
        // uploaded file describe the same path.
        final List<Map<String,String>> aFileList = Lists.newArrayList();
        final List<File> aFiles = Lists.newArrayList();

        for (Map.Entry<Path, Resource> anEntry : toFilesToBulkLoad.entrySet()) {
            final Map<String, String> aFileMap = Maps.newHashMap();
            // When files are uploaded the server only sees the file name, otherwise it gets the
            // absolute local path to read itself. Example: relative path data/a.ttl with copying
            // becomes "a.ttl"; without copying it is resolved against the JVM working directory,
            // such as /home/x/data/a.ttl. A null resource maps to a null value.
            aFileMap.put(theCopyToServer ? anEntry.getKey().getFileName().toString() : anEntry.getKey().toAbsolutePath().toString(),
                         anEntry.getValue() != null ? anEntry.getValue().toString() : null);

            aFileList.add(aFileMap);
            aFiles.add(anEntry.getKey().toFile());
        }
        // Database metadata, the per-file list and the copy flag all go into one JSON body; the
        // name is set afterwards on the same options object.
        final CreateDBOptions aOptions = new CreateDBOptions(new MetadataOptions(theDbOptions), aFileList, theCopyToServer);
        aOptions.setDBName(theName);

        // The guard avoids building the JSON string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
	        LOGGER.debug("Sending json: {}", aOptions.toJsonString());
        }

        // Multipart POST: the JSON part is always sent, but file parts only when copying to the
        // server, otherwise an empty array, so an empty map sends just the JSON.
        final HttpResponse theResponse = executeHttpPostMultipart("databases", aOptions.toJsonObject(), theCopyToServer ? aFiles.toArray(new File[aFiles.size()]) : new File[0]);
        // The server's reply message is returned to the caller as a string.
        return returnStringResponseFromMessage(theResponse);
    }

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#deleteRole(String, boolean)
	 */
	@Override
	public void deleteRole(String theRole, boolean isForce) throws DrasatorException {
        final String aEncodedRole = UrlUtil.encodeUrl(theRole);
		// The boolean is appended as the literal text true or false in a force query parameter
		// after the encoded role name.
		final HttpResponse theResponse = executeHttpDelete("roles/" + aEncodedRole + "?force=" + isForce);
        consumeResponse(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#deleteRolePerm(Permission)
	 */
	@Override
	public void deleteRolePerm(Permission thePermission) throws DrasatorException {
        PermissionsOptions aPermOptions = new PermissionsOptions();
        aPermOptions.setAction(thePermission.getActionType().name());
        aPermOptions.setResourceType(thePermission.getResourceType().id());
        aPermOptions.setResources(thePermission.getResourceNames());

        final String aEncodedRole = UrlUtil.encodeUrl(thePermission.getSubject());

        // Revocation is a POST with the same permission body as addRolePerm, aimed at the role's
        // permission path plus "/delete".
        final HttpResponse theResponse = executeHttpPost("permissions/role/" + aEncodedRole + "/" + "delete", aPermOptions.toJsonObject());
        consumeResponse(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#deleteUser(String)
	 */
	@Override
	public void deleteUser(final String theUsername) throws DrasatorException {
        final String aEncodedUser = UrlUtil.encodeUrl(theUsername);
        // DELETE on users/{encoded user}; no body is sent.
        final HttpResponse theResponse = executeHttpDelete("users/" + aEncodedUser);
        consumeResponse(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#deleteUserPerm(Permission)
	 */
	@Override
	public void deleteUserPerm(Permission thePermission) throws DrasatorException {
        PermissionsOptions aPermOptions = new PermissionsOptions();
        aPermOptions.setAction(thePermission.getActionType().name());
        aPermOptions.setResourceType(thePermission.getResourceType().id());
        aPermOptions.setResources(thePermission.getResourceNames());

        final String aEncodedUser = UrlUtil.encodeUrl(thePermission.getSubject());

        // Same body as addUserPerm, posted to the user's permission path plus "/delete" to revoke
        // instead of grant.
        final HttpResponse theResponse = executeHttpPost("permissions/user/" + aEncodedUser + '/' + "delete", aPermOptions.toJsonObject());
        consumeResponse(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#setEncryptionPassword(String)
	 */
	@Override
	public void setEncryptionPassword(final String thePassword) throws DrasatorException {
		// The passphrase bytes use the platform default charset and are hashed with SHA-256;
		// Guava's HashCode.toString gives lowercase hex, so the header holds 64 hex characters and
		// never the passphrase itself.
		final String aHashPassPhrase = String.valueOf(Hashing.sha256().hashBytes(thePassword.getBytes()));
		JsonObject body = new JsonObject();
		List<Header> headers = new ArrayList<Header>();

		// encrypt_data_keys true in the body switches key encryption on; removeEncryptionPassword
		// sends the same field as false to the same endpoint.
		body.addProperty("encrypt_data_keys", true);
        headers.add(new BasicHeader("X-ACCESS-PASSPHRASE", aHashPassPhrase));
		// This PUT overload takes a raw body string, its content type and extra headers, which is
		// how the passphrase header is attached.
		final HttpResponse theResponse = executeHttpPut("encryption/keys", body.toString(), "application/json", headers);
		consumeResponse(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#changeEncryptionPassword(String, String)
	 */
	@Override
	public void changeEncryptionPassword(final String theOldPassword, final String theNewPassword) throws DrasatorException {
		// Both passphrases are hashed the same way, so the server can match the old digest against
		// the one stored by setEncryptionPassword.
		final String aOldHashPassPhrase = String.valueOf(Hashing.sha256().hashBytes(theOldPassword.getBytes()));
		final String aNewHashPassPhrase = String.valueOf(Hashing.sha256().hashBytes(theNewPassword.getBytes()));
		JsonObject body = new JsonObject();
		List<Header> headers = new ArrayList<Header>();

		body.addProperty("encrypt_data_keys", true);
		headers.add(new BasicHeader("X-ACCESS-PASSPHRASE", aOldHashPassPhrase));
		// The old digest goes in the access header that every encryption call uses, and the new
		// digest in a separate header; the body is the same one setEncryptionPassword sends.
		headers.add(new BasicHeader("X-NEW-PASSPHRASE", aNewHashPassPhrase));
		final HttpResponse theResponse = executeHttpPut("encryption/keys", body.toString(), "application/json", headers);
		consumeResponse(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#removeEncryptionPassword(String)
	 */
	@Override
	public void removeEncryptionPassword(final String thePassword) throws DrasatorException {
		final String aHashPassPhrase = String.valueOf(Hashing.sha256().hashBytes(thePassword.getBytes()));
		JsonObject body = new JsonObject();
		List<Header> headers = new ArrayList<Header>();

		// Same endpoint and header as setting the password, with the flag false; the digest of the
		// current passphrase authorizes the change.
		body.addProperty("encrypt_data_keys", false);
        headers.add(new BasicHeader("X-ACCESS-PASSPHRASE", aHashPassPhrase));
		final HttpResponse theResponse = executeHttpPut("encryption/keys", body.toString(), "application/json", headers);
		consumeResponse(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#createNewEncryptionKey(String, String)
	 */
	@Override
	public void createNewEncryptionKey(String thePassPhrase, String keyName) throws DrasatorException {
		// The digest of the passphrase authorizes creating the key named in the path.
		final String aHashPassPhrase = String.valueOf(Hashing.sha256().hashBytes(thePassPhrase.getBytes()));
		JsonObject body = new JsonObject();
		List<Header> headers = new ArrayList<Header>();

		headers.add(new BasicHeader("X-ACCESS-PASSPHRASE", aHashPassPhrase));
		// The body carries fixed description and cipher values; only the key name and passphrase
		// come from the caller.
		body.addProperty("description","A key");
		body.addProperty("cipher","NONE");
		// keyName is appended to the path as given, so it forms the last path segment of the new
		// key.
		final HttpResponse theResponse = executeHttpPut("encryption/keys/"+keyName, body.toString(), "application/json", headers);
		consumeResponse(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#disableEncryption(String)
	 */
	@Override
	public void disableEncryption(String thePassPhrase) throws DrasatorException {
		final String aHashPassPhrase = String.valueOf(Hashing.sha256().hashBytes(thePassPhrase.getBytes()));
		JsonObject body = new JsonObject();
		List<Header> headers = new ArrayList<Header>();

		headers.add(new BasicHeader("X-ACCESS-PASSPHRASE", aHashPassPhrase));
		// This toggles encrypt_data, a different body field from the encrypt_data_keys flag the
		// password methods send to the same endpoint.
		body.addProperty("encrypt_data", false);
		final HttpResponse theResponse = executeHttpPut("encryption/keys", body.toString(), "application/json", headers);
		consumeResponse(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#fileKeyList(String)
	 */
	@Override
	public Collection<String> fileKeyList(String thePassPhrase) throws DrasatorException {
		// Listing keys is a GET that carries no body, so the passphrase digest is only sent as a
		// header.
		final String aHashPassPhrase = String.valueOf(Hashing.sha256().hashBytes(thePassPhrase.getBytes()));
		List<Header> headers = new ArrayList<Header>();

		headers.add(new BasicHeader("X-ACCESS-PASSPHRASE", aHashPassPhrase));
        final HttpResponse theResponse = executeHttpGet("encryption/keys", headers);
        // The key names come from the "filekey_list" array in the JSON reply.
        final JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("filekey_list");
        return convertToStringCollection(aResult);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#drop(String)
	 */
	@Override
	public String drop(final String theDb) throws DrasatorException {
        // DELETE on databases/{encoded name}; the server's message is returned as a string.
        final HttpResponse theResponse = executeHttpDelete("databases/" + UrlUtil.encodeUrl(theDb));
        return returnStringResponseFromMessage(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#get(String, java.util.Collection)
	 * we're going to extract the Metadata Object from the json as well
	 */
	@Override
	public com.selrobex.drasator.metadata.Metadata get(final String theDb, final Collection<String> theOptionNames) throws DrasatorException {
        // Each requested option name is mapped to an empty string, and the server fills in the
        // values. Example: ["a","b"] becomes {"a":"","b":""}; duplicate names collapse into one
        // key, and an empty collection sends {}.
        final Map<String, String> aOptionsMap = Maps.newHashMap();
        for (String anOption : theOptionNames){
        	aOptionsMap.put(anOption, "");
        }
        // Reading options uses PUT with the name map on databases/{db}/options, while set writes
        // with POST to the same path. Gson turns a String map into a JSON object, which is why the
        // cast holds.
        final HttpResponse theResponse =
            executeHttpPut("databases/" + UrlUtil.encodeUrl(theDb) + '/' + "options",
                           (JsonObject)new GsonBuilder().create().toJsonTree(aOptionsMap));
        // The reply is parsed into a MetadataOptions wrapper and its Metadata is returned.
        JsonSerializableOptions<MetadataOptions> aResult = parseResponseAsJson(theResponse, MetadataOptions.class);
        return aResult.getObject().getMetadata();
	}

    /**
     *
     * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#getAllRoles()
     */
    @Override
    public Collection<String> getAllRoles() throws DrasatorException {
            // The "roles" array of the reply object becomes a collection of role names.
            final HttpResponse theResponse = executeHttpGet("roles");
            final JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("roles");
            return convertToStringCollection(aResult);
        }

    /**
     *
     * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#getAllUsers()
     */
    @Override
    public Collection<String> getAllUsers() throws DrasatorException {
        // Same pattern as the role and database listings, reading the "users" array.
        final HttpResponse theResponse = executeHttpGet("users");
        final JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("users");
        return convertToStringCollection(aResult);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#getEffectiveUserPerms(String)
	 */
	@Override
	public Collection<Permission> getEffectiveUserPerms(final String theUsername) throws DrasatorException {
        // The caller's unencoded name, not the path segment, is passed to toPermissions, so the
        // returned permissions name the user as given.
        final String aEncodedUser = UrlUtil.encodeUrl(theUsername);
        final HttpResponse theResponse = executeHttpGet("permissions/effective/user/" + aEncodedUser);
        return PermissionList.toPermissions(theUsername, parseResponseAsJson(theResponse, PermissionList.class).getObject());
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#getRolePerms(String)
	 */
	@Override
	public Collection<Permission> getRolePerms(final String theRoleName) throws DrasatorException {
        // Same as the user form, but under permissions/role; the role name becomes the subject of
        // each returned permission.
        final String aEncodedRole = UrlUtil.encodeUrl(theRoleName);
        final HttpResponse theResponse = executeHttpGet("permissions/role/" + aEncodedRole);
        return PermissionList.toPermissions(theRoleName, parseResponseAsJson(theResponse, PermissionList.class).getObject());
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#getUserPerms(String)
	 */
	@Override
	public Collection<Permission> getUserPerms(final String theUsername) throws DrasatorException {
        // Reads the permissions granted to the user itself, from permissions/user rather than the
        // effective path used above.
        final String aEncodedUser = UrlUtil.encodeUrl(theUsername);
        final HttpResponse theResponse = executeHttpGet("permissions/user/" + aEncodedUser);
        return PermissionList.toPermissions(theUsername, parseResponseAsJson(theResponse, PermissionList.class).getObject());
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#getUserRoles(String)
	 */
	@Override
	public Collection<String> getUserRoles(final String theUsername) throws DrasatorException {
        final String aEncodedUser = UrlUtil.encodeUrl(theUsername);
        // The roles of one user come from the "roles" array of users/{user}/roles.
        final HttpResponse theResponse = executeHttpGet("users/" + aEncodedUser + '/' + "roles");
        final JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("roles");
        return convertToStringCollection(aResult);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#getUsersWithRole(String)
	 */
	@Override
	public Collection<String> getUsersWithRole(final String theRole) throws DrasatorException {
        final String aEncodedRole = UrlUtil.encodeUrl(theRole);
        // Inverse of getUserRoles: roles/{role}/users returns its members in a "users" array.
        final HttpResponse theResponse = executeHttpGet("roles/" + aEncodedRole + '/' + "users");
        final JsonArray aResult = parseResponseAsJsonObject(theResponse).getAsJsonArray("users");
        return convertToStringCollection(aResult);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#isSuperUser(String)
	 */
	@Override
	public boolean isSuperUser(final String theUsername) throws DrasatorException {
        final String aEncodedUser = UrlUtil.encodeUrl(theUsername);
        final HttpResponse theResponse = executeHttpGet("users/" + aEncodedUser + '/' + "superuser");
        // The reply is parsed into a boxed options object, and its getObject() holds the superuser
        // flag.
        final JsonSerializableOptions<SuperUserOptions> aSuperUserBox = parseResponseAsJson(theResponse, SuperUserOptions.class);
        return aSuperUserBox.getObject().isSuperuser();
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#isUserEnabled(String)
	 */
	@Override
	public boolean isUserEnabled(final String theUsername) throws DrasatorException {
        final String aEncodedUser = UrlUtil.encodeUrl(theUsername);
        final HttpResponse theResponse = executeHttpGet("users/" + aEncodedUser + '/' + "enabled");
        // Same unwrapping as isSuperUser, using the enabled options type.
        final JsonSerializableOptions<EnabledOptions> aEnabledBox = parseResponseAsJson(theResponse, EnabledOptions.class);
        return aEnabledBox.getObject().isEnabled();
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#repair(String)
	 */
	@Override
	public String repair(String theDb) throws DrasatorException {
        // POST with no body; the database name alone selects the target, and the server's message
        // string is returned.
        final HttpResponse theResponse = executeHttpPost("databases/" + UrlUtil.encodeUrl(theDb) + '/' + "repair");
        return returnStringResponseFromMessage(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#verify(String)
	 */
	@Override
	public String verify(String theDb) throws DrasatorException {
        // Same shape as repair, on the verify sub-path.
        final HttpResponse theResponse = executeHttpPost("databases/" + UrlUtil.encodeUrl(theDb) + '/' + "verify");
        return returnStringResponseFromMessage(theResponse);
	}

    @Override
    public String backup(final String theDb, final Optional<String> theBackupUrl, final Options theOptions) throws DrasatorException {
        // The optional destination is URL-encoded before it becomes the "to" parameter; without it
        // no "to" parameter is sent.
        final ApacheHttp.Parameters.ParameterListBuilder aParams = ApacheHttp.Parameters.builder();
        theBackupUrl.ifPresent(theUrl -> aParams.parameter("to", UrlUtil.encodeUrl(theUrl)));

        // Every option in theOptions becomes a query parameter named after the option, with the
        // value's toString.
        theOptions.forEach((theOption) -> aParams.parameter(theOption.getName(), theOptions.get(theOption).toString()));

        // uri(...) joins the backup path with the collected parameters, and the result is sent as
        // a PUT with no body.
        final HttpResponse theResponse = executeHttpPut(aParams.uri("databases/" + UrlUtil.encodeUrl(theDb) + '/' + "backup").toString());

        return returnStringResponseFromMessage(theResponse);
    }

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#backupAll()
	 */
	@Override
	public String backupAll() throws DrasatorException {
        // PUT with no body and no parameters, asking the server to back up every database.
        final HttpResponse theResponse = executeHttpPut("databases/backup_all");
        return returnStringResponseFromMessage(theResponse);
	}
	
	/**
    *
    * @see HttpAdminClient#backupAll(String folderName)
    */
   @Override
   public String backupAll(String theBackup) throws DrasatorException {
       // A null folder sends the bare backup_all path; otherwise a single "to" parameter is
       // formatted and appended after "?".
       final HttpResponse theResponse = executeHttpPut("databases/backup_all" +
            (theBackup != null ? "?" + ApacheHttp.Parameters.format("to", theBackup) : ""));
       
       return returnStringResponseFromMessage(theResponse);
   }
	
	 /**
    *
    * @see HttpAdminClient#backupAll(File)
    */
	   @Override
   public String backupAll(File theBackup) throws DrasatorException {
       // The File form sends its absolute path, so a relative File resolves against the JVM
       // working directory, not the server's.
       final HttpResponse theResponse = executeHttpPut("databases/backup_all" +
            (theBackup != null ? "?" + ApacheHttp.Parameters.format("to", theBackup.getAbsolutePath()) : ""));
       
       return returnStringResponseFromMessage(theResponse);
   }


	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#restore(java.io.File, boolean,String)
	 */
	@Override
	public String restore(final File theBackup, final boolean theOverwrite, final String theName) throws DrasatorException {

		final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
		// The absolute local path is URL-encoded first, as in the String overload, because the
		// server decodes "from" once more.
		aBuilder.parameter("from", UrlUtil.encodeUrl(theBackup.getAbsolutePath()));
		// The overwrite flag is always sent as force, even when false.
		aBuilder.parameter("force", theOverwrite);

		// name is only sent when non-null, so a null name leaves the parameter out entirely.
		if(theName != null) {
	        aBuilder.parameter("name",theName);
        }

		// The parameters are formatted into a query string on restore, and the PUT carries no
		// body.
		final HttpResponse theResponse = executeHttpPut("restore?" + ApacheHttp.Parameters.format(aBuilder.build()));
        return returnStringResponseFromMessage(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#restoreAll(java.io.File)
	 */
	@Override
	public String restoreAll(final File theBackup) throws DrasatorException {
        final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
        // The absolute path goes into "from" as is, without the extra encoding that the restore
        // methods apply.
        aBuilder.parameter("from", theBackup.getAbsolutePath());

        // PUT on restore_all with only the "from" parameter.
        final HttpResponse theResponse = executeHttpPut("restore_all?" + ApacheHttp.Parameters.format(aBuilder.build()));
        return returnStringResponseFromMessage(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#restore(String, boolean, String)
	 */
	@Override
	public String restore(final String theBackup, final boolean theOverwrite, final String theName) throws DrasatorException {
		final ApacheHttp.Parameters.ParameterListBuilder aBuilder = ApacheHttp.Parameters.builder();
        try {
            // The String is URL-encoded as UTF-8 before being added, giving the same extra
            // encoding layer as the File overload.
            String aEncodedUrl = URLEncoder.encode(theBackup, "UTF-8");
            aBuilder.parameter("from", aEncodedUrl);
        } catch(UnsupportedEncodingException aEx) {
            // The Java platform must support UTF-8, so this branch only exists to satisfy the
            // checked exception in URLEncoder's signature.
            throw new DrasatorException("UTF-8 isn't supported");
        }
		// The remaining parameters match restore(File, ...): force always, name only when
		// non-null.
		aBuilder.parameter("force", theOverwrite);
		if(theName != null) {
	        aBuilder.parameter("name",theName);
        }
		final HttpResponse theResponse = executeHttpPut("restore?" + ApacheHttp.Parameters.format(aBuilder.build()));
        return returnStringResponseFromMessage(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#setProperty(String, String)
	 */
	@Override
	public String setProperty(final String thePropertyName, final String theNewValue) throws DrasatorException {
        // A one-entry map sent as a JSON object, for example {"k":"v"}, posted to properties; the
        // reply message is returned.
        final Map<String, String> aOptionsMap = Maps.newHashMap();
        aOptionsMap.put(thePropertyName, theNewValue);
        final HttpResponse theResponse =
            executeHttpPost("properties", (JsonObject)new GsonBuilder().create().toJsonTree(aOptionsMap));
        return returnStringResponseFromMessage(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#getProperty(java.util.Collection)
	 */
	@Override
	public Metadata getProperty(final Collection<String> thePropertyName) throws DrasatorException {

		// The same "name" parameter is repeated once per requested property, so the query carries
		// several name values rather than one list.
		ApacheHttp.Parameters.ParameterListBuilder params = ApacheHttp.Parameters.builder();
        for (String aPropertyName : thePropertyName){
        	params.parameter("name",aPropertyName);
        }
        final HttpResponse theResponse = executeHttpGet(params.uri("properties").toString());

        MetaProperty<String> aMetaProperty = null;
        Metadata aMetadata = Metadata.create();

        try {
			// The whole body is read into a string first, and an IOException from reading it is
			// wrapped below.
			String aResult = EntityUtils.toString(theResponse.getEntity());

			JsonElement aElement = new JsonParser().parse(aResult);

			// Anything other than a JSON object leaves the Metadata empty rather than failing.
			if (aElement != null && aElement.isJsonObject()) {
		        JsonObject aJsonObject = aElement.getAsJsonObject();

				for(Map.Entry<String, JsonElement> aProp: aJsonObject.entrySet()) {
					// Each reply entry becomes a String-typed server property marked readable and
					// writable while online, keyed by the JSON member name. getAsString only works
					// for primitive values, or arrays with one such element, and Gson throws an
					// unchecked exception for others.
					aMetaProperty = MetaProperty.<String> config(aProp.getKey(),
							aProp.getValue().getAsString()).readable()
							.writableWhileOnline().server().build();

					// The property object built just above is used as the key, and the same string
					// as its value.
					aMetadata.set(aMetaProperty, aProp.getValue().getAsString());
				}
        	}

        	return aMetadata;
        } catch (IOException theE) {
        	// Only the IOException from reading the body is converted here; parse failures are not
        	// caught.
        	throw new DrasatorException(theE);
        }
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#offline(String, long)
	 */
	@Override
	public String offline(final String theDb, long theTimeoutInMs) throws DrasatorException {
		// Guava throws IllegalArgumentException for a negative timeout before any request is sent;
		// zero is accepted.
		Preconditions.checkArgument(theTimeoutInMs >= 0, "Timeout cannot be a negative integer");
        final SetOfflineOptions aOptions = new SetOfflineOptions();
        aOptions.setTimeout(theTimeoutInMs);
        // The timeout, in milliseconds, travels in the JSON body of a PUT to the database's
        // offline path.
        final HttpResponse theResponse = executeHttpPut("databases/" + UrlUtil.encodeUrl(theDb) + '/' + "offline",
                                                        aOptions.toJsonObject());
        return returnStringResponseFromMessage(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#online(String)
	 */
	@Override
	public String online(final String theDb) throws DrasatorException {
        // PUT with no body on the online path, undoing offline.
        final HttpResponse theResponse = executeHttpPut("databases/" + UrlUtil.encodeUrl(theDb) + '/' + "online");
        return returnStringResponseFromMessage(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#optimize(String, Metadata)
	 */
	@Override
	public String optimize(final String theDb, final Metadata theOptions) throws DrasatorException {
		// The Metadata is wrapped in the same options type create uses, so its JSON matches the
		// database options layout.
		MetadataOptions aOptions = new MetadataOptions(theOptions);
		
        final HttpResponse theResponse = executeHttpPut("databases/" + UrlUtil.encodeUrl(theDb) + '/' + "optimize", aOptions.toJsonObject());
        return returnStringResponseFromMessage(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#set(String, String, String)
	 */
	@Override
	public String set(final String theDb, final String theOptionName, final String theOptionValue) throws DrasatorException {
        final Map<String, String> aOptionsMap = Maps.newHashMap();
        aOptionsMap.put(theOptionName, theOptionValue);
        // Writing an option is a POST of a one-entry map, for example {"opt":"val"}, to the
        // options path that get reads with PUT.
        final HttpResponse theResponse =
            executeHttpPost("databases/" + UrlUtil.encodeUrl(theDb) + '/' + "options",
                            (JsonObject)new GsonBuilder().create().toJsonTree(aOptionsMap));
        return returnStringResponseFromMessage(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#setUserEnabled(String, boolean)
	 */
	@Override
	public void setUserEnabled(final String theUsername, final boolean theEnabled) throws DrasatorException {
        final EnabledOptions aOptions = new EnabledOptions();
        // The flag goes in the JSON body of a PUT to users/{user}/enabled.
        aOptions.setEnabled(theEnabled);
        final String aEncodedUser = UrlUtil.encodeUrl(theUsername);
        final HttpResponse theResponse = executeHttpPut("users/" + aEncodedUser + '/' + "enabled", aOptions.toJsonObject());
        consumeResponse(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#setUserRoles(String, java.util.Collection)
	 */
	@Override
	public void setUserRoles(final String theUserName, final Collection<String> theRoles) throws DrasatorException {
        // The collection is copied into a list because the options object takes a List; the order
        // is the collection's iteration order.
        List<String> theRolesList = new ArrayList<>(theRoles);
        final RoleListingOptions aOptions = new RoleListingOptions();
        aOptions.setRoles(theRolesList);
        final String aEncodedUser = UrlUtil.encodeUrl(theUserName);
        // The whole role list is sent in one PUT, unlike addUserRole, which POSTs a single role.
        final HttpResponse theResponse = executeHttpPut("users/" + aEncodedUser + '/' + "roles", aOptions.toJsonObject());
        consumeResponse(theResponse);
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#getAllQueries()
	 */
	@Override
	public Collection<QueryInfo> getAllQueries() throws DrasatorException {
        final HttpResponse theResponse = executeHttpGet("queries");
        // The listing is parsed into a query-listing options object, which converts itself to
        // QueryInfo values.
        final JsonSerializableOptions<QueryListingOptions> aResult =
            parseResponseAsJson(theResponse,
                                QueryListingOptions.class);
        return aResult.getObject().toQueryInfos();
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#getQuery(String)
	 */
	@Override
	public QueryInfo getQuery(final String theQueryID) throws DrasatorException {
        // The query ID is appended to the path as given, and the reply parses into a single
        // QueryInfo.
        final HttpResponse theResponse = executeHttpGet("queries/" + theQueryID);
        final JsonSerializableOptions<QueryInfoOptions> aResult = parseResponseAsJson(theResponse, QueryInfoOptions.class);
        return aResult.getObject().toQueryInfo();
	}

	/**
	 *
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#killQuery(String)
	 */
	@Override
	public void killQuery(final String theQueryID) throws DrasatorException {
        // DELETE on the same queries/{id} path that getQuery reads.
        final HttpResponse theResponse = executeHttpDelete("queries/" + theQueryID);
        consumeResponse(theResponse);
	}

    /**
     *
     * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#getStoredQueries()
     */
    @Override
    public Collection<StoredQuery> getStoredQueries() throws DrasatorException {
    	final HttpResponse theResponse = executeHttpGet("queries/stored", ACCEPT_TURTLE);
    	// Statements are collected into a fresh list, and StoredQueryIO rebuilds the stored
    	// queries from them.
    	final List<Statement> aStatements = parseResponseAsRDF(theResponse, Lists.<Statement>newArrayList());

    	return StoredQueryIO.fromRDF(aStatements);
    }

    /**
     *
     * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#getStoredQuery(String)
     */
    @Override
    public StoredQuery getStoredQuery(final String theQueryName) throws DrasatorException {
    	final HttpResponse theResponse = executeHttpGet("queries/stored/" + UrlUtil.encodeUrl(theQueryName), ACCEPT_TURTLE);
    	final List<Statement> aStatements = parseResponseAsRDF(theResponse, Lists.<Statement>newArrayList());

    	// Guava's getOnlyElement throws NoSuchElementException when the RDF holds no query and
    	// IllegalArgumentException when it holds more than one.
    	return Iterables.getOnlyElement(StoredQueryIO.fromRDF(aStatements));
    }

    private String toTurtleString(StoredQuery theQuery) {
        // Converts the query to RDF statements and writes them as a Turtle string; the add and
        // update calls both send this text.
        return RDFWriters.toString(StoredQueryIO.toRDF(theQuery), RDFFormats.TURTLE);
    }

    /**
     *
     * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#addStoredQuery(StoredQuery)
     */
    @Override
    public void addStoredQuery(StoredQuery theQuery) throws DrasatorException {
    	// Adding is a POST of the Turtle text, with Turtle's default MIME type as the content
    	// type.
    	final HttpResponse theResponse = executeHttpPost("queries/stored", toTurtleString(theQuery), RDFFormats.TURTLE.defaultMimeType());
        consumeResponse(theResponse);
    }

    /**
     *
     * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#updateStoredQuery(StoredQuery)
     */
    @Override
    public void updateStoredQuery(StoredQuery theQuery) throws DrasatorException {
    	// Updating sends the same Turtle body to the same path; only the HTTP method, PUT instead
    	// of POST, sets it apart from adding.
    	final HttpResponse theResponse = executeHttpPut("queries/stored", toTurtleString(theQuery), RDFFormats.TURTLE.defaultMimeType());
        consumeResponse(theResponse);
    }

    /**
     *
     * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#removeStoredQuery(String)
     */
    @Override
    public void removeStoredQuery(final String theQueryName) throws DrasatorException {
    	// The stored query name is URL-encoded into the path, matching getStoredQuery.
    	final HttpResponse theResponse = executeHttpDelete("queries/stored/" + UrlUtil.encodeUrl(theQueryName));
        consumeResponse(theResponse);
    }

    /**
     *
     * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#clearStoredQueries()
     */
    @Override
    public void clearStoredQueries() throws DrasatorException {
    	// DELETE on the collection path with no name removes them all.
    	final HttpResponse theResponse = executeHttpDelete("queries/stored");
        consumeResponse(theResponse);
    }
    
    /* (non-Javadoc)
     * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#getStoredFunctions()
     */
	@Override
	public Collection<StoredFunction> getStoredFunctions() throws DrasatorException {
		HttpResponse aResponse = executeHttpGet("functions/stored");
		try {
			// The whole body is read as text, since functions are exchanged as plain text rather
			// than JSON or RDF.
			String aFunctions = ApacheHttp.HttpResponses.toString(aResponse);
			// An empty body yields an empty list without calling the parser; otherwise every
			// function parsed from the text is copied into a new list.
			return aFunctions.isEmpty() ? Lists.newArrayList() : Lists.<StoredFunction>newArrayList(ImmutableStoredFunction.parse(aFunctions));
		} catch (Exception e) {
			// A DrasatorException is rethrown unchanged. Any other failure, including parse errors,
			// is wrapped in a new DrasatorException.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

    /* (non-Javadoc)
     * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#getStoredFunction(java.lang.String)
     */
	@Override
	public StoredFunction getStoredFunction(String theFunctionName) throws DrasatorException {
		// The function name is sent as a query parameter rather than a path segment, so the
		// builder handles its encoding.
		URI params = ApacheHttp.Parameters.builder().parameter("name", theFunctionName).uri("functions/stored");
		// url() resolves the relative path and query against the server URL, and the raw execute
		// is used because the path already holds the query string.
		HttpResponse aResponse = execute(new HttpGet(url(params.toString())));
		try {
			// The whole body is read as text and made into one stored function.
			return ImmutableStoredFunction.create(ApacheHttp.HttpResponses.toString(aResponse));
		} catch (Exception e) {
			// DrasatorException passes through unchanged; anything else, such as a parse error, is
			// wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}

    /* (non-Javadoc)
     * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#loadStoredFunctions(java.lang.String)
     */
	@Override
	public void loadStoredFunctions(String theFunctions) throws DrasatorException {
		// The caller's text is posted as is with a text/plain content type; the server parses the
		// function definitions.
		HttpResponse aResponse = executeHttpPost("functions/stored", theFunctions, "text/plain");
	    consumeResponse(aResponse);		
	}

	/* (non-Javadoc)
	 * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#removeStoredFunction(java.lang.String)
	 */
	@Override
	public void removeStoredFunction(String theFunctionName) throws DrasatorException {
		// Same name-as-parameter URL as getStoredFunction, but sent as a DELETE.
		URI params = ApacheHttp.Parameters.builder().parameter("name", theFunctionName).uri("functions/stored");
		HttpResponse aResponse = execute(new HttpDelete(url(params.toString())));
	    consumeResponse(aResponse);
	}

    /* (non-Javadoc)
     * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#clearStoredFunctions()
     */
	@Override
	public void clearStoredFunctions() throws DrasatorException {
		// DELETE on the collection path without a name parameter.
		HttpResponse aResponse = executeHttpDelete("functions/stored");
		consumeResponse(aResponse);
	}

	/* (non-Javadoc)
	 * @see com.selrobex.drasator.protocols.http.client.AdminClient#currentStatus(com.selrobex.common.base.Options)
	 */
	@Override
	public Map<String, Object> currentStatus(Options theOptions) throws DrasatorException {
		// Each option becomes a name/value query pair, with the value's toString as the text.
		List<? extends NameValuePair> aParams =
		    FluentIterable.from(theOptions).transform(theProp -> new BasicNameValuePair(theProp.getName(), theOptions.get(theProp).toString())).toList();

		// The query pairs are attached to the resolved status URL.
		HttpGet aGet = new HttpGet(ApacheHttp.URIs.uri(url("status"), aParams));

		// try-with-resources closes the response once parsing is done, whether it succeeds or
		// throws.
		try (CloseableHttpResponse aResponse = execute(aGet)) {
			// The body stream is parsed directly, with the platform default charset, and must be a
			// JSON object or getAsJsonObject throws, which is wrapped below.
			JsonObject aObj = new JsonParser().parse(new InputStreamReader(aResponse.getEntity().getContent())).getAsJsonObject();

			// toMap turns the parsed object into nested plain Java values.
			return toMap(aObj);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
	}
	
	/**
	 * Converts each array element through toObject and keeps the array's order; the list is
	 * presized to the array length.
	 */
	private static Collection<Object> toCollection(JsonArray theArray) {
	    List<Object> aList = Lists.newArrayListWithCapacity(theArray.size());
	    StreamSupport.stream(theArray.spliterator(), false).map(HttpAdminClientImpl::toObject).forEach(aList::add);

	    return aList;
	}

	/**
	 * Dispatches on the JSON kind: objects go to toMap and arrays back to toCollection. A JSON
	 * null matches no branch and becomes null.
	 */
	private static Object toObject(JsonElement aElem) {
	    if (aElem.isJsonObject()) {
	        return toMap(aElem.getAsJsonObject());
	    }
	    else if (aElem.isJsonPrimitive()) {
	        // The empty key means the key-specific number rule in primitiveToObject never applies
	        // to array elements or unwrapped values.
	        return primitiveToObject("", aElem);
	    }
	    else if (aElem.isJsonArray()) {
	        return toCollection(aElem.getAsJsonArray());
	    }

	    return null;
	}

	/**
	 * Converts a JSON object into a HashMap, recursing into arrays and objects. A member whose
	 * value is JSON null matches no branch and is left out of the map entirely.
	 */
	public static Map<String, Object> toMap(final JsonObject theObject) {
	    Map<String, Object> aResult = Maps.newHashMapWithExpectedSize(theObject.entrySet().size());
	    theObject.entrySet().forEach(e -> {
	        JsonElement aValue = e.getValue();
	        if (aValue.isJsonPrimitive()) {
	        	aResult.put(e.getKey(), primitiveToObject(e.getKey(), aValue));
	        }
	        else if (aValue.isJsonArray()) {
	        	aResult.put(e.getKey(), toCollection(aValue.getAsJsonArray()));
	        }
	        else if (aValue.isJsonObject()) {
	            final JsonObject aObject = aValue.getAsJsonObject();
	            // An object with exactly one member, named value or count, is collapsed to that
	            // member. For example {"a":{"count":5}} gives a -> 5L, while
	            // {"a":{"value":1,"unit":"s"}} has two members and stays a nested map.
	            if (aObject.entrySet().size() == 1 && (aObject.has("value") || aObject.has("count"))) {
	            	// The wrapped value goes through toObject, so its key is lost. For example
	            	// {"system.cpu.usage":{"value":3}} gives 3L, not 3.0.
	            	aResult.put(e.getKey(), toObject(aObject.has("value") ? aObject.get("value") : aObject.get("count")));
	            }
	            else {
	            	aResult.put(e.getKey(), toMap(aObject));
	            }
	        }
	    });

	    return aResult;
	}

	/**
	 * Maps a JSON primitive to a Java value. Strings come back unchanged except "NaN", which
	 * becomes Double.NaN; booleans become Boolean.
	 */
	private static Object primitiveToObject(String theKey, JsonElement theValue) {
	    if (theValue.getAsJsonPrimitive().isString()) {
	        String aValue = theValue.getAsJsonPrimitive().getAsString();
	        if ("NaN".equals(aValue)) {
	        	return Double.NaN;
	        }
	        return aValue;
	    }
	    else if (theValue.getAsJsonPrimitive().isBoolean()) {
	    	return theValue.getAsBoolean();
	    }
	    // numbers become Long when integral, otherwise Double; the cpu usage is always a Double
	    switch(theKey) {
	        // Only a direct member with this exact key is forced to double, so a value of 3 still
	        // comes back as 3.0.
	        case "system.cpu.usage": return theValue.getAsNumber().doubleValue();
	        default: {
	            try {
	                // Gson keeps a number's source text, so Long.parseLong only succeeds for plain
	                // integers in long range. Example: 42 gives 42L, while 4.5, 1e3 or
	                // 99999999999999999999 fail to parse and fall back to 4.5, 1000.0 and about
	                // 1.0E20.
	                return Long.parseLong(theValue.getAsNumber().toString());
	            } catch(NumberFormatException e) {
	                return theValue.getAsNumber().doubleValue();
	            }
	        }
	    }
	}

    /* (non-Javadoc)
     * @see com.selrobex.drasator.protocols.http.client.BaseHttpClient#shutdown()
     */
	@Override
	public void shutdown() throws DrasatorException {
		// POST with no body to shutdown; the response is only consumed.
		final HttpResponse theResponse = executeHttpPost("shutdown");
		consumeResponse(theResponse);
	}

    /**
     *
     * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#addUserRole(String, String)
     */
    @Override
    public void addUserRole(String theUserName, String theRole) throws DrasatorException {
    	 // Adding one role reuses the role-creation body, which only carries the role name, posted
    	 // to the user's roles path.
    	 CreateRoleOptions aRoleOptions = new CreateRoleOptions();
         aRoleOptions.setRolename(theRole);
         String aEncodedUser = UrlUtil.encodeUrl(theUserName);
       	 final HttpResponse theResponse = executeHttpPost("users/" + aEncodedUser + '/' + "roles", aRoleOptions.toJsonObject());
         consumeResponse(theResponse);
    }


   /**
   *
   * @see com.selrobex.drasator.protocols.http.client.HttpAdminClient#deleteUserRole(String, String)
   */
   @Override
   public void deleteUserRole(String theUserName, String theRole) throws DrasatorException {
	// Both names are encoded because each becomes its own path segment.
	String aEncodedUser = UrlUtil.encodeUrl(theUserName);
	String aEncodedRole = UrlUtil.encodeUrl(theRole);
	// DELETE on users/{user}/roles/{role} removes a single role from the user; nothing is sent in
	// a body.
	final HttpResponse theResponse =  executeHttpDelete("users/" + aEncodedUser + "/" + "roles" + "/" + aEncodedRole);
        consumeResponse(theResponse);
   }
}
