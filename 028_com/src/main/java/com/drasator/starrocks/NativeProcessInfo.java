/*
 * Immutable snapshot of a storage job's identity, start time and work counters, turned into a
 * ProcessInfo by info().
 */
package com.drasator.starrocks;

import com.selrobex.common.base.Progress;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessInfoImpl;
import com.selrobex.drasator.process.ProcessType;
import com.google.common.base.Strings;

public final class NativeProcessInfo {

	private final String mJobId;

	private final String mDBName;

	private final String mDescription;

	private final long mStartTime;

	private final long mWorkDone;

	private final long mWorkEstimated;

	public NativeProcessInfo(String jobId, String dbname, String description, long startTime, long workDone, long workEstimated) {
		mJobId = jobId;
		mDBName = dbname;
		mDescription = description;
		mStartTime = startTime;
		mWorkDone = workDone;
		mWorkEstimated = workEstimated;
	}


	public ProcessInfo info(){

        // Progress is null only when estimated work is 0 and the description is null or empty; for
        // example, (0, 0, "") gives none, but (0, 0, "compact") still gives one.
        Progress.Default d = (mWorkEstimated == 0l && Strings.isNullOrEmpty(mDescription) ? null:
                new Progress.Default(mWorkEstimated,mWorkDone, mDescription));
        // Always a Storage process marked RUNNING, with user "admin" and "N/A" in the second
        // field.
        return new ProcessInfoImpl(ProcessType.Storage,"N/A", mJobId,
				mDBName,"admin", mStartTime, ProcessInfo.Status.RUNNING, false,
				d);
	}
}
