/*
 * Implements the admin connection on top of a StatefulAdminClient, and most operations hand their
 * arguments straight to that client. The same client object is also returned as the user, role,
 * permission and query manager. Databases are created through RemoteDbBuilder: memory(), disk() or
 * builder() make a builder preset with a name and index type, callers add options and files, and
 * create() sends them to the client. create() then prints the server's reply and returns a
 * ConnectionConfiguration for the same server and credentials. An open flag, cleared once by
 * close(), guards the builder entry points.
 */
package com.selrobex.drasator.api.admin;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.rio.RDFCompressedFormat;
import com.selrobex.common.view.View;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.protocols.client.admin.StatefulAdminClient;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.UserManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Stream;

import org.openrdf.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Default {@link com.selrobex.drasator.api.admin.AdminConnection} implementation communicating with the admin server.</p>
 */
public final class AdminConnectionImpl<ConnectionContext> implements AdminConnection {

	/**
	 * Used only by close(), which logs a failure of the client's close here instead of throwing
	 * it.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AdminConnectionImpl.class);

	/**
	 * Reached from the inner RemoteDbBuilder as well; it performs the create call for every
	 * builder made here.
	 */
	private final StatefulAdminClient<ConnectionContext> mClient;

	/**
	 * Compared by shutdown() against the default server value, and copied into every configuration
	 * returned by RemoteDbBuilder.create.
	 */
	private final String mServerURL;

	/**
	 * Only USERNAME and PASSWORD are read from these options, to fill the credentials of
	 * configurations returned after a create.
	 */
	private final Options mConfigOptions;

	/**
	 * Starts true and is set to false once by close(); nothing sets it back.
	 */
	private boolean mIsOpen = true;

	private final Views<AdminConnection> mViews;

	/**
	 * Stores the arguments as given, with no null checks.
	 */
	public AdminConnectionImpl(final String theServerURL, final StatefulAdminClient<ConnectionContext> theClient, Views<AdminConnection> theViews, Options theConfig) {
		mClient = theClient;
		mServerURL = theServerURL;
		mViews = theViews;
		mConfigOptions = theConfig;
	}

	public StatefulAdminClient<ConnectionContext> getClient() {
		return mClient;
	}

	@Override
	public <T extends AdminConnection> T as(final Class<T> theView) throws DrasatorException {
		try {
			return mViews.as(this, theView);
		}
		catch (View.ViewException e) {
			throw new DrasatorException(e.getMessage());
		}
	}

	@Override
	public void close() {
		// Makes close() idempotent, so the client is closed at most once.
		if (!mIsOpen) {
			return;
		}

		// Cleared before the client is closed, so the connection counts as closed even if the
		// client's close fails.
		mIsOpen = false;

		try {
			mClient.close();
		}
		catch (DrasatorException e) {
			LOGGER.error("There was an error while closing the admin client", e);
		}
	}

	/**
	 * Fails with IllegalStateException; memory, disk, createMemory and builder call it before
	 * doing anything else.
	 */
	private void assertOpen() {
		Preconditions.checkState(mIsOpen,
		                         "Cannot perform operation on a closed client");
	}

	@Override
	public boolean isOpen() {
		return mIsOpen;
	}

	@Override
	public DatabaseBuilder builder(final Metadata theOptions) throws DrasatorException {
		assertOpen();

		// Example: metadata with NAME "people" and INDEX_TYPE Disk yields disk("people"), and then
		// every ConfigProperty in the metadata is copied on top of it.
		String aName = theOptions.get(DatabaseOptions.NAME);
		assertValidName(aName);

		IndexOptions.IndexType aType = theOptions.get(IndexOptions.INDEX_TYPE);
		if (aType == null) {
			throw new DrasatorException("No index type specified for database, cannot create");
		}

		// Any type other than Memory selects a disk builder.
		DatabaseBuilder aBuilder = (aType == IndexOptions.IndexType.Memory ? memory(aName) : disk(aName));

		// Keeps only entries that are ConfigProperty instances, so any other kind of MetaProperty
		// in the metadata is not passed to the builder; NAME and INDEX_TYPE are set again here
		// with the same values.
		for (ConfigProperty<Object> aOption : Iterables.filter(theOptions,
		                                                       ConfigProperty.class)) {
			aBuilder.set(aOption, theOptions.get(aOption));
		}

		return aBuilder;
	}

	@Override
	public ConnectionConfiguration createMemory(final String theName) throws DrasatorException {
		assertOpen();
		assertValidName(theName);

		// Calls create with no files, so the client receives an empty path map.
		return memory(theName).create();
	}

