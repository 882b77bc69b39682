/*
 * Kernel extension that reacts only to DropDatabase events: it opens that database's constraint
 * database through the injected provider and drops it, and ignores every other event type. A
 * DrasatorException thrown while opening or dropping is logged rather than rethrown, so a failed
 * constraint cleanup does not propagate out of handleEvent.
 */
package com.selrobex.drasator.icv;

import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelExtension;
import com.selrobex.drasator.DrasatorException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
final class ICVKernelEventHandler implements KernelExtension {

	private static final Logger LOGGER = LoggerFactory.getLogger(ICVKernelEventHandler.class);

	private final ConstraintDbProvider mConstraintDbProvider;

	@Inject
	ICVKernelEventHandler(ConstraintDbProvider theConstraintDbProvider) {
		mConstraintDbProvider = theConstraintDbProvider;
	}

	public void dispose() { }

    public <T> void handleEvent(KernelEvent<T> theEvent) throws DrasatorException {
		switch (theEvent.getType()) {
			case DropDatabase:
				// try-with-resources closes the constraint database after drop, including when
				// drop throws.
				try (ConstraintDb aConstraints = mConstraintDbProvider.openConstraintDb(theEvent.getDB())) {
					aConstraints.drop();
				} catch (DrasatorException e) {
					LOGGER.error("There was an error while dropping the constraints.", e);
				}
				break;
			default:
				break;
		}
	}
}
