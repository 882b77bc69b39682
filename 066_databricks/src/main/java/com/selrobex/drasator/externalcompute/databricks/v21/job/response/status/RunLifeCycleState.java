package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import java.io.Serializable;

/**
 * Life cycle state of a run.
 *
 * PENDING:     The run has been triggered. If there is not already an active run of the same job, the cluster and execution context are being prepared. If there is already an active run of the same job, the run will immediately transition into the SKIPPED state without preparing any resources.
 * RUNNING:     This job task is currently running.
 * TERMINATING: The task of this run has completed, and the cluster and execution context are being cleaned up.
 * TERMINATED:  The task of this run has completed, and the cluster and execution context have been cleaned up. This state is terminal.
 * SKIPPED:     This run was aborted because a previous run of the same job was already active. This state is terminal.
 * INTERNAL_ERROR: An exceptional state that indicates a failure in the Jobs service, such as network failure over a long period. If a run on a new cluster ends in the INTERNAL_ERROR state, the Jobs service will automatically retry the run.
 */
public enum RunLifeCycleState implements Serializable {
    /**
     * Each constant carries a string equal to its identifier, so toString and name() currently
     * return the same text; equalsName and toString use the carried string.
     */
    PENDING("PENDING"),
    RUNNING("RUNNING"),
    TERMINATING("TERMINATING"),
    TERMINATED("TERMINATED"),
    SKIPPED("SKIPPED"),
    INTERNAL_ERROR("INTERNAL_ERROR");

    /**
     * Name of the defined enum from the API
     */
    private final String name;

    /**
     * Stores the name of the defined enum from the API
     * @param name  Enum name to store as a member item
     */
    RunLifeCycleState(String name) {
        this.name = name;
    }

    /**
     * Compare name to other names
     * @param otherName name to compare with
     * @return whether the names are equal
     */
    public boolean equalsName(String otherName) {
        // (otherName == null) check is not needed because name.equals(null) returns false
        return name.equals(otherName);
    }

    /**
     * Nicer print out
     * @return the name from the API
     */
    @Override
    public String toString() {
        // Returns the API string rather than the identifier, so the carried string is what gets
        // printed and what equalsName matches, case-sensitively: "running" does not match RUNNING.
        return this.name;
    }
}
