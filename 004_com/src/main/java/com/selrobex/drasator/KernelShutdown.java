/*
 * Keeps a list of kernels and shuts them down with superuser rights, either all together from a VM
 * shutdown hook or one at a time on request. Each shutdown binds a superuser subject built from
 * that kernel's security manager to the current thread, reports a DrasatorException on standard
 * error rather than rethrowing it, and then unbinds the subject.
 */
package com.selrobex.drasator;

import com.selrobex.common.util.ShutDownHookManager;
import com.selrobex.common.util.concurrent.SharedExecutor;
import com.selrobex.drasator.security.ShiroUtils;

import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static methods for shutting down the Kernel.
 */
public final class KernelShutdown {

    private static final Logger LOGGER = LoggerFactory.getLogger(KernelShutdown.class);

    private KernelShutdown() {
        // Throwing here stops instances from being made, even through reflection.
        throw new AssertionError();
    }

    /**
     * Copy-on-write, so the hook loops over a snapshot, and register or unregister calls made
     * during shutdown do not disturb it.
     */
    private static final CopyOnWriteArrayList<Kernel> mKernels = new CopyOnWriteArrayList<Kernel>();

    /**
     * Register a shutdown hook that shuts down the registered kernels when the VM shuts down.
     */
    static {
        ShutDownHookManager.register("Drasator.Shutdown.Hook", KernelShutdown::shutdown);
    }

    public static synchronized void register(Kernel theKernel) {
        mKernels.add(theKernel);
    }

    public static void unregister(Kernel theKernel) {
        mKernels.remove(theKernel);
    }

    private static synchronized void shutdown() {
        try {
            // The finally block stops the shared executor and prints the message even if a kernel
            // throws an unchecked exception.
            shutdownKernels();
        }
        finally {
            SharedExecutor.shutdown();
            System.out.printf("Drasator server %s shutdown on %s.%n%n%n", "7.0.0-beta2", Calendar.getInstance().getTime());
        }
    }
    
    private static void shutdownKernels(){
        for (Kernel aKernel : mKernels) {
            // A new subject is bound for each kernel because each kernel has its own security
            // manager.
            ThreadContext.bind(ShiroUtils.createSuperUser(aKernel.getSecurityManager()));

            try {
                aKernel.shutdown();
            }
            catch (DrasatorException e) {
                System.err.println("There was a problem shutting down a kernel");
                e.printStackTrace();
            }
            finally {
                // Unbinding keeps the superuser subject from staying on this thread after the
                // shutdown.
                ThreadContext.unbindSubject();
            }
        }
    }

    /**
     * Shut down the provided kernel.
     *
     * @param theKernel the kernel to be shutdown.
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
