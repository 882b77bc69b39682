/*
 * Builds a Metadata snapshot of the running system with four entries: the kernel's home directory
 * as an absolute path, the operating system name and version together with the Java version, the
 * CPU architecture, and the Drasator version constant. The kernel is reached through an injected
 * provider rather than held directly, so each call to currentStatus asks the provider for it
 * again.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.metadata.Metadata;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * <p>System status provider implementation</p>
 *
 */
public final class DrasatorSystemStatusProvider implements SystemStatusProvider {
	/**
	 * Provider of the Kernel instance
	 */
	private final Provider<Kernel> mKernelProvider;

	@Inject
	public DrasatorSystemStatusProvider(final Provider<Kernel> theKernelProvider) {
		mKernelProvider = theKernelProvider;
	}

	/**
	 * @return the current status of the system
	 */
	public Metadata currentStatus() {
		Metadata aMetaStatus = Metadata.create();

		// The kernel comes from the provider at call time, not at construction time.
		aMetaStatus.set(SystemStatusOptions.DBMS_HOME, mKernelProvider.get().getHome().getAbsolutePath());

		aMetaStatus.set(SystemStatusOptions.DBMS_SYSTEM_OS, getSystemInfo());

		aMetaStatus.set(SystemStatusOptions.DBMS_SYSTEM_ARCH, getPlatformArch());

		aMetaStatus.set(SystemStatusOptions.DBMS_VERSION, getDrasatorVersionInfo());

		return aMetaStatus;
	}

	private String getSystemInfo() {
		// Joins the three system properties into the form "<os.name> <os.version>, Java
		// <java.version>".
		return new StringBuilder(System.getProperty("os.name"))
			   .append(" ")
			   .append(System.getProperty("os.version"))
			   .append(", Java ")
			   .append(System.getProperty("java.version")).toString();
	}

	private String getPlatformArch() {
		return System.getProperty("os.arch");
	}

	private String getDrasatorVersionInfo() {
		return DrasatorVersion.VERSION;
	}
}
