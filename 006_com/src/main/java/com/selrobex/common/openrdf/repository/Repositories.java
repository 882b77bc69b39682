/*
 * Makes Sesame repositories backed by a MemoryStore, either empty or loaded from an RDF stream,
 * each returned already initialized.
 */
package com.selrobex.common.openrdf.repository;

import java.io.IOException;
import java.io.InputStream;

import org.openrdf.repository.Repository;
import org.openrdf.repository.RepositoryConnection;
import org.openrdf.repository.RepositoryException;
import org.openrdf.repository.sail.SailRepository;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFParseException;
import org.openrdf.sail.memory.MemoryStore;

/**
 * Makes Sesame repositories.
 */
public final class Repositories {

	private Repositories() {
	}

	/**
	 * A new, initialized, empty repository held in memory.
	 */
	public static Repository createInMemoryRepo() {
		final Repository aRepo = new SailRepository(new MemoryStore());
		try {
			aRepo.initialize();
		}
		catch (RepositoryException e) {
			// The checked RepositoryException is rethrown unchecked, so callers of this method
			// handle no checked exception.
			throw new IllegalStateException("Cannot initialize in-memory repository", e);
		}
		return aRepo;
	}

	/**
	 * A new in-memory repository holding the RDF in the stream.
	 */
	public static Repository read(final InputStream theStream, final RDFFormat theFormat) throws IOException, RDFParseException, RepositoryException {
		final Repository aRepo = createInMemoryRepo();
		// try-with-resources closes the connection whether the parse succeeds or throws; on
		// failure the exception propagates and no repository is returned.
		try (RepositoryConnection aConn = aRepo.getConnection()) {
			// The empty string is passed as the base IRI for the parse.
			aConn.add(theStream, "", theFormat);
		}
		return aRepo;
	}
}
