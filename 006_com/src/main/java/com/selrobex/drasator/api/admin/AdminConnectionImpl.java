/*
 * Administers databases over a StatefulAdminClient: most operations hand their arguments straight
 * to the client and return its result, while database creation goes through inner builder classes.
 * A builder collects options in its own Metadata, and on create sends the name, the options, a
 * file-to-context map and the copy flag to the client. It then prints the client's reply and
 * returns a ConnectionConfiguration for the new database on the same server, with this
 * connection's stored username and password. The open flag is cleared once by close, and only the
 * four builder entry points (builder, createMemory, memory, disk) check it. The user, role,
 * permission and query managers are all the client object itself.
 */
package com.selrobex.drasator.api.admin;

import com.selrobex.common.base.Options;
import com.selrobex.common.view.View;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.DatabaseBuilder.DiskDatabaseBuilder;
import com.selrobex.drasator.api.admin.DatabaseBuilder.MemDatabaseBuilder;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOptions.IndexType;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.client.admin.StatefulAdminClient;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.UserManager;
import com.google.common.base.Function;
import com.google.common.base.Functions;

import java.io.File;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.google.common.base.Throwables.propagate;
import static com.google.common.base.Throwables.propagateIfInstanceOf;
import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.transform;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static java.util.Collections.singleton;

/**
 * Implementation of AdminConnection for both embedded and remote administrative interaction with the database instance.
 */
