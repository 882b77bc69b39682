package com.selrobex.drasator;

/**
 * An internal interface for executing code within the Kernel environment.
 *
 */
public interface KernelModule {

    /**
     * Install this module
     *
     * @param theKernel the kernel
     * @throws com.selrobex.drasator.DrasatorException if the installation fails
     */
    void install(final Kernel theKernel) throws DrasatorException;
}
