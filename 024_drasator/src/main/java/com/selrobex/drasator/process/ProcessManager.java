package com.selrobex.drasator.process;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

public interface ProcessManager {
	/** Flag option for whether or not to see all processes or just my processes */
    Option<Boolean> SHOW_ALL = Option.create("process.show.all", false);
	/** Special ID used for getting/canceling all processes */
	String NO_ID = "";
    /**
     * Leading part of IDs built by ProcessType.internalId, e.g. Query with user "user1" on "db1"
     * gives "internal-Query-user1-db1".
     */
    String INTERNAL_PREFIX = "internal";

	/**
	 *  Return information on all running processes, with options.
	 *  @param theOpts Any options for specifying how the processes should be returned
	 */
	@Nonnull
    Collection<ProcessInfo> getAllProcesses(Options theOpts) throws DrasatorException;

	/** Return information on all running processes. */
	default Collection<ProcessInfo> getAllProcesses() throws DrasatorException {
		// With empty options SHOW_ALL keeps its default of false.
		return getAllProcesses(Options.empty());
	}

    void filterProcesses(Predicate<ProcessInfo> pred, Consumer<ProcessInfo> _void);

	/**
	 * Return information on the running process with the given ID
	 *
	 * @param theID The process to return
	 * @return The information for the given running process
	 * @throws IllegalArgumentException If a process with the given ID does not exist
	 */
	@Nonnull
	ProcessInfo getProcess(String theID) throws DrasatorException;

	/**
	 * Cancel the running process with the given ID.
	 *
	 * @param theID The id of the process to kill
	 * @throws IllegalArgumentException If a process with the given ID does not exist
	 */
	void cancelProcess(String theID) throws DrasatorException;
}
