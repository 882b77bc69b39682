/*
 * Adapts an admin connection to the RemoteKernel interface, so a remote server can be managed
 * through the same calls as a local kernel. Nearly every method forwards to the wrapped
 * AdminConnection. Query operations go through a nested QueryManager, which views that same
 * connection as a PackAdminConnection. This object owns the connection: close() closes it and
 * wraps a DrasatorException in an IOException. SNARLClusterNode.getRemoteKernel builds a new
 * instance, with a new admin connection, on each call and passes in that node's id.
 */
package com.selrobex.drasator.pack.replication.impl;

import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.pack.PackAdminConnection;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.pack.replication.RemoteKernel;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.UserManager;
import com.google.common.base.Function;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.openrdf.model.Resource;

final class RemoteKernelImpl implements RemoteKernel {
	/**
	 * Arrives already connected from the caller, and every kernel operation below runs through it.
	 */
	private final AdminConnection mConnection;
	/**
	 * Node id, returned by getId and shown by toString; for the id "h:5820", toString gives
	 * "RemoteKernel(h:5820)".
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
	public String getId() {
		return mId;
	}
	
	@Override
	public QueryManager getQueryManager() {
		try {
			// Each call builds a new RemoteQueryManager over the same connection. The method
			// declares no checked exception, so a failing as() conversion is rethrown unchecked
			// through Throwables.propagate.
			return new RemoteQueryManager(mConnection.as(PackAdminConnection.class));
		} catch (DrasatorException e) {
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
	public String createDatabase(final Metadata theDbOptions) throws DrasatorException {
		// The options supply both the store kind and the database name. The matching builder then
		// receives every option through setAll before create runs.
		boolean isMemory = IndexOptions.isMemory(theDbOptions);
		(isMemory ? mConnection.memory(IndexOptions.name(theDbOptions)) : mConnection.disk(IndexOptions.name(theDbOptions)))
			.setAll(theDbOptions)
			.create();		
		// Nothing from create is passed back, so callers always get an empty string.
		return "";
	}
	
	@Override
	public String createDatabase(final Metadata theDbOptions,
	                             Function<File, Resource> theContexts,
			final File... toFilesToBulkLoad) throws DrasatorException {
		boolean isMemory = IndexOptions.isMemory(theDbOptions);
		(isMemory ? mConnection.memory(IndexOptions.name(theDbOptions)) : mConnection.disk(IndexOptions.name(theDbOptions)))
			.setAll(theDbOptions)
			.create(theContexts, toFilesToBulkLoad);
		return "";
	}

	@Override
	public Collection<String> list() throws DrasatorException {
		return mConnection.list();
	}

	@Override
	public void shutdown() throws DrasatorException {
		mConnection.shutdown();
	}

	@Override
	public String restore(final File theBackupDir, final boolean theOverwrite, final String theName) throws DrasatorException {
		return mConnection.restore(theBackupDir, theOverwrite, theName);
	}

	@Override
	public String backup(final String theDb) throws DrasatorException {
		return mConnection.backup(theDb);
	}

	@Override
	public String backup(final String theDb, final File theLocation) throws DrasatorException {
		return mConnection.backup(theDb, theLocation);
	}

	@Override
	public void copy(final String theFrom, final String theTo) throws DrasatorException {
		mConnection.copy(theFrom, theTo);
	}

	@Override
	public void drop(final String theDb) throws DrasatorException {
		mConnection.drop(theDb);
	}

	@Override
	public boolean migrate(final String theDb) throws DrasatorException {
		mConnection.migrate(theDb);
		// Reports true whenever migrate returns; a failure shows up only as the thrown exception.
		return true;
	}

	@Override
	public String online(final String theDbName) throws DrasatorException {
		return mConnection.online(theDbName);
	}

	@Override
	public String offline(final String theDbName, final long theTime, final TimeUnit theTimeUnit) throws DrasatorException {
		return mConnection.offline(theDbName, theTime, theTimeUnit);
	}

	@Override
	public void optimize(final String theDbName) throws DrasatorException {
		mConnection.optimize(theDbName);
	}

	@Override
	public Metadata getOptions(final String theDb, final Set<MetaProperty<?>> theOptions) throws DrasatorException {
		return mConnection.get(theDb, theOptions);
	}

	@Override
	public <T> void setOption(final String theDb, final MetaProperty<T> theProperty, final T theValue) throws DrasatorException {
		mConnection.set(theDb, theProperty, theValue);
	}

	@Override
	public void close() throws IOException {
		// close() may throw only IOException, so a DrasatorException is wrapped with its cause
		// kept.
		try {
			mConnection.close();
		} catch (DrasatorException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Maps the three QueryManager calls onto queryList, queryGet and queryKill. It holds only the
	 * shared connection and never closes it.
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
