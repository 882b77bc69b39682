/*
 * Serves administrative requests against a remote server through one shared HttpAdminClient. Most
 * calls pass straight to that client. Logs, checkpoints, copy, rename, transaction logs,
 * diagnostics, processes and tokens instead build HTTP requests here and read back a JSON, text or
 * streamed body. The inner builder gathers options and files, asks the client to create a database
 * and returns a configuration that points at the same server with this connection's credentials.
 * The stored-query and stored-function views and the process manager all forward to the same
 * client, which _close shuts when the connection ends.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.StoredFunctions;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AbstractAdminConnection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.DatabaseBuilder;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.security.JwtIssuerResponse;
import com.selrobex.drasator.security.TokenManager;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessInfoImpl;
import com.selrobex.drasator.process.ProcessManager;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.protocols.http.UrlUtil;
import com.selrobex.drasator.protocols.http.admin.CheckpointOptions;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.selrobex.common.base.Progress;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrobex.drasator.util.report.LogRetriever;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormats;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user, role, permission and query managers handed out below are the client object itself, so
 * HttpAdminClient implements all four interfaces and shares its state with this connection.
 */
public final class AdminConnectionImpl extends AbstractAdminConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdminConnectionImpl.class);

    /**
     * Carries every request made by this class, and builds each route's URL through url(...), so
     * the path strings below are relative to whatever base it prefixes.
     */
    private final HttpAdminClient mClient;
    private final String mServerURL;
    /**
     * Read only for the username, password and credentials supplier, by RemoteDbBuilder.create and
     * by whoami.
     */
    private final Options mConfigOptions;

    /**
     * Both stores are built once per connection and keep no local data: each operation is
     * forwarded to mClient.
     */
    private final StoredQueries mQueryStore = new StoredQueriesImpl();
    private final StoredFunctions mFunctionStore = new StoredFunctionsImpl();

    public AdminConnectionImpl(final String theServerURL, final HttpAdminClient theClient, final Views<AdminConnection> theViews, final Options theConfig) {
        super(theViews);

        mClient = theClient;
        mServerURL = theServerURL;
        mConfigOptions = theConfig;
    }

    public HttpAdminClient getClient() {
        return mClient;
    }

    @Override
    protected void _close() {
        // A failure while closing is logged, not thrown, so closing never raises DrasatorException.
        try {
            mClient.close();
        }
        catch (DrasatorException e) {
            LOGGER.error("There was an error while closing the admin client", e);
        }
    }

    @Override
    protected DatabaseBuilder newDatabaseBuilder() {
        // A fresh builder is returned on each call, so options, reporter and copy flag set on one
        // build do not carry over to the next.
        return new RemoteDbBuilder();
    }

    @Override
    public String drop(final String theName) throws DrasatorException {
        return mClient.drop(theName);
    }

    @Override
    public void setEncryptionPassword(String thePassword) throws DrasatorException {
        mClient.setEncryptionPassword(thePassword);
    }

    @Override
    public void changeEncryptionPassword(String theOldPassword, String theNewPassword) throws DrasatorException {
        mClient.changeEncryptionPassword(theOldPassword, theNewPassword);
    }

    @Override
    public void removeEncryptionPassword(String thePassword) throws DrasatorException {
        mClient.removeEncryptionPassword(thePassword);
    }

    @Override
    public void createNewEncryptionKey(String thePassPhrase, String keyName) throws DrasatorException {
        mClient.createNewEncryptionKey(thePassPhrase, keyName);
    }

    @Override
    public void disableEncryption(String thePassPhrase) throws DrasatorException {
        mClient.disableEncryption(thePassPhrase);
    }

    @Override
    public Collection<String> fileKeyList(String thePassPhrase) throws DrasatorException {
        return mClient.fileKeyList(thePassPhrase);
    }

    @Override
    protected <T> String _set(final String theName, final MetaProperty<T> theOption, final T theValue) throws DrasatorException {
        String aStringValue;
        try {
            // The property's own TextIO turns the typed value into the text form that the client
            // sends along with the property name.
            aStringValue = theOption.getTextIO().write(theValue);
        }
        catch (Exception e) {
            // A DrasatorException is rethrown unchanged. Any other exception, checked ones
            // included, is wrapped unchecked by Throwables.propagate.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);
            throw Throwables.propagate(e);
        }

        return mClient.set(theName, theOption.getName(), aStringValue);
    }

    @Override
    protected Metadata _get(final String theName, final Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException {
        // Only the property names are sent; collecting them into a set drops duplicates, so asking
        // for the same property twice sends it once.
        return mClient.get(theName, Streams.stream(theOptions).map(MetaProperty::getName).collect(Collectors.toSet()));
    }

    @Override
    public String optimize(final String theName, final Metadata theOptions) throws DrasatorException {
        return mClient.optimize(theName, theOptions);
    }

    @Override
    public String online(final String theName) throws DrasatorException {
        return mClient.online(theName);
    }

    @Override
    public Metadata getProperty(final Collection<String> thePropertyNames) throws DrasatorException {
        return mClient.getProperty(thePropertyNames);
    }

    @Override
    public String setProperty(final String thePropertyName, final String theNewValue) throws DrasatorException {
        return mClient.setProperty(thePropertyName, theNewValue);
    }

    @Override
    public String offline(final String theName, final long theTime, final TimeUnit theTimeUnit) throws DrasatorException {
        Preconditions.checkNotNull(theName, "The name of the database to offline must be specified");
        Preconditions.checkNotNull(theTimeUnit, "Time unit cannot be null");
        // These checks throw before any request is made. For example, offline("db", 2,
        // TimeUnit.MINUTES) passes them and sends 120000 milliseconds to the client.
        Preconditions.checkArgument(theTime >= 0, "Timeout duration must be a positive number");

        return mClient.offline(theName, theTimeUnit.toMillis(theTime));
    }

    @Override
    public Collection<String> list() throws DrasatorException {
        return mClient.list();
    }

    @Override
    public void shutdown() throws DrasatorSecurityException {
        mClient.shutdown();
    }

    @Override
    public String backup(String theDatabase, Optional<String> theBackupUrl, Options theOptions) throws DrasatorException {
        return mClient.backup(theDatabase, theBackupUrl, theOptions);
    }

    @Override
    public String backupAll() throws DrasatorException {
        return mClient.backupAll();
    }

    @Override
    public String backupAll(String theLocation) throws DrasatorException {
        return mClient.backupAll(theLocation);
    }

    @Override
    public String backupAll(File theLocation) throws DrasatorException {
        return mClient.backupAll(theLocation);
    }

    @Override
    public String restore(File theBackup, boolean theOverwrite, String theName) throws DrasatorException {
        return mClient.restore(theBackup, theOverwrite, theName);
    }

    @Override
    public String restore(String theBackup, boolean theOverwrite, String theName) throws DrasatorException {
        return mClient.restore(theBackup, theOverwrite, theName);
    }

    @Override
    public String repair(String theName) throws DrasatorException {
        return mClient.repair(theName);
    }

    @Override
    public String verify(String theName) throws DrasatorException {
        return mClient.verify(theName);
    }

    /**
     * Returning the client itself means no separate manager object exists; the same holds for the
     * role, permission and query managers below.
     */
    @Override
    public UserManager getUserManager() {
        return mClient;
    }

    @Override
    public RoleManager getRoleManager() {
        return mClient;
    }

    @Override
    public PermissionManager getPermissionManager() {
        return mClient;
    }

    @Override
    public QueryManager getQueryManager() {
        return mClient;
    }

    @Override
    public Map<String, Object> currentStatus(Options theOptions) throws DrasatorException {
        return mClient.currentStatus(theOptions);
    }

    @Override
    public StoredQueries getStoredQueries() throws DrasatorException {
        // The inherited assertOpen runs before the shared store is returned, so a closed
        // connection is refused here rather than at the first store operation.
        assertOpen();
        return mQueryStore;
    }

    @Override
    public StoredFunctions getStoredFunctions()
        throws DrasatorException {
        assertOpen();
        return mFunctionStore;
    }

    /**
     * Collects options, a reporter and the copy flag through chained calls, then hands everything
     * to mClient.create in create. Its fields stay as set after create, so a second create on the
     * same builder reuses them.
     */
    private class RemoteDbBuilder implements DatabaseBuilder {

        /**
         * Starts as standard output; reporter(null) is tolerated because create falls back to
         * System.out when the field is null.
         */
        private PrintStream mReporter = System.out;
        private final Metadata mOptions = Metadata.create();
        /**
         * When true, create expands each directory into the files under it on this side and passes
         * the flag to the client; when false, every path is passed exactly as given.
         */
        private boolean mCopyToServer = false;

        @Override
        public DatabaseBuilder reporter(final PrintStream theStream) {
            mReporter = theStream;
            return this;
        }

        @Override
        public <V> DatabaseBuilder set(final ConfigProperty<V> theOption, final V theValue) {
            mOptions.set(theOption, theValue);
            return this;
        }

        @Override
        public DatabaseBuilder setAll(final Metadata theMeta) {
            mOptions.setAll(theMeta);
            return this;
        }

        @Override
        public DatabaseBuilder copyServerSide() {
            mCopyToServer = true;
            return this;
        }

        public final ConnectionConfiguration create(final Path... theFiles) throws DrasatorException {
            // Gives no context to any file: the function maps every path to null.
            return create(thePath -> null, theFiles);
        }

        // Adds the file, or the RDF files found below the directory, to the map with the given context
        private void recursiveAddFiles(final Map<Path, Resource> theMap, final Resource theContext, final Path theFileOrDirectory, final boolean theIsInSubdirectory) {

            // Top-level paths are always added, while files found inside a directory are kept only
            // if RDFFormats recognizes their format. For example, create(dir) keeps dir/data.ttl
            // when its format is known but skips dir/readme.txt, whereas passing readme.txt
            // directly adds it. Nested directories recurse with the same context.
            if (Files.isDirectory(theFileOrDirectory)) {
                // The try-with-resources closes the directory stream, which holds an open handle
                // until closed. An IOException from listing becomes a DrasatorException naming the
                // path.
                try (Stream<Path> files = Files.list(theFileOrDirectory)) {
                    // recursiveAddFiles declares no checked exception, so DrasatorException is
                    // unchecked; a failure in a deeper listing passes out through this lambda, and
                    // the stream is still closed.
                    files.forEach(aFile -> recursiveAddFiles(theMap, theContext, aFile, true));
                }
                catch (IOException e) {
                    throw new DrasatorException(String.format("Error while walking file path for %s", theFileOrDirectory.toString()), e);
                }
            } else if (!theIsInSubdirectory || RDFFormats.forFile(theFileOrDirectory).isPresent()) {
                theMap.put(theFileOrDirectory, theContext);
            }
        }

        @Override
        public ConnectionConfiguration create(final Function<Path, Resource> theContexts, final Path... theFiles) throws DrasatorException {
            // A null array is rejected with a NullPointerException before any work. An empty array
            // sends an empty file map.
            Preconditions.checkNotNull(theFiles, "Cannot provide a null list of files");
            // Keyed by path, so a file reached twice, for instance given directly and also found
            // under a given directory, keeps the context of the last visit.
            final Map<Path, Resource> aMap = Maps.newHashMap();
            for (Path aFile : theFiles) {
                // The context is computed once per argument path, and every file found under that
                // path inherits it.
                final Resource aContext = theContexts.apply(aFile);
                if (mCopyToServer) {
                    recursiveAddFiles(aMap, aContext, aFile, false);
                }
                else {
                    aMap.put(aFile, aContext);
                }
            }

            // The database name comes only from the collected options, so it has to be supplied
            // through set or setAll. The same value names the returned configuration.
            final String aName = mOptions.get(DatabaseOptions.NAME);

            final String aResult = mClient.create(aName, mOptions, aMap, mCopyToServer);

            // Covers a builder whose reporter was set to null; the server's reply text is printed
            // either way.
            PrintStream aReporter = mReporter != null ? mReporter : System.out;

            aReporter.println(aResult);

            // The returned configuration targets the database just created on the same server URL,
            // with this connection's username and password, so the caller can connect to it
            // directly.
            return ConnectionConfiguration.to(aName).server(mServerURL)
                                          .credentials(mConfigOptions.get(ConnectionConfiguration.USERNAME), mConfigOptions.get(ConnectionConfiguration.PASSWORD));
        }
    }

    /**
     * Each operation forwards to the matching client call; nothing is cached here.
     */
    private class StoredQueriesImpl implements StoredQueries {

        @Override
        public void clear() {
            mClient.clearStoredQueries();
        }

        @Override
        public StoredQuery get(final String name) throws DrasatorException {
            return mClient.getStoredQuery(name);
        }

        @Override
        public void add(final StoredQuery theQuery) throws DrasatorException {
            mClient.addStoredQuery(theQuery);
        }

        @Override
        public void update(final StoredQuery theQuery) throws DrasatorException {
            mClient.updateStoredQuery(theQuery);
        }

        @Override
        public void remove(final String theName) throws DrasatorException {
            mClient.removeStoredQuery(theName);
        }

        @Override
        public Iterator<StoredQuery> iterator() {
            // The iterator walks the collection the client returns at the moment of the call, so
            // later additions or removals are not reflected in an iterator already handed out.
            return mClient.getStoredQueries()
                          .iterator();
        }
    }

    private class StoredFunctionsImpl implements StoredFunctions {

        @Override
        public void clear() {
            mClient.clearStoredFunctions();
        }

        @Override
        public StoredFunction get(final String theName) throws DrasatorException {
            return mClient.getStoredFunction(theName);
        }

        @Override
        public void load(final String theFunctions) throws DrasatorException {
            mClient.loadStoredFunctions(theFunctions);
        }

        @Override
        public void remove(final String theName) throws DrasatorException {
            mClient.removeStoredFunction(theName);

        }

        @Override
        public Iterator<StoredFunction> iterator() {
            // Same as stored queries: the collection is fetched anew each time iterator() is
            // called.
            return mClient.getStoredFunctions()
                          .iterator();
        }
    }

    /**
     * Downloads the server's logs (the server's {@code admin/logs} route) into the options' output file, or
     * drasator-report_YYYY-MM-DD_hh-mm-ss.zip in the current directory where none is given.
     */
    @Override
    public Path getLogs(final Options theOptions) throws DrasatorException {
        final List<NameValuePair> aParams = new java.util.ArrayList<>();
        // The selected log types are sent as their enum names joined by commas, so two selected
        // types become one value such as X,Y.
        aParams.add(new BasicNameValuePair("types", theOptions.get(LogRetriever.Options.LOG_TYPES).stream().map(Enum::name).collect(Collectors.joining(","))));
        aParams.add(new BasicNameValuePair("rotated", String.valueOf(theOptions.is(LogRetriever.Options.INCLUDE_ROTATED_LOGS))));
        // The line limit is sent only when set; without it no lines parameter reaches the server.
        if (theOptions.get(LogRetriever.Options.LINE_COUNT) != null) {
            aParams.add(new BasicNameValuePair("lines", String.valueOf(theOptions.get(LogRetriever.Options.LINE_COUNT))));
        }

        // The body is streamed rather than read into memory, since the archive may be large.
        final HttpResponse aResponse = mClient.execute(new HttpGet(ApacheHttp.URIs.uri(mClient.url("logs"), aParams)));
        try (InputStream aIn = aResponse.getEntity().getContent()) {
            final String aOutput = theOptions.get(LogRetriever.Options.OUTPUT_FILE);
            // A relative name resolves against the working directory. The timestamp pattern uses
            // HH, so times are on a 24-hour clock.
            final Path aFile = Paths.get(aOutput == null ? "drasator-report_" + new java.text.SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new java.util.Date()) + ".zip" : aOutput);
            // REPLACE_EXISTING overwrites a file of the same name, for example an earlier report
            // written within the same second.
            Files.copy(aIn, aFile, StandardCopyOption.REPLACE_EXISTING);
            return aFile;
        }
        catch (IOException e) {
            throw new DrasatorException(e);
        }
        finally {
            // Runs even when the copy fails, releasing the response after try-with-resources has
            // closed the content stream.
            ApacheHttp.HttpResponses.consumeQuietly(aResponse);
        }
    }

    /**
     * The request's JSON response; the response is released.
     */
    private JsonElement json(final HttpRequestBase theRequest) throws DrasatorException {
        // Gson's parseString throws its own unchecked JsonSyntaxException for text that is not
        // JSON; that exception is not wrapped into DrasatorException.
        return JsonParser.parseString(text(theRequest));
    }

    /**
     * The request's text response; the response is released.
     */
    private String text(final HttpRequestBase theRequest) throws DrasatorException {
        final HttpResponse aResponse = mClient.execute(theRequest);
        try {
            // The whole body is read into one string before the finally block releases the
            // response. A read failure surfaces as DrasatorException.
            return EntityUtils.toString(aResponse.getEntity());
        }
        catch (IOException e) {
            throw new DrasatorException(e);
        }
        finally {
            ApacheHttp.HttpResponses.consumeQuietly(aResponse);
        }
    }

    private static <T extends HttpEntityEnclosingRequestBase> T withJson(final T theRequest, final JsonElement theBody) {
        // The body is serialized with toString and sent as application/json. The generic return
        // keeps the caller's concrete HttpPut or HttpPost type, which allows inline use.
        theRequest.setEntity(new StringEntity(theBody.toString(), ContentType.APPLICATION_JSON));
        return theRequest;
    }

    /**
     * Lists, creates or restores checkpoints (the option {@link CheckpointOptions#CHECKPOINT_OPERATION}: {@code list},
     * {@code restore} or else create) through the server's {@code admin/checkpoint} routes; the other options are sent
     * as the request's {@code options}.
     */
    @Override
    public Collection<String> checkpoint(final String theDatabase, final Options theOptions) throws DrasatorException {
        final JsonObject aOptions = new JsonObject();
        // Every option, including the operation and the restore target, is copied into the body as
        // a string through String.valueOf.
        theOptions.forEach(theOption -> aOptions.addProperty(theOption.getName(), String.valueOf(theOptions.get(theOption))));
        final JsonObject aBody = new JsonObject();
        aBody.add("options", aOptions);

        // The database name is URL-encoded so that a name containing slashes or spaces stays one
        // path segment.
        final String aPath = "checkpoint/" + UrlUtil.encodeUrl(theDatabase);
        final String aOperation = theOptions.get(CheckpointOptions.CHECKPOINT_OPERATION);
        final HttpRequestBase aRequest;
        // "list".equals tolerates a missing operation: a null or unknown value falls through to
        // the final branch and creates a checkpoint with a POST.
        if ("list".equals(aOperation)) {
            // A GET carries no body, so the options built above are not sent when listing.
            aRequest = new HttpGet(mClient.url(aPath));
        }
        else if ("restore".equals(aOperation)) {
            // The checkpoint to restore becomes a further encoded path segment, giving
            // checkpoint/<db>/<checkpoint>.
            aRequest = withJson(new HttpPut(mClient.url(aPath + "/" + UrlUtil.encodeUrl(theOptions.get(CheckpointOptions.CHECKPOINT_RESTORE_CHECKPOINT)))), aBody);
        }
        else {
            aRequest = withJson(new HttpPost(mClient.url(aPath)), aBody);
        }

        final JsonObject aResult = json(aRequest).getAsJsonObject();
        // List replies carry a "checkpoints" array, and the other replies may carry "checkpoint".
        // Gson's getAsJsonArray returns null when the key is absent, which the check below turns
        // into an empty result.
        final JsonArray aNames = aResult.has("checkpoints") ? aResult.getAsJsonArray("checkpoints") : aResult.getAsJsonArray("checkpoint");
        final List<String> aCheckpoints = new java.util.ArrayList<>();
        if (aNames != null) {
            aNames.forEach(theName -> aCheckpoints.add(theName.getAsString()));
        }
        return aCheckpoints;
    }

    @Override
    public String copy(final String theSourceName, final String theNewName) throws DrasatorException {
        // The target name goes in the "to" query parameter, and the server's "message" field is
        // returned as the result.
        return json(new HttpPut(ApacheHttp.URIs.uri(mClient.url("databases/" + UrlUtil.encodeUrl(theSourceName) + "/copy"),
                                                    new BasicNameValuePair("to", theNewName)))).getAsJsonObject().get("message").getAsString();
    }

    @Override
    public void renameDatabase(final String theName, final String theNewName) throws DrasatorException {
        // The reply text is read only so the response gets released; its content is discarded.
        text(new HttpPut(ApacheHttp.URIs.uri(mClient.url("databases/" + UrlUtil.encodeUrl(theName) + "/rename"),
                                             new BasicNameValuePair("to", theNewName))));
    }

    /**
     * Reads the database's transaction log over the range from the server's {@code txlog} route.
     */
    @Override
    public void transactionLog(final String theDatabase, final TxLogRange theRange, final TxLogConsumer theConsumer) throws DrasatorException, IOException {
        final List<NameValuePair> aParams = new java.util.ArrayList<>();
        // Only the bounds that are set become parameters, so an empty range sends none. For
        // example, a start id plus an end date sends from and to_date.
        if (theRange.startTxId != null) {
            aParams.add(new BasicNameValuePair("from", theRange.startTxId.toString()));
        }
        if (theRange.endTxId != null) {
            aParams.add(new BasicNameValuePair("to", theRange.endTxId.toString()));
        }
        if (theRange.startDate != null) {
            aParams.add(new BasicNameValuePair("from_date", theRange.startDate.toString()));
        }
        if (theRange.endDate != null) {
            aParams.add(new BasicNameValuePair("to_date", theRange.endDate.toString()));
        }

        final HttpResponse aResponse = mClient.execute(new HttpGet(ApacheHttp.URIs.uri(mClient.url("databases/" + UrlUtil.encodeUrl(theDatabase) + "/txlog"), aParams)));
        // The consumer must read the stream before returning: afterwards the stream is closed and
        // the response is released, so keeping a reference to it is useless.
        try (InputStream aIn = aResponse.getEntity().getContent()) {
            theConsumer.accept(aIn);
        }
        finally {
            ApacheHttp.HttpResponses.consumeQuietly(aResponse);
        }
    }

    /**
     * Sends the log file to the server's {@code txlog} route, which replays it into the database, with
     * {@code theValidate} once it has checked it.
     */
    @Override
    public String replayTransactionLog(final String theDatabase, final Path theLogFile, final boolean theValidate) throws DrasatorException {
        // The validate flag travels as the query parameter "true" or "false", while the log itself
        // is the request body.
        final HttpPost aPost = new HttpPost(ApacheHttp.URIs.uri(mClient.url("databases/" + UrlUtil.encodeUrl(theDatabase) + "/txlog"),
                                                                new BasicNameValuePair("validate", String.valueOf(theValidate))));
        // The file is sent as raw bytes; FileEntity reads it from disk when the request is
        // written, so it must still exist at that point.
        aPost.setEntity(new FileEntity(theLogFile.toFile(), ContentType.APPLICATION_OCTET_STREAM));
        return text(aPost);
    }

    /**
     * The name of the user this connection logs in as: the server authenticates every request with these credentials.
     */
    @Override
    public String whoami() throws DrasatorException {
        // the principal of the supplied credentials (e.g. Kerberos) when the connection logs in with them
        return mConfigOptions.get(ConnectionConfiguration.CREDENTIALS_SUPPLIER) != null
               ? mConfigOptions.get(ConnectionConfiguration.CREDENTIALS_SUPPLIER).get().getSubject()
               : mConfigOptions.get(ConnectionConfiguration.USERNAME);
    }

    /**
     * Sends the report's settings to the server's {@code admin/diagnostics} route and saves the returned archive in
     * a temporary file.
     */
    @Override
    public File generateDiagnosticReport(final DiagnosticsReport theDiagnosticsReport) throws DrasatorException {
        // One try covers both Jackson serialization, whose JsonProcessingException is an
        // IOException, and the download, so both failures become DrasatorException.
        try {
            final HttpPost aPost = new HttpPost(mClient.url("diagnostics"));
            aPost.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(theDiagnosticsReport), ContentType.APPLICATION_JSON));
            final HttpResponse aResponse = mClient.execute(aPost);
            try (InputStream aIn = aResponse.getEntity().getContent()) {
                // The temporary file gets a unique name in the default temp directory.
                // deleteOnExit removes it when the JVM exits normally, so a caller who wants to
                // keep the report must copy it.
                final File aFile = Files.createTempFile("drasator-diagnostics", ".zip").toFile();
                aFile.deleteOnExit();
                Files.copy(aIn, aFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return aFile;
            }
            finally {
                ApacheHttp.HttpResponses.consumeQuietly(aResponse);
            }
        }
        catch (IOException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public ProcessManager getProcessManager() {
        // A new manager is built on each call; it holds no state and reaches the server through
        // mClient.
        return new HttpProcessManager();
    }

    @Override
    public TokenManager getTokenManager() {
        // Each method makes exactly one GET and reads the needed fields out of the JSON reply.
        return new TokenManager() {
            @Override
            public String createNewToken() {
                return json(new HttpGet(mClient.url("token"))).getAsJsonObject().get("token").getAsString();
            }

            @Override
            public List<JwtIssuerResponse> getIssuers() {
                final List<JwtIssuerResponse> aIssuers = new java.util.ArrayList<>();
                // Each issuer object must carry audience, id and usernameField; when a field is
                // absent, get returns null and the call fails on getAsString.
                json(new HttpGet(mClient.url("token/issuers"))).getAsJsonArray().forEach(theIssuer -> {
                    final JsonObject aObj = theIssuer.getAsJsonObject();
                    aIssuers.add(new JwtIssuerResponse(aObj.get("audience").getAsString(), aObj.get("id").getAsString(),
                                                       aObj.get("usernameField").getAsString()));
                });
                return aIssuers;
            }
        };
    }

    /**
     * The server's processes, through its {@code admin/processes} routes.
     */
    private final class HttpProcessManager implements ProcessManager {
        @Override
        public Collection<ProcessInfo> getAllProcesses(final Options theOpts) throws DrasatorException {
            final List<ProcessInfo> aProcesses = new java.util.ArrayList<>();
            // The SHOW_ALL option is sent as the "all" query parameter, and each element of the
            // returned array becomes one ProcessInfo.
            json(new HttpGet(ApacheHttp.URIs.uri(mClient.url("processes"), new BasicNameValuePair("all", String.valueOf(theOpts.get(SHOW_ALL))))))
                    .getAsJsonArray().forEach(theProcess -> aProcesses.add(toProcessInfo(theProcess.getAsJsonObject())));
            return aProcesses;
        }

        @Override
        public void filterProcesses(final Predicate<ProcessInfo> thePredicate, final Consumer<ProcessInfo> theConsumer) {
            // Fetches with empty options and filters on the client side, so the predicate sees
            // every process the server returns under its default for "all".
            getAllProcesses(Options.empty()).stream().filter(thePredicate).forEach(theConsumer);
        }

        @Override
        public ProcessInfo getProcess(final String theID) throws DrasatorException {
            return toProcessInfo(json(new HttpGet(mClient.url("processes/" + UrlUtil.encodeUrl(theID)))).getAsJsonObject());
        }

        @Override
        public void cancelProcess(final String theID) throws DrasatorException {
            // Cancelling sends a DELETE; the reply body is ignored and only released.
            ApacheHttp.HttpResponses.consumeQuietly(mClient.execute(new HttpDelete(mClient.url("processes/" + UrlUtil.encodeUrl(theID)))));
        }

        /**
         * A process as the server's {@code MonitoringService} writes it.
         */
        private ProcessInfo toProcessInfo(final JsonObject theObj) {
            // Progress is present only when the server sends a "progress" object. An empty stage
            // string becomes null.
            final Progress aProgress = theObj.has("progress")
                                       ? new Progress.Default(theObj.getAsJsonObject("progress").get("max").getAsLong(),
                                                              theObj.getAsJsonObject("progress").get("current").getAsLong(),
                                                              Strings.emptyToNull(theObj.getAsJsonObject("progress").get("stage").getAsString()))
                                       : null;
            // The LinkedHashMap keeps the server's field order, and JSON nulls are stored as null
            // values instead of being converted.
            final Map<String, String> aDetails = Maps.newLinkedHashMap();
            if (theObj.has("details")) {
                theObj.getAsJsonObject("details").entrySet().forEach(theEntry -> aDetails.put(theEntry.getKey(),
                                                                                               theEntry.getValue().isJsonNull() ? null : theEntry.getValue().getAsString()));
            }
            // valueOf needs the exact enum names, so an unknown type or status throws
            // IllegalArgumentException. Empty id, kernel, database and user strings become null.
            final ProcessInfoImpl aInfo = new ProcessInfoImpl(ProcessType.valueOf(theObj.get("type").getAsString()),
                                                              Strings.emptyToNull(theObj.get("kernelId").getAsString()),
                                                              Strings.emptyToNull(theObj.get("id").getAsString()),
                                                              Strings.emptyToNull(theObj.get("db").getAsString()),
                                                              Strings.emptyToNull(theObj.get("user").getAsString()),
                                                              theObj.get("startTime").getAsLong(),
                                                              ProcessInfo.Status.valueOf(theObj.get("status").getAsString()),
                                                              theObj.get("managed").getAsBoolean(),
                                                              aProgress);
            // Only processes with at least one detail are wrapped; the others are returned as the
            // plain ProcessInfoImpl.
            return aDetails.isEmpty() ? aInfo : new DetailedProcessInfo(aInfo, aDetails);
        }
    }

    /**
     * A process of the server with the details it reported.
     */
    private static final class DetailedProcessInfo implements ProcessInfo {
        private final ProcessInfo mInfo;

        private final Map<String, String> mDetails;

        DetailedProcessInfo(final ProcessInfo theInfo, final Map<String, String> theDetails) {
            mInfo = theInfo;
            mDetails = theDetails;
        }

        @Override
        public String getKernelID() {
            return mInfo.getKernelID();
        }

        @Override
        public String getID() {
            return mInfo.getID();
        }

        @Override
        public String getDBName() {
            return mInfo.getDBName();
        }

        @Override
        public String getUser() {
            return mInfo.getUser();
        }

        @Override
        public Status getProcessStatus() {
            return mInfo.getProcessStatus();
        }

        @Override
        public ProcessType getType() {
            return mInfo.getType();
        }

        @Override
        public Map<String, String> details() {
            // Returns the very map passed to the constructor, not a copy, so changes to it are
            // visible to every holder of this object.
            return mDetails;
        }

        @Override
        public long getStartTime() {
            return mInfo.getStartTime();
        }

        @Override
        public long getExecutionTime() {
            return mInfo.getExecutionTime();
        }

        @Override
        public Optional<Progress> progress() {
            return mInfo.progress();
        }

        @Override
        public boolean isManaged() {
            return mInfo.isManaged();
        }
    }
}
