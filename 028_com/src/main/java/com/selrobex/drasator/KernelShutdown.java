/*
 * Keeps a process-wide registry of live kernels, each paired with a Throwable that records where
 * it was registered, and shuts all of them down from a hook installed in the static initializer.
 * Each kernel is shut down with a super-user subject bound to the thread, and the shared executors
 * are stopped afterwards even if kernel shutdown throws.
 */
package com.selrobex.drasator;

import com.selrobex.common.util.ShutDownHookManager;
import com.selrobex.common.util.concurrent.DaemonExecutor;
import com.selrobex.common.util.concurrent.SharedExecutor;
import com.selrobex.common.util.concurrent.SharedForkJoinExecutor;
import com.selrobex.drasator.security.ShiroUtils;
import com.google.common.annotations.VisibleForTesting;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KernelShutdown {
	private static final Logger LOGGER = LoggerFactory.getLogger(KernelShutdown.class);

	private KernelShutdown() {
		// Throwing here stops instantiation, even through reflection.
		throw new AssertionError();
	}

	/**
	 * The Throwable values are never thrown; they keep the stack trace of each register call,
	 * readable through getRegisteredKernels.
	 */
	private static final ConcurrentMap<Kernel, Throwable> mKernels = new ConcurrentHashMap<>();

	static {
			// Runs once at class load, so the hook exists as soon as any kernel has been
			// registered.
			ShutDownHookManager.register("Drasator.Shutdown.Hook", KernelShutdown::shutdown,0);
	}

	@VisibleForTesting
	public static Map<Kernel, Throwable> getRegisteredKernels() {
			return Collections.unmodifiableMap(mKernels);
	}
	
	public static synchronized void register(final Kernel theKernel) {
		// Registering the same kernel again replaces its recorded stack trace.
		mKernels.put(theKernel, new Throwable("Creation stack trace for kernel " + theKernel.getId()));
	}

	public static void unregister(final Kernel theKernel) {
		mKernels.remove(theKernel);
	}

	private static synchronized void shutdown() {
			try {
	            shutdownKernels();
	        }
	        finally {
	            // Inside finally so the shared executors stop even when shutdownKernels throws an
	            // unchecked exception.
	            SharedExecutor.shutdown();
	            DaemonExecutor.shutdown();
	            SharedForkJoinExecutor.shutdown();

	            System.out.printf("Drasator server %s shutdown on %s.%n%n%n", "8.2.2", Calendar.getInstance().getTime());
				}
			
	}

	private static void shutdownKernels() {
		// A DrasatorException from one kernel is printed and the loop continues with the rest.
		// Concurrent unregister calls do not break the iteration.
		for (Kernel aKernel : mKernels.keySet()) {
			// Binds a super-user subject so the kernel's own security checks pass during shutdown.
			ThreadContext.bind(ShiroUtils.createSuperUser(aKernel.getSecurityManager()));
			try {
				aKernel.shutdown();
			}
			catch (DrasatorException e) {
				System.err.println("There was a problem shutting down a kernel");
				e.printStackTrace();
			} finally {
				// Unbinding after each kernel keeps one kernel's subject from staying on the
				// thread for the next.
				ThreadContext.unbindSubject();
			}
		}
	}

	/**
	 * Shuts down a single kernel under the same super-user binding, but leaves it registered.
	 */
	public static void shutdown(Kernel theKernel) {
			ThreadContext.bind(ShiroUtils.createSuperUser(theKernel.getSecurityManager()));
			try {
		theKernel.shutdown();
			}
			catch (DrasatorException e) {
				System.err.println("There was a problem shutting down a kernel");
				e.printStackTrace();
			}
			finally {
				ThreadContext.unbindSubject();
		}
	}	
}
