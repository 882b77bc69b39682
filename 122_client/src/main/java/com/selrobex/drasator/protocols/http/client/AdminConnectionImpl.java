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
import com.selrobex.drasator.util.report.LogRetriever;
import com.google.common.base.Preconditions;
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
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AdminConnectionImpl extends AbstractAdminConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdminConnectionImpl.class);

    private final HttpAdminClient mClient;
    private final String mServerURL;
    private final Options mConfigOptions;

    /**
     * These stores hold no state of their own. Each is created once per connection, and every call
     * is delegated to mClient.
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
            // The value is serialised with the option's own text form before being sent.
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
        // Names are collected into a set, so a property requested twice is asked for only once.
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
        // Zero is accepted. The time is sent in milliseconds, so 2 MINUTES becomes 120000.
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

    @Override
    public UserManager getUserManager() {
        // One client object serves as the user, role, permission and query manager alike.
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
        // The open check runs only here. Calls made later on the returned store go straight to the
        // client.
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
     * Options accumulate across set and setAll calls. They are sent with the file map in a single
     * create request.
     */
    private class RemoteDbBuilder implements DatabaseBuilder {

        /**
         * Output from create is printed here, and System.out is the default.
         */
        private PrintStream mReporter = System.out;
        private final Metadata mOptions = Metadata.create();
        /**
         * Set only by copyServerSide and never cleared, so it stays on for every later create on
         * this builder.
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
            // Every file is loaded with a null context.
            return create(thePath -> null, theFiles);
        }

        // Adds the file, or the RDF files found below the directory, to the map with the given context
        private void recursiveAddFiles(final Map<Path, Resource> theMap, final Resource theContext, final Path theFileOrDirectory, final boolean theIsInSubdirectory) {

            // A directory is walked one level at a time via Files.list, recursing into every entry
            // with theIsInSubdirectory set. Every file found this way is mapped to the same
            // context the top-level path was given.
            if (Files.isDirectory(theFileOrDirectory)) {
                // The try-with-resources closes the directory stream, which holds an open handle
                // until closed. An IOException from listing becomes a DrasatorException naming the
                // path.
                try (Stream<Path> files = Files.list(theFileOrDirectory)) {
                    files.forEach(aFile -> recursiveAddFiles(theMap, theContext, aFile, true));
                }
                catch (IOException e) {
                    throw new DrasatorException(String.format("Error while walking file path for %s", theFileOrDirectory.toString()), e);
                }
            } else if (!theIsInSubdirectory || RDFFormats.forFile(theFileOrDirectory).isPresent()) {
                // A path the caller named directly is always added, whatever its extension. Files
                // found inside a directory are added only when RDFFormats recognises their format,
                // so other files under a directory are skipped silently.
                theMap.put(theFileOrDirectory, theContext);
            }
        }

        @Override
        public ConnectionConfiguration create(final Function<Path, Resource> theContexts, final Path... theFiles) throws DrasatorException {
            Preconditions.checkNotNull(theFiles, "Cannot provide a null list of files");
            // Keyed by path, so a path given twice, or reached twice through nested arguments,
            // keeps the context from the last visit.
            final Map<Path, Resource> aMap = Maps.newHashMap();
            for (Path aFile : theFiles) {
                // The context function sees only the top-level argument, never the individual
                // files under a directory.
                final Resource aContext = theContexts.apply(aFile);
                // Only in copy-to-server mode are directories expanded on this side. Otherwise
                // each given path goes to the client exactly as supplied.
                if (mCopyToServer) {
                    recursiveAddFiles(aMap, aContext, aFile, false);
                }
                else {
                    aMap.put(aFile, aContext);
                }
            }

            // The database name comes from the options set on this builder, so NAME must be set
            // before create is called.
            final String aName = mOptions.get(DatabaseOptions.NAME);

            final String aResult = mClient.create(aName, mOptions, aMap, mCopyToServer);

            // reporter(null) is accepted, so fall back to System.out rather than failing after the
            // database already exists.
            PrintStream aReporter = mReporter != null ? mReporter : System.out;

            aReporter.println(aResult);

            // The returned configuration reuses this admin connection's server URL and
            // credentials.
            return ConnectionConfiguration.to(aName).server(mServerURL)
                                          .credentials(mConfigOptions.get(ConnectionConfiguration.USERNAME), mConfigOptions.get(ConnectionConfiguration.PASSWORD));
        }
    }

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
            return mClient.getStoredFunctions()
                          .iterator();
        }
    }

    /**
     * Downloads the server's logs (the server's {@code admin/logs} route) into the options' output file, or a temporary
     * file where none is given.
     */
    @Override
    public Path getLogs(final Options theOptions) throws DrasatorException {
        final List<NameValuePair> aParams = new java.util.ArrayList<>();
        aParams.add(new BasicNameValuePair("types", theOptions.get(LogRetriever.Options.LOG_TYPES).stream().map(Enum::name).collect(Collectors.joining(","))));
        aParams.add(new BasicNameValuePair("rotated", String.valueOf(theOptions.is(LogRetriever.Options.INCLUDE_ROTATED_LOGS))));
        if (theOptions.get(LogRetriever.Options.LINE_COUNT) != null) {
            aParams.add(new BasicNameValuePair("lines", String.valueOf(theOptions.get(LogRetriever.Options.LINE_COUNT))));
        }

        final HttpResponse aResponse = mClient.execute(new HttpGet(ApacheHttp.URIs.uri(mClient.url("admin/logs"), aParams)));
        try (InputStream aIn = aResponse.getEntity().getContent()) {
            final String aOutput = theOptions.get(LogRetriever.Options.OUTPUT_FILE);
            final Path aFile = aOutput == null ? Files.createTempFile("drasator-logs", ".zip") : Paths.get(aOutput);
            Files.copy(aIn, aFile, StandardCopyOption.REPLACE_EXISTING);
            return aFile;
        }
        catch (IOException e) {
            throw new DrasatorException(e);
        }
        finally {
            ApacheHttp.HttpResponses.consumeQuietly(aResponse);
        }
    }
}
