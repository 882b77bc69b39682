/*
 * Concrete ProcessInfo that holds a Progress value fixed at construction. The status is not among
 * the superclass constructor's arguments, so it is set on the inherited field right after super
 * returns.
 */
package com.selrobex.drasator.process;

import com.selrobex.common.base.Progress;
import com.selrobex.drasator.AbstractProcessInfo;

import java.util.Optional;

public final class ProcessInfoImpl extends AbstractProcessInfo {
    private final Progress mProgress;

    public ProcessInfoImpl(
            ProcessType type, String theKernelID, String theExternalID,
            String theDB, String theUser, long startTime,
            ProcessInfo.Status status, boolean managed, Progress progress
    ) {
        super(type, theKernelID, theExternalID, theDB, theUser, startTime, managed);
        this.mStatus = status;
        this.mProgress = progress;
    }

    public ProcessInfoImpl(
        ProcessType type, String theKernelID, String theExternalID,
        String theDB, String theUser, long startTime,
        ProcessInfo.Status status, Progress progress
    ) {
        // This shorter constructor always marks the process as managed.
        this(type, theKernelID, theExternalID, theDB, theUser, startTime, status, true, progress);
    }

	@Override
	public Optional<Progress> progress() {
	    // A null progress given to the constructor is reported as an empty Optional.
	    return Optional.ofNullable(mProgress);
	}
}
