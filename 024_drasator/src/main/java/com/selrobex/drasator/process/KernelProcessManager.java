/*
 * createGlobal derives the external ID from ProcessType.internalId and calls the four-argument
 * createMonitor, which passes a null parent to the five-argument form that implementations supply.
 * MonitorBuilder offers the same setup step by step from create(type). Because close is redeclared
 * without a throws clause, try-with-resources on a manager needs no catch for Exception.
 */
package com.selrobex.drasator.process;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;

import javax.annotation.Nonnull;

/**
 * <p>Defines the interface for managing processes local to this kernel.</p>
 */
public interface KernelProcessManager extends ProcessManager, AutoCloseable {
	public interface MonitorBuilder {
        MonitorBuilder db(String db);
        MonitorBuilder user(String user);
        MonitorBuilder externalId(String externalId);
        MonitorBuilder global();
        MonitorBuilder parent(CancelCheck parent);
        ProcessMonitor build();
    }
    MonitorBuilder create(ProcessType type);

	default ProcessMonitor createGlobal(
        final ProcessType type, final String theDB, final String theUser
    ) {
		// For example, type Query, database "mydb" and user "bob" give the external ID
		// "internal-Query-bob-mydb".
		return createMonitor(type, type.internalId(theDB, theUser), theDB, theUser);
	}

	@Nonnull
	default ProcessMonitor createMonitor(final ProcessType type, final String theExternalID, final String theDB, final String theUser) {
		return createMonitor(null, type, theExternalID, theDB, theUser);
	}

	@Nonnull
	ProcessMonitor createMonitor(CancelCheck parent, ProcessType type, String externalId, String db, String user);

	String getKernelId();

	CancellationManager getCancellationManager();

	void registerListener(ProcessListener listener);

	@Override
	void close();
}
