/*
 * Holds an immutable map from id to RemoteDatabase, offers lookups and read-only views, and closes
 * all the databases together.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.common.base.AutoCloseables;
import com.google.common.collect.ImmutableMap;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * <p>Holder for remote databases</p>
 */
public final class RemoteDatabaseContainer implements Closeable {

	private final ImmutableMap<String, RemoteDatabase> mRemoteDatabases;

	public RemoteDatabaseContainer(final ImmutableMap<String, RemoteDatabase> theRemoteDatabases) {
			mRemoteDatabases = theRemoteDatabases;
	}

	public int size() {
		return mRemoteDatabases.size();
	}

	public Set<String> getIds() {
		return mRemoteDatabases.keySet();
	}

	public Collection<RemoteDatabase> getDatabases() {
		return mRemoteDatabases.values();
	}

	/**
	 * Returns null for an unknown id.
	 */
	public RemoteDatabase get(final String theId) {
		return mRemoteDatabases.get(theId);
	}
	@Override
	public void close() throws IOException {
			// Hands every held database to AutoCloseables.close. The container keeps no closed
			// flag, so get still returns the databases after close.
			AutoCloseables.close(mRemoteDatabases.values());
	}
}
