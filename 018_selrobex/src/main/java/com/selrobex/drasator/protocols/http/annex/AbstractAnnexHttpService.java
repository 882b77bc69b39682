/*
 * Base for HTTP services that answer requests through Annex handlers of type T over a named kernel
 * database. A subclass calls newHandler with a database name. assertDb checks that name against
 * the kernel's list, then an AnnexRepository over it is passed to Handlers.of with the stored
 * class.
 */
package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.annex.api.AnnexHandler;
import com.selrobex.annex.api.Handlers;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.http.annex.openrdf.AnnexRepository;
import com.selrobex.drasator.protocols.http.server.KernelHttpService;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.openrdf.repository.Repository;

/**
 * Common functionality for creating Annex based HTTP endpoints.
 *
 *
 */
public abstract class AbstractAnnexHttpService<T extends AnnexHandler> extends KernelHttpService {

	/**
	 * Class token handed to Handlers.of, so each subclass gets handlers of its own type.
	 */
	private Class<T> mType;

	@Inject
	AbstractAnnexHttpService(Provider<Kernel> theKernel, Class<T> theType) {
		super(theKernel);

		mType = theType;
	}

	/**
	 * The name must match an entry in the kernel's database list exactly, otherwise a
	 * DrasatorException is thrown.
	 */
	protected final void assertDb(final String theDb) throws DrasatorException {
		if (! kernel().list().contains(theDb)) {
			throw new DrasatorException(String.format("Database %s does not exist.", theDb));
		}
	}

	/**
	 * The repository is not closed here; it is passed on to Handlers.of.
	 */
	@SuppressWarnings("resource")
	protected T newHandler(final String theKb) throws DrasatorException {
		
		// Checked first, so an unknown name throws DrasatorException before any repository is
		// built.
		assertDb(theKb);
		boolean aNoVerifyPerms = false;
		Repository aAnnexRepo = new AnnexRepository(mKernel, theKb, false, aNoVerifyPerms);

		return Handlers.of(mType, aAnnexRepo);
	}
}