	@Override
	public DatabaseBuilder memory(final String theName) throws DrasatorException {
		assertOpen();
		assertValidName(theName);

		// The builder starts with exactly these two options, and later set or setAll calls on it
		// add to them.
		return new RemoteDbBuilder().set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Memory)
		                            .set(DatabaseOptions.NAME, theName);
	}

	@Override
	public DatabaseBuilder disk(final String theName) throws DrasatorException {
		assertOpen();
		assertValidName(theName);

		return new RemoteDbBuilder().set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Disk)
		                            .set(DatabaseOptions.NAME, theName);
	}

	/**
	 * Rejects null and the exact, case-sensitive name "system".
	 */
	private void assertValidName(final String theName) throws DrasatorException {
		if (theName == null) {
			throw new DrasatorException("No name specified for database, cannot create");
		}
		else if ("system".equals(theName)) {
			// "system" is reserved and cannot be used as a database name
			throw new DrasatorException("Reserved name specified for database, cannot create");
		}
	}

	@Override
	public String drop(String theName) throws DrasatorException {
		return mClient.drop(theName);
	}

	@Override
	public <T> String set(final String theName, final MetaProperty<T> theOption, T theValue) throws DrasatorException {
		// Only options registered in MetaProperties are accepted; the value is then turned into
		// text with the option's own TextIO and sent under the option's name.
		if (!MetaProperties.contains(theOption)) {
			throw new DrasatorException("Unrecognized option: " + theOption);
		}

		final String aStringValue;
		try {
			aStringValue = theOption.getTextIO().write(theValue);
		}
		catch (final Exception e) {
			// A DrasatorException is rethrown unchanged; Throwables.propagate wraps a checked
			// exception in a RuntimeException and rethrows an unchecked one as it is.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw Throwables.propagate(e);
		}

		return mClient.set(theName, theOption.getName(), aStringValue);
	}

	@Override
	public <T> T get(final String theName, final MetaProperty<T> theOption) throws DrasatorException {
		// Goes through the bulk get with a one-element set and returns null when the server's
		// metadata does not contain the option.
		Metadata aOptions = get(theName, Collections.singleton(theOption));
		return aOptions.contains(theOption) ? aOptions.<T> get(theOption) : null;
	}

	@Override
	public Metadata get(final String theName, final Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException {
		try {
			// Null options are rejected up front, because the name-extracting lambda below would
			// otherwise fail on them.
			for (MetaProperty<?> mp : theOptions) {
				if (mp == null) {
					throw new DrasatorException("Invalid option");
				}
			}

			// Names are copied into a list at once, so the lambda runs inside this try rather than
			// later in the client.
			Collection<String> aOptionsNames = Lists.newArrayList(Iterables.transform(theOptions, (aOption) -> aOption.getName()));

			return mClient.get(theName, aOptionsNames);
		} catch (Exception e) {
			// The "Invalid option" DrasatorException thrown above reaches the caller unchanged
			// through this path.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw Throwables.propagate(e);
		}
	}

	@Override
	public String optimize(String theName) throws DrasatorException {
		return mClient.optimize(theName);
	}

	@Override
	public String online(final String theName) throws DrasatorException {
		return mClient.online(theName);
	}

	@Override
	public String offline(final String theName) throws DrasatorException {
		// The default timeout constant is read as milliseconds.
		return offline(theName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
	}

	@Override
	public String offline(final String theName, final long theTime, final TimeUnit theTimeUnit) throws DrasatorException {
		Preconditions.checkNotNull(theName, "The name of the database to offline must be specified");
		Preconditions.checkNotNull(theTimeUnit, "Time unit cannot be null");
		// A time of 0 passes this check; a negative time fails with IllegalArgumentException.
		Preconditions.checkArgument(theTime >= 0, "Timeout duration must be a positive number");

		// The client always gets milliseconds, e.g. 2 SECONDS is sent as 2000.
		return mClient.offline(theName, theTimeUnit.toMillis(theTime));
	}

	@Override
	public String copy(final String theName, final String theCopyName) throws DrasatorException {
		return mClient.copy(theName, theCopyName);
	}

	@Override
	public Collection<String> list() throws DrasatorException {
		return mClient.list();
	}

	@Override
	public void shutdown() throws DrasatorSecurityException {
		// Refuses with DrasatorSecurityException when the URL is null or equal to the default
		// SERVER value; only other URLs reach the client's shutdown.
		if (mServerURL == null || mServerURL.equals(ConnectionConfiguration.SERVER.getDefaultValue())) {
			throw new DrasatorSecurityException("Cannot shutdown embedded server. You probably meant DrasatorDBMS.stopEmbeddedServer().");
		}

		mClient.shutdown();
	}

	@Override
	public String backup(String theDatabase) throws DrasatorException {
		// Passes null as the location; the two-argument form forwards the caller's File instead.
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
	public String repair(String theName) throws DrasatorException {
		return mClient.repair(theName);
	}

	@Override
	public UserManager getUserManager() {
		// The client itself serves as user, role, permission and query manager, so these four
		// getters return the same object.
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

	/**
	 * The SNARL admin protocol carries no stored-function calls (the HTTP admin connection serves them).
	 */
	@Override
	public com.selrobex.drasator.StoredFunctions getStoredFunctions() {
		throw new DrasatorException("Stored functions are not served over the SNARL admin protocol; connect over HTTP");
	}

	@Override
	public StoredQueries getStoredQueries() {
		return mClient.getStoredQueries();
	}

	@Override
	public Metadata currentStatus() throws DrasatorException {
		return mClient.currentStatus();
	}

	/**
	 * A mutable builder whose setters return this for chaining; it reads the enclosing
	 * connection's client, server URL and config options when create runs.
	 */
	private class RemoteDbBuilder implements DatabaseBuilder {

		/**
		 * Defaults to standard output; create also falls back to standard output if null was set
		 * through reporter().
		 */
		private PrintStream mReporter = System.out;

		private final Metadata mOptions = Metadata.create();

		/**
		 * Set only by copyServerSide() and passed unchanged to the client's create call.
		 */
		private boolean mCopyToServer = false;

		@Override
		public DatabaseBuilder reporter(PrintStream theStream) {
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

		@Override
		public final ConnectionConfiguration create(Path... theFiles) throws DrasatorException {
			// Uses a function that maps every path to null, so no file gets an explicit context.
			return create((thePath) -> null, theFiles);
		}

		/**
		 * Lists a directory one level per call and recurses into each entry with the subdirectory
		 * flag set, so nested directories are walked to any depth.
		 */
		private void recursiveAddFiles(Map<Path, Resource> theMap, Function<Path, com.drasator.stark.Resource> theContexts,
		                               Path theFileOrDirectory, boolean theIsInSubdirectory) {
			if (Files.isDirectory(theFileOrDirectory)) {
				// try-with-resources closes the directory stream; an IOException is rethrown as a
				// DrasatorException naming the path.
				try (Stream<Path> aFiles = Files.list(theFileOrDirectory)) {
          aFiles.forEach((aFile) -> recursiveAddFiles(theMap, theContexts, aFile, true));
				}
				catch (IOException e) {
					throw new DrasatorException(String.format("Error while walking file path for %s", theFileOrDirectory.toString()), e);
				}
			}
			else {
				// is leaf node; files found inside a directory are only added if they are RDF files
				if (!theIsInSubdirectory || RDFCompressedFormat.forFileName(theFileOrDirectory.toString()) != null) {
          // The context function is applied to each file and its result is converted to a Sesame
          // Resource as the map value.
          theMap.put(theFileOrDirectory, (Resource) com.drasator.stark.io.SesameValues.toSesame(theContexts.apply(theFileOrDirectory)));
				}
			}
		}

		@Override
		public ConnectionConfiguration create(Function<Path, com.drasator.stark.Resource> theContexts, Path... theFiles) throws DrasatorException {
			// A null array fails with NullPointerException; an empty array sends an empty map.
			Preconditions.checkNotNull(theFiles, "Cannot provide a null list of files");

			// Keyed by path, so a file reached twice, for example directly and through its
			// directory, is sent once.
			Map<Path, Resource> aMap = Maps.newHashMap();
			for(Path aFile : theFiles) {
				recursiveAddFiles(aMap, theContexts, aFile, false);
			}

			// Taken from the options, so a later set of DatabaseOptions.NAME on the builder
			// changes which database is created.
			String aName = mOptions.get(DatabaseOptions.NAME);

			String aResult = mClient.create(aName, mOptions, aMap, mCopyToServer);

			PrintStream aReporter = (mReporter != null ? mReporter : System.out);

			// The client's result string is printed before the configuration is built.
			aReporter.println(aResult);

			// The returned configuration points at the new database on the same server, with this
			// connection's username and password.
			return ConnectionConfiguration.to(aName).server(mServerURL).credentials(mConfigOptions.get(ConnectionConfiguration.USERNAME),
			                                                                        mConfigOptions.get(ConnectionConfiguration.PASSWORD));
		}
	}
}
