package com.selrobex.drasator.protocols.server.admin;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Shutdown for server</p>
 */
@Singleton
public class SingleServerShutdown implements ShutdownFunction {

	private static final Logger LOGGER = LoggerFactory.getLogger(SingleServerShutdown.class);

	private final Kernel mKernel;

	@Inject
	public SingleServerShutdown(final Kernel theKernel) {
		mKernel = theKernel;
	}

	/**
	 * Returns at once. The kernel stops on an executor thread, and associateWith carries the
	 * caller's Shiro subject onto that thread.
	 */
	@Override
	public void shutdown() {
		// Shuts down the kernel on the executor, then exits the process.
		DrasatorExecutor.execute(SecurityUtils.getSubject().associateWith(() -> {
			try {
				LOGGER.debug("Shutting down kernel {}", mKernel.getId());
				mKernel.shutdown();
				// Exit status is 0 after a clean kernel shutdown and 1 if it threw
				// DrasatorException.
				System.exit(0);
			} catch (DrasatorException e) {
				LOGGER.error("An error occurred during system shutdown", e);
				System.exit(1);
			}
			// The lambda is a Callable, so it must return a value; that value is unused.
			return null;
		}));
	}
}
