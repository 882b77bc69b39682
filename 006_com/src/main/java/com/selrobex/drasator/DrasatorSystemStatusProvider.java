package com.selrobex.drasator;

import com.selrobex.drasator.metadata.Metadata;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Builds a fresh Metadata snapshot of host and build details on every call.
 */
public final class DrasatorSystemStatusProvider implements SystemStatusProvider {
    /**
     * the kernel provider used to remember the kernel.
     */
    private final Provider<Kernel> mKernelProvider;

    @Inject
    public DrasatorSystemStatusProvider(final Provider<Kernel> theKernelProvider) {
        // A Provider is stored so the Kernel is looked up lazily on each status request, not at
        // construction.
        mKernelProvider = theKernelProvider;
    }

    /**
     * @see SystemStatusProvider#currentStatus()
     */
    public Metadata currentStatus() {
        Metadata aMetaStatus = Metadata.create();
        // The absolute path is reported so the value does not depend on the working directory.
        aMetaStatus.set(SystemStatusOptions.DBMS_HOME, mKernelProvider.get().getHome().getAbsolutePath());
        aMetaStatus.set(SystemStatusOptions.DBMS_SYSTEM_OS, getSystemInfo());
        aMetaStatus.set(SystemStatusOptions.DBMS_SYSTEM_ARCH, getPlatformArch());
        aMetaStatus.set(SystemStatusOptions.DBMS_VERSION, getDrasatorVersionInfo());

        return aMetaStatus;
    }

    /**
     * Get information about the current system Drasator is running on.  This includes the operating
     * system and version as well as the java version.
     *
     * @return the system information
     */
    private String getSystemInfo() {
        // Gives, for example, "Linux 5.4, Java 1.8.0_292" from os.name, os.version and
        // java.version.
        return new StringBuilder(System.getProperty("os.name"))
                .append(" ")
                .append(System.getProperty("os.version"))
                .append(", Java ")
                .append(System.getProperty("java.version"))
                .toString();
    }

    /**
     * Get information on the current platform architecture.
     *
     * @return the arch of the platform
     */
    private String getPlatformArch() {
        return System.getProperty("os.arch");
    }

    /**
     * Get the info for the build of Drasator
     *
     * @return the build info for Drasator
     */
    private String getDrasatorVersionInfo() {
        return DrasatorVersion.VERSION;
    }
}
