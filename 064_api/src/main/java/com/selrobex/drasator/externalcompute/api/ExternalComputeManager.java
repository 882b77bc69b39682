package com.selrobex.drasator.externalcompute.api;

import com.selrobex.drasator.externalcompute.api.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.api.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatus;

/**
 * Common interface for External Compute manager
 */
public interface ExternalComputeManager {

	/**
	 * Initialize a manager
	 * @param externalClusterDetails
	 * @param drasatorServerDetails
	 * @throws ExternalComputeException
	 */
	void initialize(ExternalClusterDetails externalClusterDetails, DrasatorServerDetails drasatorServerDetails) throws ExternalComputeException;

	/**
	 * Submit a job to external compute
	 * @param externalComputeJobInfo
	 * @return
	 * @throws ExternalComputeException
	 */
	ExternalComputeRunInfo runExternalComputeJob(ExternalComputeJobInfo externalComputeJobInfo) throws ExternalComputeException;

	/**
	 * Get status of the run in external compute
	 * @param externalComputeRunInfo
	 * @return
	 * @throws ExternalComputeException
	 */
	ExternalComputeStatus getExternalComputeJobRunStatus(ExternalComputeRunInfo externalComputeRunInfo) throws ExternalComputeException;

	/**
	 * Get status of external compute run but blocks until the job is completed in external system
	 * @param externalComputeRunInfo
	 * @param timeout
	 * @return
	 * @throws ExternalComputeException
	 */
	ExternalComputeStatus getExternalComputeJobRunStatusBlocking(ExternalComputeRunInfo externalComputeRunInfo, int timeout)
			throws ExternalComputeException;

	/**
	 * Checks if the file exists on external cluster
	 * @param filePath
	 * @return
	 * @throws ExternalComputeException
	 */
	boolean doesFileExitsOnExternalCluster(String filePath) throws ExternalComputeException;

	/**
	 * Method used to cancel a running job on external system
	 * @param externalComputeRunInfo
	 * @return
	 */
	ExternalComputeStatus cancelExternalComputeJobRun(ExternalComputeRunInfo externalComputeRunInfo);

	/**
	 * upload a jar file to external storage
	 * @param sourceFilePath
	 * @param targetPath
	 * @param overwrite
	 * @throws ExternalComputeException
	 */
	void uploadJar(String sourceFilePath, String targetPath, boolean overwrite) throws ExternalComputeException;

	/**
	 * Delete a file on external storage
	 * @param fileToBeDeleted
	 * @throws ExternalComputeException
	 */
	void deleteFile(String fileToBeDeleted) throws ExternalComputeException;

	/**
	 * Does clean up of any temporary jars or files used or deleting jobs in the external system
	 * @param externalComputeJobInfo
	 * @throws ExternalComputeException
	 */
	void cleanUp(ExternalComputeJobInfo externalComputeJobInfo) throws ExternalComputeException;


}
