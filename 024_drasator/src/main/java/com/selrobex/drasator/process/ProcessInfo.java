package com.selrobex.drasator.process;

import com.selrobex.common.base.Progress;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * <p>Process info is responsible for providing information on a process being managed by the process manager.</p>
 */
public interface ProcessInfo {
    /**
	 * A unique identifier of the kernel which started this process.
	 *
	 * @return The kernel ID which started this process
	 */
	String getKernelID();

	/**
	 * <p>The internal process identifier.</p>
	 */
	String getID();

	default boolean isRunning() {
		return getProcessStatus() == Status.RUNNING;
	}

	default boolean isCanceled() {
		// True for KILLED, whose display text is "Terminating".
		return getProcessStatus() == Status.KILLED;
	}

	default boolean isEnded() {
		// For NOT_STARTED, isRunning, isCanceled and isEnded are all false; a KILLED process is
		// never reported as ended.
		return getProcessStatus() == Status.FINISHED;
	}

	/**
	 * <p>Returns the database name associated with this process.</p>
	 */
	String getDBName();

	/**
	 * <p>Returns the user name associated with this process.</p>
	 */
	String getUser();

	Status getProcessStatus();

	ProcessType getType();

	/**
	 * Returns a new mutable map on every call, so changes to it are not kept by this default.
	 */
	default Map<String, String> details() { return new HashMap<String, String>(); }

	/**
	 * Return milliseconds since epoch process started at.  If the process has not been started -1 will be returned.
	 *
	 * @return The number of milliseconds since epoch process started at, -1 is returned if the process has not been started
	 */
	long getStartTime();

	/**
	 * Value returned by getStartTime and getExecutionTime while the process has not been started.
	 */
	final long NO_TIME = -1;

	/**
	 * Returns the number of milliseconds the process has spent running.  The wall clock time is recorded from the
	 * moment that the process officially started since this can be different from when the process begins execution
	 * locally.  If the process has not been started -1 will be returned.
	 *
	 * @return The number of milliseconds the process has spent running, -1 if the process has not been started
	 */
	long getExecutionTime();

    Optional<Progress> progress();

    /**
     * Flag which controls whether or not the {@link ProcessManager} will automatically register a process.
     *
     * <ul>
     *   <li>If <code>true</code> the process manager will register the process when it gets reported and then
     *       unregister it once it is complete.</li>
     *   <li>If <code>false</code> the process must be manually managed.</li>
     * </ul>
     * @return True if the process kernel will automatically manage the process
     */
    boolean isManaged();

	/**
	 * toString gives the display text shown to users; name() still gives the constant name.
	 */
	enum Status {
		NOT_STARTED {
			public String toString() { return "Not started"; }
		},
		RUNNING  {
			public String toString() { return "Running";     }
		},
		KILLED   {
			public String toString() { return "Terminating"; }
		},
		FINISHED {
			public String toString() { return "Finished";    }
		}
	}
}
