package com.selrobex.drasator.action;

import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.index.IndexLimit;
import com.selrobex.drasator.process.KernelProcessManager;

import java.io.File;

/**
 * An interface that allows specific actions performed on the context server.
 */
public interface KernelActionContext {

	/**
	 * Returns the one and only security context object.
	 */
	KernelSecurityContext getSecurityContext();

	/**
	 * Returns the Drasator configuration.
	 */
	DrasatorConfiguration getConfiguration();

	/**
	 * Returns a reference to the KernelProcessManager
	 */
	KernelProcessManager getProcessManager();

	/**
	 * Returns the Drasator home directory for the server.
	 */
	File getDrasatorHome();

	/**
	 * Returns information about the running server.
	 */
	SystemInfo getSystemInfo();
	
	/**
	 * Register a database with this instance
	 * 
	 * @param db
	 */
	void registerDatabase(Database db);

	/**
	 * Remove the database with the given name.
	 */
	Database removeDatabase(String theDbName);

	/**
	 * Returns the server index limit.
	 */
	IndexLimit getIndexLimit();

	/**
	 * Returns the server DB count limit.
	 */
	int getDatabaseCountLimit();

	/**
	 * Throws a {@link DatabaseException} if db exists
	 * 
	 * @param db
	 */
	void assertDbNotExists(String db);

	/**
	 * Grant permissions on a database based on read/write action.
	 * 
	 * @param db
	 * @param write
	 */
	void dbPermissions(String db, boolean write);
	
	<T> void notifyListeners(KernelEvent<T> theEvent);

    /**
     * Return a Kernel ID for this kernel instance.
     */
    String kernelId();
}
