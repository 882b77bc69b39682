/*
 * Keeps a static list of kernels and, the first time any kernel registers, installs one JVM
 * shutdown hook that shuts down every registered kernel and then DrasatorExecutor. All methods
 * that touch the list or the flag are static synchronized, so they share the class lock. Each
 * kernel is shut down with a superuser subject bound to the calling thread, and that subject is
 * unbound afterwards.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.security.DrasatorSecurityUtils;
import com.google.common.collect.Lists;

import java.util.LinkedList;

import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class KernelShutdown {

	private static final Logger LOGGER = LoggerFactory.getLogger(KernelShutdown.class);

	private KernelShutdown() {
		throw new AssertionError();
	}

	/**
	 * Kernels the hook will shut down, in registration order; read and written only under the
	 * class lock.
	 */
	private static final LinkedList<DrasatorKernel> mKernels = Lists.newLinkedList();

	/**
	 * Set once by start, so repeated register calls add only one hook thread.
	 */
	private static boolean SHUTDOWN_HOOK_REGISTERED = false;

	/**
	 * Start listening for shutdown events {@link System#exit(int)} etc.
	 */
	static synchronized void start() {
		if (SHUTDOWN_HOOK_REGISTERED) {
			return;
		}

		SHUTDOWN_HOOK_REGISTERED = true;

		Runtime.getRuntime()
		       .addShutdownHook(new Thread("Drasator.Shutdown.Hook") {
			       @Override
			       public void run() {
				       KernelShutdown.shutdown();
			       }
		       });
	}

	/**
	 * Register a kernel to listen for shutdown events
	 *
	 */
	static synchronized void register(DrasatorKernel theKernel) {
		start();

		mKernels.add(theKernel);
	}

	/**
	 * Unregister a kernel from listening to shutdown events
	 *
	 */
	static synchronized void unregister(DrasatorKernel theKernel) {
		start();
		
		mKernels.remove(theKernel);
	}

	/**
	 * Call shutdown on all of the registered kernels
	 */
	private static synchronized void shutdown() {

		// Iterates over a copy, so changes made to mKernels during a kernel's shutdown on this
		// same thread, where the lock is reentrant, cannot disturb the loop.
		for (DrasatorKernel aKernel : Lists.newArrayList(mKernels)) {
			try {
				// The subject is bound per kernel because each kernel supplies its own security
				// manager; finally unbinds it before the next kernel.
				ThreadContext.bind(DrasatorSecurityUtils.createSuperUser(aKernel.getSecurityManager()));

				aKernel.shutdown();
			}
			catch (DrasatorException e) {
				// Only DrasatorException is caught here, and the loop goes on to the next kernel.
				LOGGER.error("There was a problem shutting down a kernel", e);
			}
			finally {
				ThreadContext.unbindSubject();
			}
		}

		// Runs once, after the loop over all kernels ends.
		DrasatorExecutor.shutdown();
	}

	/**
	 * Same bind, shutdown and unbind sequence for one kernel, but without taking the class lock.
	 */
	public static void shutdown(final Kernel theKernel) {
		try {
			ThreadContext.bind(DrasatorSecurityUtils.createSuperUser(theKernel.getSecurityManager()));

			theKernel.shutdown();
		}
		catch (DrasatorException e) {
			LOGGER.error("There was a problem shutting down a kernel", e);
		}
		finally {
			ThreadContext.unbindSubject();
		}
	}
}
