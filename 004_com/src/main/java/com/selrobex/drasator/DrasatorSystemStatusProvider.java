/*
 * Builds a status snapshot as Metadata from the kernel and the running JVM. currentStatus first
 * fills fixed entries for the database home, operating system, architecture and product version.
 * It then adds one string property per configuration and server option. The kernel is fetched from
 * the injected provider each time it is used rather than being stored.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * <p>Default implementation of the {@link SystemStatusProvider} that will return all of the information used by Drasator (configuration options, database home, etc.).</p>
 *
 */
public final class DrasatorSystemStatusProvider implements SystemStatusProvider {

	private final Provider<Kernel> mKernelProvider;

	@Inject
	public DrasatorSystemStatusProvider(final Provider<Kernel> theKernelProvider) {
		mKernelProvider = theKernelProvider;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Metadata currentStatus() {
		Metadata aMetaStatus = Metadata.create();
		
		aMetaStatus.set(SystemStatusOptions.DBMS_HOME, mKernelProvider.get().getHome().getAbsolutePath());
		aMetaStatus.set(SystemStatusOptions.DBMS_SYSTEM_OS, getSystemInfo());
		aMetaStatus.set(SystemStatusOptions.DBMS_SYSTEM_ARCH, getPlatformArch());
		aMetaStatus.set(SystemStatusOptions.DBMS_VERSION, getDrasatorVersionInfo());
		
		// Server options are set into the option set taken from the configuration, so the loop
		// below walks both sources as one set.
		Options aOpts = mKernelProvider.get().getConfiguration().asOptions();
		aOpts.setAll(mKernelProvider.get().getServerOptions());
		
		for (Option aOpt : aOpts) {
			// Options are matched by their string form, and this one key is left out of the
			// status.
			if ("logging.connection.events.enabled".equals(aOpt.toString())) {
				continue;
			}
			
			InfoProperty<String> aProp = InfoProperty.info(aOpt.toString(), String.class)
												.readable()
												.temporary()
												.build();
			
			Object aVal = aOpts.get(aOpt);
			
			// An option whose value is null gets no property, so it is absent from the result
			// rather than shown as empty.
			if (aVal != null) {
				aMetaStatus.set(aProp, aVal.toString());
			}
		}
		
		return aMetaStatus;
	}

    /**
     * Produces "<os.name> <os.version>, Java <java.version>" from JVM system properties.
     */
    private String getSystemInfo() {
        return new StringBuilder(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version")).append(", Java ").append(System.getProperty("java.version")).toString();
    }
    
    private String getPlatformArch() {
    	return System.getProperty("os.arch");
    }

    private String getDrasatorVersionInfo() {
    	return DrasatorVersion.VERSION;
    }
}
