/*
 * Removes a database's stored constraints when the kernel reports that the database was dropped,
 * and ignores every other event type. It opens the constraint db for the event's database through
 * the injected provider, clears it and closes it. A DrasatorException from opening, clearing or
 * closing is logged rather than propagated.
 */
package com.selrobex.drasator.icv;

import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelExtension;
import com.selrobex.drasator.DrasatorException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles kernel operations to manage constraints 
 *
 */
@Singleton
final class ICVKernelEventHandler implements KernelExtension {

	/** logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(ICVKernelEventHandler.class);

	/** the db provider manages connections to the constraint db */
	private final ConstraintDbProvider mConstraintDbProvider;

	@Inject
	ICVKernelEventHandler(ConstraintDbProvider theConstraintDbProvider) {
		mConstraintDbProvider = theConstraintDbProvider;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> void handleEvent(final KernelEvent<T> theEvent) throws DrasatorException {
		switch (theEvent.getType()) {
			case DropDatabase:
				try {
					ConstraintDb aConstraints = mConstraintDbProvider.openConstraintDb(theEvent.getDB());
					try {
						aConstraints.clearConstraints();
					}
					finally {
						// Closing in finally releases the store even when clearing throws.
						aConstraints.close();
					}
				}
				catch (DrasatorException e) {
					// Errors are only logged, so a failure to clear the constraints does not make
					// handleEvent throw for the drop.
					LOGGER.error("There was an error while dropping the constraints.", e);
				}

				break;

			default:
				break;
		}
	}
}
