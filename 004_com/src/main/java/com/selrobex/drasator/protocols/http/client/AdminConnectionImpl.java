/*
 * Administers a remote database server over HTTP by forwarding nearly every call to one
 * HttpAdminClient, which also serves as the user, role, permission and query manager. The
 * stored-query and stored-function views keep no state of their own, so each of their calls goes
 * straight to the server. Creating a database uses a builder that collects options and files,
 * walks any directories among the files, and sends everything to the client in one create call.
 * The builder then prints the server's reply and returns a connection configuration that points at
 * the new database on the same server.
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
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormats;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AdminConnectionImpl extends AbstractAdminConnection {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AdminConnectionImpl.class);
	
	/**
	 * The one client behind every operation here, including the manager getters and the inner
	 * store classes; _close closes it.
	 */
	private final HttpAdminClient mClient;
	private final String           mServerURL;
	/**
	 * Read only when a database is created, to copy the username and password into the returned
	 * configuration.
	 */
	private final Options          mConfigOptions;
	/**
	 * These views are built once per connection and hold nothing locally; their contents always
	 * come from the server.
	 */
	private final StoredQueries    mQueryStore = new StoredQueriesImpl();
	private final StoredFunctions  mFunctionStore = new StoredFunctionsImpl();
	
	public AdminConnectionImpl(String theServerURL, HttpAdminClient theClient, Views<AdminConnection> theViews, Options theConfig) {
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
		// A failure while closing is logged rather than rethrown, so closing the connection itself
		// does not fail because of it.
		try {
			mClient.close();
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error while closing the admin client", e);
		}
	}
	
	@Override
	protected DatabaseBuilder newDatabaseBuilder() {
		// Each call returns a new builder, so options, reporter and the server-side copy flag are
		// not shared between database creations.
		return new RemoteDbBuilder();
	}
	
	@Override
	public String drop(String theName) throws DrasatorException {
		return mClient.drop(theName);
	}
	
	@Override
	protected <T> String _set(String theName, MetaProperty<T> theOption, T theValue) throws DrasatorException {
		final String aStringValue;
		try {
			// The typed value is turned into text by the property's own text writer, because the
			// client sends only strings.
			aStringValue = theOption.getTextIO().write(theValue);
		}
		catch (Exception e) {
			// A DrasatorException is rethrown unchanged; any other exception is wrapped as an
			// unchecked exception by propagate.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw Throwables.propagate(e);
		}
		return mClient.set(theName, theOption.getName(), aStringValue);
	}
	
	@Override
	protected Metadata _get(String theName, Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException {
		// Only the property names go to the server, collected into a set so a repeated property is
		// requested once.
		return mClient.get(theName, Streams.stream(theOptions).map(MetaProperty::getName).collect(Collectors.toSet()));
	}
	
	@Override
	public String optimize(String theName, Metadata theOptions) throws DrasatorException {
		return mClient.optimize(theName, theOptions);
	}
	
	@Override
	public String online(String theName) throws DrasatorException {
		return mClient.online(theName);
	}
	
	@Override
	public String offline(String theName, long theTime, TimeUnit theTimeUnit) throws DrasatorException {
		Preconditions.checkNotNull(theName, "The name of the database to offline must be specified");
		Preconditions.checkNotNull(theTimeUnit, "Time unit cannot be null");
		// Zero is accepted; the duration is then converted to milliseconds for the client, so 2
		// with SECONDS becomes 2000.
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
	public String backup(String theDatabase) throws DrasatorException {
		return mClient.backup(theDatabase);
	}
	
	@Override
	public String backup(String theDatabase, File theLocation) throws DrasatorException {
		return mClient.backup(theDatabase, theLocation);
	}

	@Override
	public String backupAll(File theLocation) throws DrasatorException {
		return mClient.backupAll(theLocation);
	}

	@Override
	public String backup(String theDatabase, String theUrl) throws DrasatorException {
		// A null URL means no destination was given, so the one-argument backup to the server's
		// default location is used.
		if (theUrl == null) {
			// backup to default backup dir
			return mClient.backup(theDatabase);
		}
		else {
			return mClient.backup(theDatabase, theUrl);
		}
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
	public String restoreAll(File theBackup) throws DrasatorException {
		return mClient.restoreAll(theBackup);
	}
	
	@Override
	public String repair(String theName) throws DrasatorException {
		return mClient.repair(theName);
	}
	
	@Override
	public UserManager getUserManager() {
		// The same client object is returned here and by the role, permission and query manager
		// getters.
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
	public Map<String, Object> currentStatus(boolean theIncludeDbStatus) throws DrasatorException {
		return mClient.currentStatus(theIncludeDbStatus);
	}
	
	@Override
	public StoredQueries getStoredQueries() throws DrasatorException {
		// The open check runs only when the store is obtained; calls on a store kept from earlier
		// go directly to the client.
		assertOpen();
		return mQueryStore;
	}
	
	@Override
	public StoredFunctions getStoredFunctions() throws DrasatorException {
		assertOpen();
		return mFunctionStore;
	}
	
	private class StoredQueriesImpl implements StoredQueries {
		
		@Override
		public void clear() {
			mClient.clearStoredQueries();
		}
		
		@Override
		public StoredQuery get(String name) throws DrasatorException {
			return mClient.getStoredQuery(name);
		}
		
		@Override
		public void add(StoredQuery query) throws DrasatorException {
			mClient.addStoredQuery(query);
		}
		
		@Override
		public void remove(String name) throws DrasatorException {
			mClient.removeStoredQuery(name);
		}
		
		@Override
		public Iterator<StoredQuery> iterator() {
			// Each iteration asks the server for the full current list, so two iterators can see
			// different contents.
			return mClient.getStoredQueries().iterator();
		}
	}
	
	private class StoredFunctionsImpl implements StoredFunctions {
		@Override
		public void clear() {
			mClient.clearStoredFunctions();
		}
		
		@Override
		public StoredFunction get(String name) throws DrasatorException {
			return mClient.getStoredFunction(name);
		}
		
		@Override
		public void load(String functions) throws DrasatorException {
			mClient.loadStoredFunctions(functions);
		}
		
		@Override
		public void remove(String name) throws DrasatorException {
			mClient.removeStoredFunction(name);
		}
		
		@Override
		public Iterator<StoredFunction> iterator() {
			return mClient.getStoredFunctions().iterator();
		}
	}
	
	private class RemoteDbBuilder implements DatabaseBuilder {
		/**
		 * Defaults to standard output; if it is set to null, create falls back to standard output
		 * when it prints.
		 */
		private PrintStream mReporter = System.out;
		private final Metadata mOptions = Metadata.create();
		/**
		 * Passed to the client's create call; it stays false unless copyServerSide is called.
		 */
		private boolean mCopyToServer = false;
		
		@Override
		public DatabaseBuilder reporter(PrintStream theStream) {
			mReporter = theStream;
			return this;
		}
		
		@Override
		public <V> DatabaseBuilder set(ConfigProperty<V> theOption, V theValue) {
			mOptions.set(theOption, theValue);
			return this;
		}
		
		@Override
		public DatabaseBuilder setAll(Metadata theMeta) {
			mOptions.setAll(theMeta);
			return this;
		}
		
		@Override
		public DatabaseBuilder copyServerSide() {
			mCopyToServer = true;
			return this;
		}
		
		@Override
		public final ConnectionConfiguration create(final Path... theFiles) throws DrasatorException {
			// The function returns null for every path, so no file is given a context.
			return create(thePath -> null, theFiles);
		}

		/**
		 * Files passed directly are always added; for a directory, each entry is visited with the
		 * subdirectory flag set, and a plain file found that way is kept only if RDFFormats
		 * recognises its format. For example, a directory holding data files and a notes file of
		 * unknown format contributes only the data files, but the same notes file passed by itself
		 * would be included.
		 */
		private void recursiveAddFiles(final Map<Path, Resource> theMap, final Function<Path, Resource> theContexts, final Path theFileOrDirectory, final boolean theIsInSubdirectory) {
			if (Files.isDirectory(theFileOrDirectory)) {
				// descend into the directory; its files are only kept if they have a known RDF format
				try (Stream<Path> files = Files.list(theFileOrDirectory)) {
					files.forEach(aFile -> recursiveAddFiles(theMap, theContexts, aFile, true));
				}
				catch (IOException e) {
					// The IOException from listing the directory is wrapped so that callers only
					// have to handle DrasatorException.
					throw new DrasatorException(String.format("Error while walking file path for %s", theFileOrDirectory.toString()), e);
				}
			}
			else if (!theIsInSubdirectory || RDFFormats.forFile(theFileOrDirectory).isPresent()) {
				// explicitly given files are always added, files found in directories only with a known format (extension)
				theMap.put(theFileOrDirectory, theContexts.apply(theFileOrDirectory));
			}
		}

		@Override
		public ConnectionConfiguration create (Function<Path, Resource> theContexts, Path... theFiles) throws DrasatorException {
			Preconditions.checkNotNull(theFiles, "Cannot provide a null list of files");
			// Keyed by path, so a file reached twice, for instance given directly and also through
			// its directory, is sent only once.
			final Map<Path, Resource> aMap = Maps.newHashMap();
			for (final Path aFile : theFiles) {
				recursiveAddFiles(aMap, theContexts, aFile, false);
			}
			// The database name is read from the collected options, so it must have been set
			// through set or setAll before create is called.
			final String aName = mOptions.get(DatabaseOptions.NAME);
			final String aResult = mClient.create(aName, mOptions, aMap, mCopyToServer);
			((mReporter != null) ? mReporter : System.out).println(aResult);
			// The returned configuration names the new database and this connection's server URL,
			// and carries the admin connection's credentials.
			return ConnectionConfiguration.to(aName).server(mServerURL).credentials(mConfigOptions.get(ConnectionConfiguration.USERNAME), mConfigOptions.get(ConnectionConfiguration.PASSWORD));
		}
	}	
}
