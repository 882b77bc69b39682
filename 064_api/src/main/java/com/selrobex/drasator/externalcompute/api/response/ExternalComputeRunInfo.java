/*
 * Describes the runs started on an external system. Each ExternalComputeRun holds a run name and
 * ID and can be linked to the job definition it came from. The shared CancelCheck lets a provider
 * stop the whole operation.
 */
package com.selrobex.drasator.externalcompute.api.response;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeJobInfo.ExternalComputeJob;

import java.util.List;

/**
 * POJO that holds details about the external compute job run
 */
public class ExternalComputeRunInfo implements ExternalComputeResourceInfo {

	public static class ExternalComputeRun {
		/**
		 * The constructor does not set this field, so it stays null until setExternalComputeJob is
		 * called.
		 */
		private ExternalComputeJob externalComputeJob;
		private Integer runId;
		private String runName;

		public ExternalComputeRun(String runName, Integer runId) {
			this.runName = runName;
			this.runId = runId;
		}

		public Integer getRunId() {
			return runId;
		}

		public String getRunName() {
			return runName;
		}

		public ExternalComputeJob getExternalComputeJob() {
			return externalComputeJob;
		}

		public void setExternalComputeJob(ExternalComputeJob theExternalComputeJob) {
			externalComputeJob = theExternalComputeJob;
		}
	}

	/**
	 * Null unless setCancelCheck is called, so any provider that reads it must handle null.
	 */
	private CancelCheck cancelCheck;

	private List<ExternalComputeRun> externalComputeRunList;

	/**
	 * To be used by providers to cancel an operation.
	 *
	 * @return
	 */
	public CancelCheck getCancelCheck() {
		return cancelCheck;
	}

	public void setCancelCheck(CancelCheck theCancelCheck) {
		cancelCheck = theCancelCheck;
	}

	public List<ExternalComputeRun> getExternalComputeRunList() {
		return externalComputeRunList;
	}

	public void setExternalComputeRunList(List<ExternalComputeRun> theExternalComputeRunList) {
		externalComputeRunList = theExternalComputeRunList;
	}


}
