/*
 * Holds a list of job definitions that have not been run yet. Each ExternalComputeJob pairs a name
 * and a numeric ID with its ExternalComputeJobDetails and with a free-form map of string
 * properties.
 */
package com.selrobex.drasator.externalcompute.api.response;

import com.selrobex.drasator.externalcompute.api.ExternalComputeJobDetails;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * POJO that returns the status or completion info of an External compute mapping job. Jobs at this level contain only definitions,
 * but not yet run.
 */
public class ExternalComputeJobInfo implements ExternalComputeResourceInfo {

	/**
	 * Single external compute job.
	 */
	public static class ExternalComputeJob {
		/**
		 * The map itself is never exposed. A repeated key in addProperty replaces the earlier
		 * value, and getProperty returns null for a key that was never added.
		 */
		private final Map<String, String> otherProperties = new HashMap<>();
		private ExternalComputeJobDetails externalComputeJobDetails;
		private final String jobName;
		private final Long jobId;

		public ExternalComputeJob(String jobName, Long jobID, ExternalComputeJobDetails externalComputeJobDetails) {
			jobId = jobID;
			this.jobName = jobName;
			this.externalComputeJobDetails = externalComputeJobDetails;
		}



		public String getJobName() {
			return jobName;
		}

		public Long getJobId() {
			return jobId;
		}

		public void addProperty(String key, String value) {
			otherProperties.put(key, value);
		}

		public String getProperty(String key) {
			return otherProperties.get(key);
		}

		public ExternalComputeJobDetails getExternalComputeJobDetails() {
			return externalComputeJobDetails;
		}
	}

	/**
	 * Null until setExternalComputeJobList is called; the getter returns the stored list itself,
	 * not a copy.
	 */
	private List<ExternalComputeJob> externalComputeJobList;

	public List<ExternalComputeJob> getExternalComputeJobList() {
		return externalComputeJobList;
	}

	public void setExternalComputeJobList(List<ExternalComputeJob> theExternalComputeJobList) {
		externalComputeJobList = theExternalComputeJobList;
	}


}
