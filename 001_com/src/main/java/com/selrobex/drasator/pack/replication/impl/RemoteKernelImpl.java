/*
 * Adapts an admin connection to one remote node into the RemoteKernel interface, tagged with that
 * node's id. Most methods pass straight through to the connection, while pack-only operations
 * (query management, hard offline, admin transaction updates) first take a PackAdminConnection
 * view of it through as(). Both database creation paths capture the builder's progress report in
 * memory and return it as text. Hashing, equality and toString depend only on the node id, and
 * close() closes the wrapped connection.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.DatabaseBuilder;
import com.selrobex.drasator.api.admin.pack.PackAdminConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.pack.replication.RemoteKernel;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.UserManager;
import com.google.common.base.Objects;
import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import com.drasator.stark.Resource;

final class RemoteKernelImpl implements RemoteKernel {
	private final AdminConnection mConnection;
	/**
	 * Node id. It is the only state used by hashCode, equals and toString.
	 */
	private final String mId;

	RemoteKernelImpl(final AdminConnection theAdminConnection, final String theId) {
		mConnection = theAdminConnection;
		mId = theId;
	}

	@Override
	public String toString() {
		return String.format("RemoteKernel(%s)", mId);
	}

	@Override
	public String getNodeId() {
		return mId;
	}

	@Override
	public QueryManager getQueryManager() {
		try {
			// Each call builds a new RemoteQueryManager over the pack view. The checked
			// DrasatorException is rethrown unchecked by Guava's propagate, because this method
			// declares no checked exceptions.
			return new RemoteQueryManager(mConnection.as(PackAdminConnection.class));
		}
		catch (DrasatorException e) {
			throw Throwables.propagate(e);
		}
	}

	@Override
	public UserManager getUserManager() {
		return mConnection.getUserManager();
	}

	@Override
	public RoleManager getRoleManager() {
		return mConnection.getRoleManager();
	}

	@Override
	public PermissionManager getPermissionManager() {
		return mConnection.getPermissionManager();
	}

	@Override
	public String createDatabase(final Metadata theDbOptions) {
		// The memory flag picks the builder: memory(name) for in-memory options, otherwise
		// disk(name). setAll then applies the full option set to whichever builder was chosen.
		boolean isMemory = IndexOptions.isMemory(theDbOptions);
		String aName = theDbOptions.get(DatabaseOptions.NAME);

		// use the disk or memory builder
		DatabaseBuilder aDbBuilder = (isMemory ? mConnection.memory(aName) : mConnection.disk(aName)).setAll(theDbOptions);

		ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
		// No charset is given, so the PrintStream encodes with the platform default charset. The
		// toString call below decodes with that same default.
		PrintStream aPrintStream = new PrintStream(aByteArrayOutputStream);

		// The reporter has to be attached before create() so the builder's output ends up in the
		// buffer.
		aDbBuilder.reporter(aPrintStream);
		aDbBuilder.create();

		try {
			return aByteArrayOutputStream.toString(Charset.defaultCharset().name());
		}
		catch (Throwable e) {
			// If decoding the report fails, the caller gets an empty string instead of an
			// exception.
			return "";
		}
	}

	@Override
	public String createDatabase(Metadata theDbOptions, boolean theFilesCopied, Function<Path, Resource> theContexts, Path... toFilesToBulkLoad) {
		boolean isMemory = IndexOptions.isMemory(theDbOptions);
		String aName = theDbOptions.get(DatabaseOptions.NAME);

		// use the disk or memory builder
		DatabaseBuilder aDbBuilder = (isMemory ? mConnection.memory(aName) : mConnection.disk(aName)).setAll(theDbOptions);

		ByteArrayOutputStream aByteArrayOutputStream = new ByteArrayOutputStream();
		PrintStream aPrintStream = new PrintStream(aByteArrayOutputStream);

		// When the caller says the files are already copied, the builder is switched to
		// copyServerSide before creation.
		if (theFilesCopied) {
			aDbBuilder.copyServerSide();
		}

		aDbBuilder.reporter(aPrintStream);
		// Creates the database and bulk loads each given path, with theContexts mapping each path
		// to its Resource.
		aDbBuilder.create(theContexts, toFilesToBulkLoad);

		try {
			return aByteArrayOutputStream.toString(Charset.defaultCharset().name());
		}
		catch (Throwable e) {
			return "";
		}

	}

	@Override
	public Collection<String> list() {
		return mConnection.list();
	}

	@Override
	public void shutdown() {
		mConnection.shutdown();
	}

	@Override
	public String restore(File theBackupDir, boolean theOverwrite, String theName) {
		return mConnection.restore(theBackupDir, theOverwrite, theName);
	}

	@Override
	public String backup(String theDb) {
		return mConnection.backup(theDb);
	}

	@Override
	public String backup(String theDb, File theLocation) {
		return mConnection.backup(theDb, theLocation);
	}

	@Override
	public void copy(String theFrom, String theTo) {
		mConnection.copy(theFrom, theTo);
	}

	@Override
	public void drop(String theDb) {
		mConnection.drop(theDb);
	}

	@Override
	public boolean repair(final String theDb) {
		mConnection.repair(theDb);
		// Returns true every time repair returns normally. The result does not depend on anything
		// the connection reports.
		return true;
	}

	@Override
	public String online(String theDbName) {
		return mConnection.online(theDbName);
	}

	@Override
	public String offline(String theDbName, long theTime, TimeUnit theTimeUnit, boolean theIsHardOffline) {
		// A hard offline ignores the time and unit and returns a fixed message. A soft offline
		// passes the timeout on and returns the connection's own message.
		if (theIsHardOffline) {
			mConnection.as(PackAdminConnection.class).hardOffline(theDbName);
			return String.format("Database %s is now offline.", theDbName);
		}
		return mConnection.offline(theDbName, theTime, theTimeUnit);
	}

	@Override
	public void optimize(String theDbName) {
		mConnection.optimize(theDbName);
	}

	@Override
	public Metadata getOptions(String theDb, Set<MetaProperty<?>> theOptions) {
		return mConnection.get(theDb, theOptions);
	}

	@Override
	public <T> void setOption(String theDb, MetaProperty<T> theProperty, T theValue) {
		mConnection.set(theDb, theProperty, theValue);
	}

	@Override
	public void updateAdminTx(UUID theUUID) {
		mConnection.as(PackAdminConnection.class).updateAdminTx(theUUID);
	}

	@Override
	public void close() throws DrasatorException {
		mConnection.close();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mId);
	}

	@Override
	public boolean equals(Object theOther) {
		if (this == theOther) {
			return true;
		}
		else if (theOther instanceof RemoteKernel) {
			// Equal to any RemoteKernel with the same node id, not only to instances of this
			// class. This matches hashCode, which also uses only the id.
			return mId.equals(((RemoteKernel) theOther).getNodeId());
		}
		else {
			return false;
		}
	}

	/**
	 * Forwards list, get and kill query calls to the pack admin connection. It holds no state
	 * other than that connection.
	 */
	private static class RemoteQueryManager implements QueryManager {
		private final PackAdminConnection mConnection;

		RemoteQueryManager(PackAdminConnection theConnection) {
			mConnection = theConnection;
		}

		@Override
		public Collection<QueryInfo> getAllQueries() throws DrasatorException {
			return mConnection.queryList();
		}

		@Override
		public QueryInfo getQuery(String theID) throws DrasatorException {
			return mConnection.queryGet(theID);
		}

		@Override
		public void killQuery(String theID) throws DrasatorException {
			mConnection.queryKill(theID);
		}

	}
}
