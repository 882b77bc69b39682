/*
 * Adds cluster-level admin calls to an HTTP admin connection and wraps its delegated operations.
 * The cluster calls include the node list, full and ranged sync, sync size estimate, sync options,
 * hard offline, admin-transaction update, last transactions, a diagnostics report and a standby
 * registry, each built as a request against a "cluster/..." path of the client's URL. Most of
 * them, and the overridden admin operations, first store the Kernel.ADMIN_OPTIONS value (when
 * present) as an "SD-Admin-TxId" header list in the client's shared HTTP context. They remove that
 * attribute in a finally block, so the header covers one call only. The nested Cxt wrappers apply
 * the same bracketing to managers and builders handed out by the base connection, through the
 * static setAdminTxContext helper. Failures surface as DrasatorException or a subclass.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.DatabaseBuilder;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
import com.selrobex.drasator.protocols.http.admin.MetadataOptions;
import com.selrobex.drasator.protocols.http.client.AdminConnectionImpl;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.BaseHttpClient;
import com.selrobex.drasator.protocols.http.client.Client;
import com.selrobex.drasator.protocols.http.client.HttpAdminClient;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.drasator.stark.Resource;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;

public final class PackAdminConnectionImpl extends DelegatingAdminConnection implements PackAdminConnection {

	/**
	 * Context attribute key under which a one-element list holding the admin transaction header is
	 * kept while a single call runs.
	 */
	public static final String HEADERS = "headers";
	/**
	 * Taken from the wrapped connection, so this class and its delegate share one client and one
	 * context. Every setAttribute under HEADERS must be paired with a removeAttribute, or the
	 * header would stay in place for later, unrelated requests.
	 */
	private final HttpAdminClient mClient;

	public PackAdminConnectionImpl(final AdminConnectionImpl theV) {
		super(theV);
		mClient = theV.getClient();
	}

	/**
	 * @see com.selrobex.drasator.pack.replication.PackAdminConnection#getNodes()
	 */
	@Override
	public List<String> getNodes() {		
		try {
			final HttpRequest aOp = new HttpGet(mClient.url("cluster"));
			// The header is set only when ADMIN_OPTIONS yields a value; with no value the request
			// goes out without it, and the finally still removes the (absent) attribute.
			Kernel.ADMIN_OPTIONS.get()
					.ifPresent(v -> mClient.context().setAttribute(HEADERS, ImmutableList.of(new BasicHeader("SD-Admin-TxId", v))));
			try {
				final HttpResponse aResponse = mClient.execute(aOp);
				String aString = ApacheHttp.Entities.toString(aResponse.getEntity());
				// The body must be a JSON object with a "nodes" array of strings. A missing key or
				// wrong shape throws, and the catch below turns that into a Drasator exception.
				JsonObject aObj = (JsonObject) new GsonBuilder().disableHtmlEscaping().create().fromJson(aString, JsonElement.class);

				// Order of the JSON array is kept, e.g. {"nodes":["n1","n2"]} returns [n1, n2]; an
				// empty array returns an empty list.
				List<String> aNodes = Lists.newArrayList();
				Streams.stream(aObj.get("nodes").getAsJsonArray()
				                   .iterator())
				       .map(JsonElement::getAsString)
				       .forEach(aNodes::add);
				return aNodes;
			}
			finally {
				// Runs whether execute or parsing throws, so a failed call cannot leave the header
				// attached to the next request on this client.
				mClient.context().removeAttribute(HEADERS);
			}
			
		} catch (Exception e) {
			// Any failure, including a bad cast or a missing "nodes" key, reaches the caller
			// through Client.toDrasatorException.
			throw Client.toDrasatorException(e);
		}
	}

	/**
	 * @see com.selrobex.drasator.pack.replication.PackAdminConnection#syncFull(java.lang.String)
	 */
	@Override
	public Backup syncFull(final String theDb) {
		try {
			// The database name is concatenated into the path as given, with no encoding step
			// here.
			final HttpRequest aOp = new HttpGet(mClient.url("cluster/" + theDb + "/sync"));
			Kernel.ADMIN_OPTIONS.get()
					.ifPresent(v -> mClient.context().setAttribute(HEADERS, ImmutableList.of(new BasicHeader("SD-Admin-TxId", v))));
			try {
				final HttpResponse aResponse = mClient.execute(aOp);
				InputStream aContent = aResponse.getEntity().getContent();
				// The backup is read from the body stream while the header attribute is still set.
				// Only IOException is converted below; unchecked exceptions from execute or
				// parsing leave this method as they are.
				return Backups.fromStream2(aContent);
			}
			finally {
				mClient.context().removeAttribute(HEADERS);
			}
		} catch (IOException e) {
			throw Client.toDrasatorException(e);
		}
	}

	/**
	 * @see com.selrobex.drasator.pack.replication.PackAdminConnection#sync(String, java.lang.String, java.lang.String)
	 */
	@Override
	public InputStream sync(String theDb, String theTxId, String endTxnId) {
		try {
			// Builds a path of the form cluster/<db>/sync/<start>/<end>, with each value inserted
			// verbatim.
			HttpGet get = new HttpGet(mClient.url("cluster/" + theDb + "/sync/" + theTxId + "/" + endTxnId));
			Kernel.ADMIN_OPTIONS.get()
					.ifPresent(v -> mClient.context().setAttribute(HEADERS, ImmutableList.of(new BasicHeader("SD-Admin-TxId", v))));
			try {
				final HttpResponse aResponse = mClient.execute(get);
				// Returns the open body stream rather than reading it. The caller reads and closes
				// it, and that reading happens after the finally has already removed the header
				// attribute.
				return aResponse.getEntity().getContent();
			}
			finally {
				mClient.context().removeAttribute(HEADERS);
			}
		} catch (Exception e) {
			throw Client.toDrasatorException(e);
		}
	}

	@Override
	public long estimateSync(String theDb, String startTxId, String endTxId) {
		try {
			// Asks the server for the size of a sync over the given range. No body is streamed;
			// only the estimate comes back.
			HttpGet get = new HttpGet(mClient.url("cluster/" + theDb + "/sync/estimate/" + startTxId + "/" + endTxId));
			Kernel.ADMIN_OPTIONS.get()
					.ifPresent(v -> mClient.context().setAttribute(HEADERS, ImmutableList.of(new BasicHeader("SD-Admin-TxId", v))));
			try {
				final HttpResponse aResponse = mClient.execute(get);
				JsonObject jObj = BaseHttpClient.parseResponseAsJsonObject(aResponse);
				// Expects a "bytes" field, e.g. {"bytes": 2048} yields 2048. A missing field or a
				// non-numeric value throws and is converted in the catch.
				return jObj.get("bytes").getAsLong();
			}
			finally {
				mClient.context().removeAttribute(HEADERS);
			}
		} catch (Exception e) {
			throw Client.toDrasatorException(e);
		}
	}

	/**
	 * @see com.selrobex.drasator.pack.replication.PackAdminConnection#syncDbOptions(String)
	 */
	@Override
	public Metadata syncDbOptions(String theDb) {
		try {
			final HttpRequest aOp = new HttpGet(mClient.url("cluster/" + theDb + "/sync/options"));
			Kernel.ADMIN_OPTIONS.get()
					.ifPresent(v -> mClient.context().setAttribute(HEADERS, ImmutableList.of(new BasicHeader("SD-Admin-TxId", v))));
			try {
				final HttpResponse aResponse = mClient.execute(aOp);
				// The body is parsed into a JSON wrapper around MetadataOptions, and only the
				// metadata inside it is returned.
				final JsonSerializableOptions<MetadataOptions> aResult = BaseHttpClient.parseResponseAsJson(aResponse, MetadataOptions.class);
				return aResult.getObject().getMetadata();
			}
			finally {
				mClient.context().removeAttribute(HEADERS);
			}
		}
		catch (Exception e) {
			throw Client.toDrasatorException(e);
		}
	}

	@Override
	public void hardOffline(String theDb) {
		try {
			final HttpRequest aOp = new HttpPost(mClient.url("cluster/" + theDb + "/offline"));
			Kernel.ADMIN_OPTIONS.get()
				    .ifPresent(v -> mClient.context().setAttribute(HEADERS, ImmutableList.of(new BasicHeader("SD-Admin-TxId", v))));
			try {
				final HttpResponse aResponse = mClient.execute(aOp);
				// Nothing is read from the response; it is only consumed, so the result is void
				// and errors come only from execute or consume.
				ApacheHttp.HttpResponses.consume(aResponse);
			}
			finally {
				mClient.context().removeAttribute(HEADERS);
			}
		}
		catch (Exception e) {
			throw Client.toDrasatorException(e);
		}
	}

	@Override
	public void updateAdminTx(UUID theUUID) {

		// Checked before any request is built, so a null UUID fails fast with a
		// NullPointerException that is not converted to a DrasatorException.
		Preconditions.checkNotNull(theUUID, "UUID can't be null");

		try {
			final HttpRequest aOp = new HttpPut(mClient.url("cluster/" + theUUID));

			try {
				// Unlike the other cluster calls, the header is set inside the try, but the
				// finally still pairs with it the same way.
				Kernel.ADMIN_OPTIONS.get()
						.ifPresent(v -> mClient.context().setAttribute(HEADERS, ImmutableList.of(new BasicHeader("SD-Admin-TxId", v))));

				final HttpResponse aResponse = mClient.execute(aOp);
				ApacheHttp.HttpResponses.consume(aResponse);
			}
			finally {
				mClient.context().removeAttribute(HEADERS);
			}
		}
		catch (Exception e) {
			throw Client.toDrasatorException(e);
		}
	}

	@Override
	public Map<String, String> lastTransactions() {
		try {
			// No admin transaction header is set for this request.
			final HttpRequest aOp = new HttpGet(mClient.url("cluster/transactions"));
			final HttpResponse aResponse = mClient.execute(aOp);
			// The status is checked before parsing, so an error response fails here instead of
			// being read as a transaction map.
			BaseHttpClient.checkResponseCode(aResponse);
			// A TreeMap sorts entries by key. For example {"db2":"t9","db1":"t4"} iterates as
			// db1=t4, then db2=t9. Every value is read as a string.
			final Map<String, String> aTxs = new TreeMap<>();
			BaseHttpClient.parseResponseAsJsonObject(aResponse).entrySet().forEach(aEntry -> aTxs.put(aEntry.getKey(), aEntry.getValue().getAsString()));
			return aTxs;
		}
		catch (Exception e) {
			throw Client.toDrasatorException(e);
		}
	}

	@Override
	public ByteArrayOutputStream generateClusterDiagnosticsReport(DiagnosticsReport theDiagnosticsReport) {

		final String aURL = mClient.url("cluster/diagnostics/report");

		try {
			ObjectMapper mapper = new ObjectMapper();
			// The report object is serialized to JSON with a fresh Jackson mapper and sent as the
			// POST body.
			String jsonArgs = mapper.writeValueAsString(theDiagnosticsReport);

			try {
				Kernel.ADMIN_OPTIONS.get()
						.ifPresent(v -> mClient.context().setAttribute(HEADERS, ImmutableList.of(new BasicHeader("SD-Admin-TxId", v))));
				final HttpPost post = new HttpPost(ApacheHttp.URIs.uri(aURL));
				post.setEntity(new StringEntity(jsonArgs, ContentType.APPLICATION_JSON));

				final HttpResponse aResponse = mClient.execute(post);
				// The whole response body is copied into memory and returned as a byte buffer. The
				// stream is closed by try-with-resources before the header attribute is removed.
				try (InputStream aInputStream = new BufferedInputStream(aResponse.getEntity().getContent())) {
					ByteArrayOutputStream aContents = new ByteArrayOutputStream();
					IOUtils.copy(aInputStream, aContents);
					return aContents;
				}
			}
			finally {
				mClient.context().removeAttribute(HEADERS);
			}
		}
		catch (Exception e) {
			throw Client.toDrasatorException(e);
		}
	}

	@Override
    public String backup(String theDatabase) throws DrasatorException {
		// Each admin override from here on runs the base operation with the admin header in the
		// context, and removes it afterwards whatever the outcome.
		return setAdminTxContext(() -> super.backup(theDatabase));
	}

	@Override
    public void shutdown() throws DrasatorSecurityException {
		setAdminTxContext(() -> super.shutdown());
	}

	@Override
    public <T> String set(String theName, MetaProperty<T> theOption, T theValue) throws DrasatorException {
		return setAdminTxContext(() -> super.set(theName, theOption, theValue));
	}

	@Override
    public String restore(File theBackup, boolean theOverwrite, String theName) throws DrasatorException {
		return setAdminTxContext(() -> super.restore(theBackup, theOverwrite, theName));
	}

	@Override
    public String restore(String theBackup, boolean theOverwrite, String theName) throws DrasatorException {
		return setAdminTxContext(() -> super.restore(theBackup, theOverwrite, theName));
	}

	@Override
    public String repair(String theName) throws DrasatorException {
		return setAdminTxContext(() -> super.repair(theName));
	}

	@Override
    public String optimize(String theName) throws DrasatorException {
		return setAdminTxContext(() -> super.optimize(theName));
	}

	@Override
    public String online(String theName) throws DrasatorException {
		return setAdminTxContext(() -> super.online(theName));
	}

	@Override
    public String offline(String theName, long theTime, TimeUnit theTimeUnit) throws DrasatorException {
		return setAdminTxContext(() -> super.offline(theName, theTime, theTimeUnit));
	}

	@Override
    public String offline(String theName) throws DrasatorException {
		return setAdminTxContext(() -> super.offline(theName));
	}

	@Override
    public DatabaseBuilder newDatabase(String theName) throws DrasatorException {
		// The base builder is obtained without the header; only later create calls on the returned
		// wrapper run inside the header context.
		return new CxtDatabaseBuilder(mClient, super.newDatabase(theName));
	}

	@Override
    public Collection<String> list() throws DrasatorException {
		return setAdminTxContext(() -> super.list());
	}

	@Override
    public UserManager getUserManager() {
		// Each call returns a new wrapper around the base manager, so calls made through it also
		// carry the admin header.
		return new CxtUserManager(mClient, super.getUserManager());
	}

	@Override
    public StoredQueries getStoredQueries() {
		return new CxtStoredQueries(mClient, super.getStoredQueries());
	}

	@Override
    public RoleManager getRoleManager() {
		return new CxtRoleManager(mClient, super.getRoleManager());
	}

	@Override
    public QueryManager getQueryManager() {
		return new CxtQueryManager(mClient, super.getQueryManager());
	}

	@Override
    public PermissionManager getPermissionManager() {
		return new CxtPermissionManager(mClient, super.getPermissionManager());
	}

	@Override
    public Metadata get(String theName, Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException {
		return setAdminTxContext(() -> super.get(theName, theOptions));
	}

	@Override
    public <T> T get(String theName, MetaProperty<T> theOption) throws DrasatorException {
		return setAdminTxContext(() -> super.get(theName, theOption));
	}

	@Override
    public String drop(String theName) throws DrasatorException {
		return setAdminTxContext(() -> super.drop(theName));
	}

	@Override
    public void setEncryptionPassword(String thePassword) throws DrasatorException {
		setAdminTxContext(() -> super.setEncryptionPassword(thePassword));
	}

	@Override
    public void changeEncryptionPassword(String theOldPassword, String theNewPassword) throws DrasatorException {
		setAdminTxContext(() -> super.changeEncryptionPassword(theOldPassword, theNewPassword));
	}

	@Override
    public void removeEncryptionPassword(String thePassword) throws DrasatorException {
		setAdminTxContext(() -> super.removeEncryptionPassword(thePassword));
	}

	@Override
    public void createNewEncryptionKey(String thePassPhrase, String keyName) throws DrasatorException {
		setAdminTxContext(() -> super.createNewEncryptionKey(thePassPhrase, keyName));
	}

	@Override
    public void disableEncryption(String thePassPhrase) throws DrasatorException {
		setAdminTxContext(() ->super.disableEncryption(thePassPhrase));
	}

	@Override
    public Collection<String> fileKeyList(String thePassPhrase) throws DrasatorException {
		return setAdminTxContext(() -> super.fileKeyList(thePassPhrase));
	}

	@Override
    public Map<String, Object> currentStatus(boolean theIncludeDbStatus) throws DrasatorException {
		return setAdminTxContext(() -> super.currentStatus(theIncludeDbStatus));
	}

	@Override
    public String backup(String theDatabase, File theLocation) throws DrasatorException {
		return setAdminTxContext(() -> super.backup(theDatabase, theLocation));
	}

	/**
	 * Adapts a Runnable to the Callable form by returning null, so void and value-returning
	 * operations share one code path.
	 */
	private void setAdminTxContext(final Runnable theRunnable) {
		setAdminTxContext(mClient, () -> { theRunnable.run(); return null;});
	}

	private <T> T setAdminTxContext(final Callable<T> theRunnable) {
		return setAdminTxContext(mClient, theRunnable);
	}

	/**
	 * Static, so the nested static wrapper classes, which hold only a client reference, can use
	 * the same bracketing.
	 */
	private static void setAdminTxContext(final HttpAdminClient theClient, final Runnable theRunnable) {
		setAdminTxContext(theClient, () -> { theRunnable.run(); return null;});
	}

	/**
	 * Core helper. It sets the header if ADMIN_OPTIONS has a value, runs the operation, then
	 * always removes the attribute. The operation's return value is passed back unchanged.
	 */
	private static <T> T setAdminTxContext(final HttpAdminClient theClient, final Callable<T> theRunnable) {
		try {
			Kernel.ADMIN_OPTIONS.get()
					.ifPresent(v -> theClient.context().setAttribute(HEADERS, ImmutableList.of(new BasicHeader("SD-Admin-TxId", v))));
			return theRunnable.call();
		}
		catch (Exception e) {
			// A DrasatorException is rethrown unchanged; any other exception, checked or not, is
			// wrapped in a new DrasatorException.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		}
		finally {
			// Removal happens even when no header was set, so calling this is harmless on that
			// path.
			theClient.context().removeAttribute(HEADERS);
		}
	}

	/**
	 * Decorator that forwards each permission call to the wrapped manager inside the admin header
	 * context.
	 */
	private static final class CxtPermissionManager implements PermissionManager {
		private final HttpAdminClient mClient;
		private final PermissionManager mPermissionManager;

		public CxtPermissionManager(final HttpAdminClient theClient, final PermissionManager thePermissionManager) {
			mClient = theClient;
			mPermissionManager = thePermissionManager;
		}

		@Override
		public void addRolePerm(Permission thePermission) throws DrasatorSecurityException {
			setAdminTxContext(mClient, () -> { mPermissionManager.addRolePerm(thePermission); });
		}

		@Override
		public void addUserPerm(Permission thePermission) throws DrasatorSecurityException {
			setAdminTxContext(mClient, () -> {mPermissionManager.addUserPerm(thePermission); });
		}

		@Override
		public void deleteRolePerm(Permission thePermission) throws DrasatorSecurityException {
			setAdminTxContext(mClient, () -> {mPermissionManager.deleteRolePerm(thePermission); });
		}

		@Override
		public void deleteUserPerm(Permission thePermission) throws DrasatorSecurityException {
			setAdminTxContext(mClient, () -> { mPermissionManager.deleteUserPerm(thePermission); });
		}

		@Override
		public Collection<Permission> getEffectiveUserPerms(String theUsername) throws DrasatorSecurityException {
			return setAdminTxContext(mClient, () -> mPermissionManager.getEffectiveUserPerms(theUsername));
		}

		@Override
		public Collection<Permission> getRolePerms(String theRole) throws DrasatorSecurityException {
			return setAdminTxContext(mClient, () -> mPermissionManager.getRolePerms(theRole));
		}

		@Override
		public Collection<Permission> getUserPerms(String theUsername) throws DrasatorSecurityException {
			return setAdminTxContext(mClient, () -> mPermissionManager.getUserPerms(theUsername));
		}
	}

	/**
	 * Decorator for user administration. Arguments, including password arrays, are passed through
	 * unchanged to the wrapped manager inside the header context.
	 */
	private static final class CxtUserManager implements UserManager {
		private final HttpAdminClient mClient;
		private final UserManager mUserManager;

		public CxtUserManager(final HttpAdminClient theClient, final UserManager theUserManager) {
			mClient = theClient;
			mUserManager = theUserManager;
		}

		@Override
		public void addUser(String theUsername, boolean theSuperuser, char[] thePassword) throws DrasatorSecurityException {
			setAdminTxContext(mClient, () -> { mUserManager.addUser(theUsername, theSuperuser, thePassword); });
		}

		@Override
		public void addUserRole(String theUserName, String theRole) throws DrasatorSecurityException {
			setAdminTxContext(mClient, () -> { mUserManager.addUserRole(theUserName, theRole); });
		}

		@Override
		public void changePassword(String theUsername, char[] theNewPassword) throws DrasatorSecurityException, IllegalArgumentException {
			setAdminTxContext(mClient, () -> { mUserManager.changePassword(theUsername, theNewPassword); });
		}

		@Override
		public void deleteUser(String theUsername) throws DrasatorSecurityException {
			setAdminTxContext(mClient, () -> { mUserManager.deleteUser(theUsername); });
		}

		@Override
		public void deleteUserRole(String theUserName, String theRole) throws DrasatorSecurityException {
			setAdminTxContext(mClient, () -> { mUserManager.deleteUserRole(theUserName, theRole); });
		}

		@Override
		public Collection<String> getAllUsers() throws DrasatorSecurityException {
			// Value-returning calls use the Callable overload, so their result comes back through
			// the helper.
			return setAdminTxContext(mClient, mUserManager::getAllUsers);
		}

		@Override
		public Collection<String> getUserRoles(String theUsername) throws DrasatorSecurityException {
			return setAdminTxContext(mClient, () -> mUserManager.getUserRoles(theUsername));
		}

		@Override
		public boolean isSuperUser(String theUsername) throws DrasatorSecurityException {
			return setAdminTxContext(mClient, () -> mUserManager.isSuperUser(theUsername));
		}

		@Override
		public boolean isUserEnabled(String theUsername) throws DrasatorSecurityException {
			return setAdminTxContext(mClient, () -> mUserManager.isUserEnabled(theUsername));
		}

		@Override
		public void setUserEnabled(String theUsername, boolean theEnabled) throws DrasatorSecurityException {
			setAdminTxContext(mClient, () -> { mUserManager.setUserEnabled(theUsername, theEnabled); });
		}

		@Override
		public void setUserRoles(String theUserName, Collection<String> theRoles) throws DrasatorSecurityException {
			setAdminTxContext(mClient, () -> { mUserManager.setUserRoles(theUserName, theRoles); });
		}
	}

	/**
	 * Decorator for listing, fetching and killing running queries, with each call bracketed by the
	 * admin header.
	 */
	private static final class CxtQueryManager implements QueryManager {
		private final HttpAdminClient mClient;
		private final QueryManager mQueryManager;

		public CxtQueryManager(final HttpAdminClient theClient, final QueryManager theQueryManager) {
			mClient = theClient;
			mQueryManager = theQueryManager;
		}

		@Override
		public Collection<QueryInfo> getAllQueries() throws DrasatorException {
			return setAdminTxContext(mClient, mQueryManager::getAllQueries);
		}

		@Override
		public QueryInfo getQuery(String theID) throws DrasatorException {
			return setAdminTxContext(mClient, () -> mQueryManager.getQuery(theID));
		}

		@Override
		public void killQuery(String theID) throws DrasatorException {
			setAdminTxContext(mClient, () -> { mQueryManager.killQuery(theID); });
		}
	}

	/**
	 * Decorator for stored queries. Single calls and forEach run entirely inside the header
	 * context.
	 */
	private static final class CxtStoredQueries implements StoredQueries {

		private final StoredQueries mStoredQueries;
		private final HttpAdminClient mClient;

		public CxtStoredQueries(final HttpAdminClient theClient, final StoredQueries theStoredQueries) {
			mClient = theClient;
			mStoredQueries = theStoredQueries;
		}

		@Override
		public void add(StoredQuery query) throws DrasatorException {
			setAdminTxContext(mClient, () -> { mStoredQueries.add(query); });
		}

		@Override
		public void update(StoredQuery query) throws DrasatorException {
			setAdminTxContext(mClient, () -> { mStoredQueries.update(query); });
		}

		@Override
		public void clear() throws DrasatorException {
			setAdminTxContext(mClient, mStoredQueries::clear);
		}

		@Override
		public StoredQuery get(String name) throws DrasatorException {
			return setAdminTxContext(mClient, () -> mStoredQueries.get(name));
		}

		@Override
		public Iterator<StoredQuery> iterator() {
			// Only the creation of the iterator is bracketed. Any element fetching done later,
			// during iteration, runs after the header has been removed.
			return setAdminTxContext(mClient, mStoredQueries::iterator);
		}

		@Override
		public void remove(String name) throws DrasatorException {
			setAdminTxContext(mClient, () -> { mStoredQueries.remove(name); });
		}

		@Override
		public void forEach(Consumer<? super StoredQuery> action) {
			// The whole traversal runs inside the context, so every action call sees the header in
			// place.
			setAdminTxContext(mClient, () -> { mStoredQueries.forEach(action); });
		}

		@Override
		public Spliterator<StoredQuery> spliterator() {
			// As with iterator, only creation of the spliterator happens while the header is set.
			return setAdminTxContext(mClient, mStoredQueries::spliterator);
		}
	}

	/**
	 * Decorator for role administration, forwarding each call inside the admin header context.
	 */
	private static final class CxtRoleManager implements RoleManager {
		private final HttpAdminClient mClient;
		private final RoleManager mRoleManager;

		public CxtRoleManager(final HttpAdminClient theClient, final RoleManager theRoleManager) {
			mClient = theClient;
			mRoleManager = theRoleManager;
		}

		@Override
		public void addRole(String theRole) throws DrasatorSecurityException {
			setAdminTxContext(mClient, () -> { mRoleManager.addRole(theRole); });
		}

		@Override
		public void deleteRole(String theRole, boolean isForce) throws DrasatorSecurityException {
			setAdminTxContext(mClient, () -> { mRoleManager.deleteRole(theRole, isForce); });
		}

		@Override
		public Collection<String> getAllRoles() throws DrasatorSecurityException {
			return setAdminTxContext(mClient, mRoleManager::getAllRoles);
		}

		@Override
		public Collection<String> getUsersWithRole(String theRole) throws DrasatorSecurityException {
			return setAdminTxContext(mClient, () -> mRoleManager.getUsersWithRole(theRole));
		}
	}

	/**
	 * Wraps a database builder so that create runs with the admin header set.
	 */
	private static final class CxtDatabaseBuilder implements DatabaseBuilder {
		private final DatabaseBuilder mBuilder;
		private final HttpAdminClient mClient;

		public CxtDatabaseBuilder(final HttpAdminClient theClient, final DatabaseBuilder theBuilder) {
			mClient = theClient;
			mBuilder = theBuilder;
		}

		@Override
		public String toString() {
			return "CxtDatabaseBuilder";
		}

		@Override
		public DatabaseBuilder copyServerSide() {
			// Returns whatever the inner builder returns rather than this wrapper, so further
			// calls on that result are not bracketed.
			return mBuilder.copyServerSide();
		}

		@Override
		public ConnectionConfiguration create(Function<Path, Resource> theContexts, Path... theFiles) throws DrasatorException {
			// Creation is the only builder step that sends a request through the helper here.
			return setAdminTxContext(mClient, () -> mBuilder.create(theContexts, theFiles));
		}

		public ConnectionConfiguration create(final Path... theFiles) throws DrasatorException {
			// Convenience overload that maps every path to a null resource and defers to the
			// two-argument create, so it is also bracketed.
			return create(thePath -> null, theFiles);
		}

		@Override
		public DatabaseBuilder reporter(PrintStream theStream) {
			// Like copyServerSide, this returns the inner builder's result, so chained calls after
			// it skip the wrapper.
			return mBuilder.reporter(theStream);
		}

		@Override
		public <V> DatabaseBuilder set(ConfigProperty<V> theOption, V theValue) {
			// Configures the inner builder but returns this wrapper, so a chain such as
			// set(...).create(...) still goes through the bracketed create.
			mBuilder.set(theOption, theValue);
			return this;
		}

		@Override
		public DatabaseBuilder setAll(Metadata theMeta) {
			mBuilder.setAll(theMeta);
			return this;
		}
	}

	/**
	 * @see PackAdminConnection#authorizeStandbyMember(String)
	 */
	@Override
	public void authorizeStandbyMember(final String theMemberId) {

		try {

			// The member id goes straight into the registry path. No admin header is set for the
			// standby registry calls.
			final HttpRequest aOp = new HttpPut(mClient.url("cluster/standby/registry/" + theMemberId));
			final HttpResponse aResponse = mClient.execute(aOp);
			// A 401 status is reported as a license problem carrying the server's reason phrase.
			if (aResponse.getStatusLine().getStatusCode() == 401) {
				throw new DrasatorLicenseException(aResponse.getStatusLine().getReasonPhrase());
			}

		} catch (DrasatorAuthorizationException aTooManyEx) {
			// An authorization failure raised while executing the request is rethrown as a license
			// exception with the same message.
			throw new DrasatorLicenseException(aTooManyEx.getMessage());
		} catch (Exception aEx) {
			throw new DrasatorException(aEx);
		}
	}


	/**
	 * @see PackAdminConnection#removeStandbyMember(String)
	 */
	@Override
	public void removeStandbyMember(final String theMemberId) {

		final HttpRequest aOp = new HttpDelete(mClient.url("cluster/standby/registry/" + theMemberId));
		// execute runs outside the try, so any exception it throws reaches the caller unwrapped.
		// Only the status check failure is wrapped.
		final HttpResponse aResponse = mClient.execute(aOp);

		try {
			BaseHttpClient.checkResponseCode(aResponse);
		} catch (Exception aEx) {
			throw new DrasatorException(aEx);
		}
	}


	/**
	 * @see PackAdminConnection#listStandbyMembers()
	 */
	@Override
	public Set<String> listStandbyMembers() {

		final HttpRequest aOp = new HttpGet(mClient.url("cluster/standby/registry"));
		// As in removeStandbyMember, execute is outside the try; parsing and status errors are
		// wrapped below.
		final HttpResponse aResponse = mClient.execute(aOp);

		try {
			BaseHttpClient.checkResponseCode(aResponse);
			final JsonObject aTopObject = BaseHttpClient.parseResponseAsJsonObject(aResponse);
			final JsonArray aMemberArray = aTopObject.getAsJsonArray("standbynodes");

			// A HashSet drops duplicates and does not keep server order, e.g. ["n1","n2","n1"]
			// gives {n1, n2}.
			final Set<String> aMemberSet = new HashSet<>();
			aMemberArray.iterator().forEachRemaining(j -> aMemberSet.add(j.getAsString()));

			return aMemberSet;

		} catch (Exception aEx) {
			throw new DrasatorException(aEx);
		}
	}

	@Override
	public String toString() {
		// Shows the client's base URL, obtained by resolving an empty path.
		return String.format("PackAdminConnectionImpl{%s}", mClient.url(""));
	}
}
