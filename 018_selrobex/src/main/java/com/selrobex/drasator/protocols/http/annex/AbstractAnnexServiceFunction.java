package com.selrobex.drasator.protocols.http.annex;

import com.selrobex.annex.api.AnnexHandler;
import com.selrobex.annex.api.Handlers;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.http.annex.openrdf.AnnexRepository;
import com.selrobex.drasator.protocols.server.KernelServerFunction;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.openrdf.repository.Repository;

/**
 * <p>Helper base class for annex services which operate on a specific DB. Create handlers for the given DB, ensures the DB exists, etc.</p>
 *
 */
public abstract class AbstractAnnexServiceFunction<T extends AnnexHandler> extends KernelServerFunction {

	private Class<T> mType;

	/**
	 * The handler class is fixed per subclass and is passed to Handlers each time newHandler runs.
	 */
	@Inject
	AbstractAnnexServiceFunction(Provider<Kernel> theKernel, Class<T> theType) {
		super(theKernel);
		mType = theType;
	}

	protected Kernel kernel() {
		return mKernel.get();
	}

	/**
	 * Ensures the db exists
	 *
	 * @throws DrasatorException if the db does not exist
	 */
	protected final void assertDb(final String theDb) throws DrasatorException {
		// Checks the kernel's current database list on every call, so a database dropped after
		// startup is rejected.
		if (!kernel().list().contains(theDb)) {
			throw new DrasatorException(String.format("Database %s does not exist.", theDb));
		}
	}

	/**
	 * Returns a new handler of the given type
	 *
	 * @throws DrasatorException if the db does not exist
	 */
	protected T newHandler(final String theKb) throws DrasatorException {
		// Checked first, so an unknown database fails before any repository is built.
		assertDb(theKb);
		final boolean aNoVerifyPerms = false;
		// A new repository and handler are built on every call; nothing is cached between calls.
		final Repository aAnnexRepo = new AnnexRepository(mKernel, theKb, aNoVerifyPerms, false);
		return Handlers.of(mType, aAnnexRepo);
	}
}