public final class AdminConnectionImpl<ConnectionContext> implements AdminConnection {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AdminConnectionImpl.class);

	/**
	 * Underlying connection client this admin connection is delegating to
	 */
	private final StatefulAdminClient<ConnectionContext> mClient;

	/**
	 * URL of the server that this admin connection is connected to.
	 */
	private final String mServerURL;

	/**
	 * The ConnectionConfiguration options are used to retrieve the server username/password.
	 */
	private final Options mConfigOptions;

	/**
	 * Used to detect when the connection has been closed
	 */
	private boolean mIsOpen = true;

	/**
	 * Set of views that can be converted to on this admin connection.
	 */
	private final Views<AdminConnection> mViews;

	/**
	 * Construct a new AdminConnectionImpl.
	 *
	 * @param theServerURL the server url of the server that this is an admin connection for
	 * @param theClient  the underlying client, an embedded client or a server client
	 * @param theViews  a list of Java interfaces that may be converted to on this {@link AdminConnection}
	 * @param theConfig the connection configuration options used during connection creation.
	 */
	public AdminConnectionImpl(final String theServerURL, final StatefulAdminClient<ConnectionContext> theClient, final Views<AdminConnection> theViews, final Options theConfig) {
		// Nothing is validated here; a null config only shows up later, when a builder's create
		// reads the credentials from it.
		mClient = theClient;
		mServerURL = theServerURL;
		mViews = theViews;
		mConfigOptions = theConfig;
	}

	/**
	 * Return the underlying client.
	 *
	 * @return the underlying client.
	 */
	public StatefulAdminClient<ConnectionContext> getClient() {
		return mClient;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T extends AdminConnection> T as(final Class<T> theView) throws DrasatorException {
		try {
			// A failed view conversion becomes a DrasatorException that carries over only the
			// message, not the original exception as its cause.
			return mViews.as(this, theView);
		}
		catch (View.ViewException e) {
			throw new DrasatorException(e.getMessage());
		}
	}

	@Override
	public void close() {
		// A second call returns here, so the client is closed at most once.
		if (!mIsOpen) {
			return;
		}

		// The flag is cleared before the client is closed, so the connection counts as closed even
		// when the client fails to close; that failure is logged, not thrown.
		mIsOpen = false;

		try {
			mClient.close();
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error while closing the admin client", e);
		}
	}

	private void assertOpen() {
		// Guava's checkState throws IllegalStateException, not DrasatorException.
		checkState(mIsOpen, "Cannot perform operation on a closed client");
	}

	@Override
	public boolean isOpen() {
		return mIsOpen;
	}

	@Override
	public DatabaseBuilder builder(Metadata theOptions) throws DrasatorException {
		assertOpen();

		// The name is checked before the index type, so metadata missing both fails with the name
		// error.
		final String aName = theOptions.get(DatabaseOptions.NAME);

		assertValidName(aName);

		final IndexType aType = theOptions.get(IndexOptions.INDEX_TYPE);

		if (aType == null) {
			throw new DrasatorException("No index type specified for database, cannot create");
		}

		// Only IndexType.Memory selects the memory builder; any other non-null type, e.g. Disk,
		// gets a disk builder, whose create later sets the type to Disk.
		final DatabaseBuilder aBuilder = (aType == IndexType.Memory) ? memory(aName) : disk(aName);

		// Every ConfigProperty entry in the given metadata is copied into the builder, so it
		// carries the caller's options on top of the name set by memory or disk.
		for (@SuppressWarnings("unchecked") final ConfigProperty<Object> aOption : filter(theOptions, ConfigProperty.class)) {
			aBuilder.set(aOption, theOptions.get(aOption));
		}

		return aBuilder;
	}

	@Override
	public ConnectionConfiguration createMemory(String theName) throws DrasatorException {
		assertOpen();

		assertValidName(theName);

		// Creates the database at once with default memory options and no data files.
		return memory(theName).create();
	}

	@Override
	public MemDatabaseBuilder memory(String theName) throws DrasatorException {
		assertOpen();

		assertValidName(theName);

		// The memory builder's covariant set override is what lets this chained call return a
		// MemDatabaseBuilder.
		return new RemoteMemDbBuilder().set(DatabaseOptions.NAME,theName);
	}

	@Override
	public DiskDatabaseBuilder disk(String theName) throws DrasatorException {
		assertOpen();

		assertValidName(theName);

		return new RemoteDiskDbBuilder().set(DatabaseOptions.NAME,theName);
	}

	/**
	 * The reserved-name test is an exact, case-sensitive match, so "system" is rejected while
	 * "System" passes.
	 */
	private void assertValidName(final String theName) throws DrasatorException {
		if (theName == null) {
			throw new DrasatorException("No name specified for database, cannot create");
		}
		else if ("system".equals(theName)) {
			throw new DrasatorException("Reserved name specified for database, cannot create");
		}
	}

	@Override
	public String drop(String theName) throws DrasatorException {
		// Like the other pass-through operations below, this neither checks the open state nor
		// validates the name.
		return mClient.drop(theName);
	}

	@Override
	public <T> String set(String theName, MetaProperty<T> theOption, T theValue) throws DrasatorException {
		String aStringValue;
		// Only properties known to MetaProperties are accepted; the typed value is turned into
		// text by the property's own TextIO.
		if (!MetaProperties.contains(theOption)) {
			throw new DrasatorException("Unrecognized option: " + theOption);
		}
		else {
			try {
				aStringValue = theOption.getTextIO().write(theValue);
			}
			catch (Exception e) {
				// DrasatorException is rethrown as is. Any other failure is rethrown unchecked.
				propagateIfInstanceOf(e, DrasatorException.class);
				throw propagate(e);
			}
		}

		// The client receives the property's name and the text form, not the typed value.
		return mClient.set(theName, theOption.getName(), aStringValue);
	}

	@Override
	public <T> T get(String theName, MetaProperty<T> theOption) throws DrasatorException {
		// A one-element request; if the returned metadata lacks the property, the result is null,
		// the same as a property stored as null.
		final Metadata aOptions = get(theName, singleton(theOption));
		return aOptions.contains(theOption) ? aOptions.get(theOption) : null;
	}

	@Override
	public Metadata get(String theName, Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException {
		try {
			// Every entry is checked before any name is mapped or any request sent. A null entry
			// yields DrasatorException rather than a failure inside the name mapping.
			for (MetaProperty<?> aOption : theOptions) {
				if (aOption == null) {
					throw new DrasatorException("Invalid option");
				}
			}
			// transform produces a lazy view; newArrayList copies it into a concrete list before
			// it is handed to the client.
			Collection<String> aOptionsNames = newArrayList(transform(theOptions, MetaProperties.PROP_TO_NAME));
			return mClient.get(theName, aOptionsNames);
		}
		catch (Exception e) {
			propagateIfInstanceOf(e, DrasatorException.class);
			throw propagate(e);
		}
	}

	@Override
	public String optimize(String theName) throws DrasatorException {
		return mClient.optimize(theName);
	}

	@Override
	public String online(String theName) throws DrasatorException {
		return mClient.online(theName);
	}

	@Override
	public String offline(String theName) throws DrasatorException {
		// The default timeout is read as milliseconds.
		return offline(theName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
	}

	@Override
	public String offline(String theName, long theTime, TimeUnit theTimeUnit) throws DrasatorException {
		checkNotNull(theName, "The name of the database to offline must be specified");
		checkNotNull(theTimeUnit, "Time unit cannot be null");
		// Zero passes this check, despite the message; only negative durations are rejected with
		// IllegalArgumentException.
		checkArgument(theTime >= 0, "Timeout duration must be a positive number");

		// The timeout always reaches the client in milliseconds, e.g. 2 SECONDS is sent as 2000.
		return mClient.offline(theName, theTimeUnit.toMillis(theTime));
	}

	@Override
	public String copy(String theName, String theCopyName) throws DrasatorException {
		return mClient.copy(theName, theCopyName);
	}

	@Override
	public Collection<String> list() throws DrasatorException {
		return mClient.list();
	}

	@Override
	public void shutdown() throws DrasatorSecurityException {
		// Shutdown goes ahead only for a non-null server URL that differs from the SERVER option's
		// default; otherwise the connection is treated as embedded and refused.
		if (mServerURL != null && !mServerURL.equals(ConnectionConfiguration.SERVER.getDefaultValue())) {
			mClient.shutdown();
		} 
		else {
			throw new DrasatorSecurityException("Cannot shutdown embedded server. You probably meant DrasatorDBMS.stopEmbeddedServer().");
		}
	}

	@Override
	public String backup(String theDatabase) throws DrasatorException {
		// A null location leaves the choice of backup location to the client.
		return mClient.backup(theDatabase, null);
	}

	@Override
	public String backup(String theDatabase, File theLocation) throws DrasatorException {
		return mClient.backup(theDatabase, theLocation);
	}

	@Override
	public String restore(File theBackup, boolean theOverwrite, String theName) throws DrasatorException {
		return mClient.restore(theBackup, theOverwrite, theName);
	}

	@Override
	public String migrate(String theName) throws DrasatorException {
		return mClient.migrate(theName);
	}

	@Override
	public UserManager getUserManager() {
		// The client itself implements all four manager interfaces, so these getters create no new
		// object and the managers share the client's lifecycle.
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
	public Metadata currentStatus() throws DrasatorException {
		return mClient.currentStatus();
	}

	/**
	 * Shared base of both builders: each setter records into mOptions and returns this, and create
	 * turns the collected state into one client request.
	 */
	private class RemoteDbBuilder implements DatabaseBuilder {

		private PrintStream mReporter = System.out;

		private final Metadata mOptions = Metadata.create();

		private boolean mCopyToServer = false;

		@Override
		public DatabaseBuilder reporter(PrintStream theStream) {
			mReporter = theStream;

			return this;
		}

		@Override
		public DatabaseBuilder searchable(boolean theSearchable) {
			mOptions.set(DatabaseOptions.SEARCHABLE, theSearchable);

			return this;
		}

		@Override
		public DatabaseBuilder durableTransactions(boolean theDurable) {
			mOptions.set(DatabaseOptions.TRANSACTIONS_DURABLE, theDurable);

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

		/**
		 * Passes a function that maps every file to null; the raw Function cast lets a
		 * Function<Object, Resource> go where a Function<File, Resource> is declared. The call
		 * dispatches to the subclass override, so the index type is still forced.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public final ConnectionConfiguration create(File... theFiles) throws DrasatorException {
			// no named graph for any of the files
			return create((Function) Functions.<Resource>constant(null), theFiles);
		}

		@Override
		public ConnectionConfiguration create(final Function<File, Resource> theContexts, File... theFiles) throws DrasatorException {
			// Only the array itself must be non-null; an empty array gives an empty map and a
			// database with no initial data.
			checkNotNull(theFiles, "Cannot provide a null list of files");

			// Keys are files, so a file passed twice becomes one entry with one context.
			Map<File, Resource> aMap = newHashMap();
			for (File aFile : theFiles) {
				aMap.put(aFile, theContexts.apply(aFile));
			}

			// The name is read from the collected options both for the request and for the
			// returned configuration, so the two always agree.
			String aName = IndexOptions.name(mOptions);
			String aResult = mClient.create(aName, mOptions, aMap, mCopyToServer);
			// A reporter set to null falls back to standard output instead of failing here.
			PrintStream aReporter = mReporter != null ? mReporter : System.out;
			aReporter.println(aResult);

			// The configuration reuses this connection's server URL and its stored username and
			// password.
			return ConnectionConfiguration.to(IndexOptions.name(mOptions))
					.server(mServerURL)
					.credentials(mConfigOptions.get(ConnectionConfiguration.USERNAME),
							mConfigOptions.get(ConnectionConfiguration.PASSWORD));
		}
	}

	/**
	 * Adds the memory-only sync, async and persistent switches. Its covariant overrides only
	 * narrow the return type; the casts always succeed because the base methods return this.
	 */
	private class RemoteMemDbBuilder extends RemoteDbBuilder implements MemDatabaseBuilder {

		@Override
		public MemDatabaseBuilder sync() {
			set(IndexOptions.SYNC, true);
			return this;
		}

		@Override
		public MemDatabaseBuilder async() {
			set(IndexOptions.SYNC, false);
			return this;
		}

		@Override
		public MemDatabaseBuilder persistent() {
			set(IndexOptions.PERSIST, true);
			return this;
		}

		@Override
		public MemDatabaseBuilder durableTransactions(boolean theDurable) {
			return (MemDatabaseBuilder) super.durableTransactions(theDurable);
		}

		@Override
		public MemDatabaseBuilder reporter(PrintStream theStream) {
			return (MemDatabaseBuilder) super.reporter(theStream);
		}

		@Override
		public MemDatabaseBuilder searchable(boolean theSearchable) {
			return (MemDatabaseBuilder) super.searchable(theSearchable);
		}

		@Override
		public <V> MemDatabaseBuilder set(ConfigProperty<V> theOption, V theValue) {
			return (MemDatabaseBuilder) super.set(theOption, theValue);
		}

		@Override
		public ConnectionConfiguration create(final Function<File, Resource> theContexts, File... theFiles) throws DrasatorException {
			set(IndexOptions.INDEX_TYPE, IndexType.Memory);

			return super.create(theContexts, theFiles);
		}
	}

	/**
	 * Disk counterpart with no extra switches; its overrides narrow returns to
	 * RemoteDiskDbBuilder, which the base methods' this always satisfies.
	 */
	private class RemoteDiskDbBuilder extends RemoteDbBuilder implements DiskDatabaseBuilder {

		@Override
		public ConnectionConfiguration create(final Function<File, Resource> theContexts, File... theFiles) throws DrasatorException {
			set(IndexOptions.INDEX_TYPE, IndexType.Disk);

			return super.create(theContexts, theFiles);
		}

		@Override
		public RemoteDiskDbBuilder durableTransactions(boolean theDurable) {
			return (RemoteDiskDbBuilder) super.durableTransactions(theDurable);
		}

		@Override
		public RemoteDiskDbBuilder reporter(PrintStream theStream) {
			return (RemoteDiskDbBuilder) super.reporter(theStream);
		}

		@Override
		public RemoteDiskDbBuilder searchable(boolean theSearchable) {
			return (RemoteDiskDbBuilder) super.searchable(theSearchable);
		}

		@Override
		public <V> RemoteDiskDbBuilder set(ConfigProperty<V> theOption, V theValue) {
			return (RemoteDiskDbBuilder) super.set(theOption, theValue);
		}
	}
}
