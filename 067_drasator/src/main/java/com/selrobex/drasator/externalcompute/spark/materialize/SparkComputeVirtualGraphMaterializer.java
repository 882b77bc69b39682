/*
 * Covers the Spark side of virtual graph materialization. initialize records the cluster and
 * server details, and the remaining methods span the job lifecycle: creating a job, running it,
 * polling or blocking on its status, cancelling it, cleaning up, and managing files on the
 * cluster. Every lifecycle and file method throws NotImplementedException, an unchecked exception,
 * so a caller catching only ExternalComputeException will not intercept it. SparkComputeProvider
 * calls initialize before returning an instance.
 */
package com.selrobex.drasator.externalcompute.spark.materialize;

import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.materialize.ExternalComputeVirtualGraphMaterializer;
import com.selrobex.drasator.externalcompute.api.materialize.MaterializationJobConfig;
import com.selrobex.drasator.externalcompute.api.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.api.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeResourceInfo;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatus;

import org.apache.commons.lang3.NotImplementedException;

/**
 * TODO
 * Virtual Graph materialization using Spark
 */
public class SparkComputeVirtualGraphMaterializer implements ExternalComputeVirtualGraphMaterializer {
    private ExternalClusterDetails externalClusterDetails;
    private DrasatorServerDetails drasatorServerDetails;

    /**
     * Both references are copied without checks. The first assignment needs no this qualifier
     * because the parameter name differs from the field name.
     */
    @Override
    public void initialize(ExternalClusterDetails externalCusterDetails, DrasatorServerDetails drasatorServerDetails)
            throws ExternalComputeException {
        externalClusterDetails = externalCusterDetails;
        this.drasatorServerDetails = drasatorServerDetails;
    }

    /**
     * Whatever the config or the run flag, this throws before any job is created, so no
     * ExternalComputeResourceInfo is returned.
     */
    @Override
    public ExternalComputeResourceInfo createMaterializationJob(MaterializationJobConfig theMaterializationJobConfig, boolean run)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    @Override
    public void cleanUp(ExternalComputeJobInfo theExternalComputeInfo)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    /**
     * This method yields the ExternalComputeRunInfo that the status and cancel methods take. Since
     * it throws at once, this class never produces run info for them.
     */
    @Override
    public ExternalComputeRunInfo runExternalComputeJob(ExternalComputeJobInfo externalComputeJobInfo) throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    @Override
    public ExternalComputeStatus getExternalComputeJobRunStatus(ExternalComputeRunInfo jobId)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    /**
     * pollingIntervalInSeconds is not read, so the call ends at once by throwing rather than
     * waiting between polls.
     */
    @Override
    public ExternalComputeStatus getExternalComputeJobRunStatusBlocking(ExternalComputeRunInfo runInfo, int pollingIntervalInSeconds)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    @Override
    public boolean doesFileExitsOnExternalCluster(String fileName) throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    /**
     * Unlike the other operations, this one declares no checked exception, and it too ends in
     * NotImplementedException.
     */
    @Override
    public ExternalComputeStatus cancelExternalComputeJobRun(ExternalComputeRunInfo externalComputeRunInfo) {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    /**
     * No upload takes place and the overwrite flag has no effect, because the call throws before
     * either path is used.
     */
    @Override
    public void uploadJar(String fileUploadPathFrom, String fileUploadPathOnDatabricks, boolean overwrite)
            throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }

    @Override
    public void deleteFile(String fileToBeDeleted) throws ExternalComputeException {
        throw new NotImplementedException("Spark implementation not in place yet for virtual graph materialization");
    }
}
