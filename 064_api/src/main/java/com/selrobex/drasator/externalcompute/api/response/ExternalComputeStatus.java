/*
 * Reports the result of external compute runs at two levels: an overall status type and message,
 * plus an optional JobRunStatus entry for each run. Every field has a setter, so a status object
 * can be created first and updated as runs progress.
 */
package com.selrobex.drasator.externalcompute.api.response;

import java.util.List;

/**
 * POJO that returns the status or completion info of an External compute mapping job run on external system
 */
public class ExternalComputeStatus {

	public static class JobRunStatus {

		private Integer runId;

		private ExternalComputeStatusType externalComputeStatusType;

		private String message;

		/**
		 * runId is an Integer, as in ExternalComputeRun, so null is accepted; the status type and
		 * the message can be changed later.
		 */
		public JobRunStatus(Integer runID, ExternalComputeStatusType externalComputeStatusType, String message) {
			this.runId = runID;
			this.externalComputeStatusType = externalComputeStatusType;
			this.message = message;
		}

		public Integer getRunId() {
			return runId;
		}

		public ExternalComputeStatusType getExternalComputeStatusType() {
			return externalComputeStatusType;
		}

		public String getMessage() {
			return message;
		}

		public void setExternalComputeStatusType(ExternalComputeStatusType theExternalComputeStatusType) {
			externalComputeStatusType = theExternalComputeStatusType;
		}

		public void setMessage(String theMessage) {
			message = theMessage;
		}
	}

	/**
	 * Null after the no-arg constructor until a status type is set.
	 */
	private ExternalComputeStatusType externalComputeStatusType;

	/**
	 * Only the no-arg constructor keeps this initial value; the two-argument constructor and
	 * setMessage can still store null.
	 */
	private String message = "";

	/**
	 * Null unless setJobRunStatusList is called; neither constructor fills it.
	 */
	private List<JobRunStatus> jobRunStatusList;

	public ExternalComputeStatus() {
	}

	public ExternalComputeStatus(ExternalComputeStatusType externalComputeStatus, String message) {
		this.externalComputeStatusType = externalComputeStatus;
		this.message = message;
	}

	public List<JobRunStatus> getJobRunStatusList() {
		return jobRunStatusList;
	}

	public void setJobRunStatusList(List<JobRunStatus> theJobRunStatusList) {
		jobRunStatusList = theJobRunStatusList;
	}

	public ExternalComputeStatusType getExternalComputeStatusType() {
		return externalComputeStatusType;
	}

	public void setExternalComputeStatusType(ExternalComputeStatusType theExternalComputeStatusType) {
		externalComputeStatusType = theExternalComputeStatusType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String theMessage) {
		message = theMessage;
	}
}
