/*
 * Adapts a Drasator database to the Sesame repository API. The repository holds only the
 * connection configuration, and each getConnection call connects anew and wraps that Drasator
 * connection in a Sesame connection. Initialization and shutdown do no work, and the data
 * directory is only stored and returned.
 */
package com.selrobex.drasator.sesame;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.google.common.base.Preconditions;

import java.io.File;

import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.SimpleValueFactory;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.base.AbstractRepository;

/**
 * A Sesame {@link org.openrdf.repository.Repository} over a Drasator database: each Sesame connection wraps a new
 * Drasator connection made from the configuration.
 */
public class DrasatorRepository extends AbstractRepository {

	private final ConnectionConfiguration mConfiguration;

	private File mDataDir;

	public DrasatorRepository(final ConnectionConfiguration theConfiguration) {
		mConfiguration = Preconditions.checkNotNull(theConfiguration);
	}

	@Override
	protected void initializeInternal() throws RepositoryException {
		// connections are made on demand
	}

	@Override
	protected void shutDownInternal() throws RepositoryException {
		// each connection is closed by its user
	}

	@Override
	public void setDataDir(final File theDataDir) {
		mDataDir = theDataDir;
	}

	@Override
	public File getDataDir() {
		return mDataDir;
	}

	@Override
	public boolean isWritable() throws RepositoryException {
		return true;
	}

	@Override
	public RepositoryConnection getConnection() throws RepositoryException {
		// Initializing on demand lets callers ask for a connection without calling initialize
		// first, and initializeInternal does nothing here.
		if (!isInitialized()) {
			initialize();
		}
		try {
			return new DrasatorRepositoryConnection(this, mConfiguration.connect());
		}
		catch (DrasatorException e) {
			// A Drasator connection failure is rethrown as the RepositoryException the Sesame
			// interface declares.
			throw new RepositoryException(e);
		}
	}

	@Override
	public ValueFactory getValueFactory() {
		// Values are created by Sesame's shared simple factory, not by the database.
		return SimpleValueFactory.getInstance();
	}
}
