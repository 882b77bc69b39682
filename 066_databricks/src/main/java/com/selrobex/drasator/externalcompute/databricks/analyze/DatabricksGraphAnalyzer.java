package com.selrobex.drasator.externalcompute.databricks.analyze;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.analyze.ExternalComputeAnalyzer;
import com.selrobex.drasator.externalcompute.api.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.api.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatus;
import com.selrobex.drasator.externalcompute.common.ExternalComputeJobUtil;
import com.selrobex.drasator.externalcompute.databricks.materialize.DatabricksComputeVirtualGraphMaterializer;

import java.util.Arrays;
import java.util.Properties;

/**
 * Both fields stay null until initialize is called. initialize only stores the given references,
 * without copying them or checking them for null.
 * <p>
 * An analysis runs as a one-time run of the analysis' Spark main class on the workspace, through the job and DBFS
 * calls of {@link DatabricksComputeVirtualGraphMaterializer}.
 */
public class DatabricksGraphAnalyzer implements ExternalComputeAnalyzer {

    /**
     * The main class of the entity resolution job (013_loader): it reads the query results from the server and writes
     * the duplicate edges back.
     */
    public static final String ENTITY_RESOLUTION_MAIN_CLASS = "com.drasator.spark.analyzer.EntityResolution";

    private static final int POLLING_INTERVAL_IN_SECONDS = 5;

    private ExternalClusterDetails externalClusterDetails;
    private DrasatorServerDetails drasatorServerDetails;
    private DatabricksComputeVirtualGraphMaterializer databricksJobs;

    @Override
    public void initialize(final ExternalClusterDetails externalClusterDetails,
                           final DrasatorServerDetails drasatorServerDetails) throws ExternalComputeException {
        this.externalClusterDetails = externalClusterDetails;
        this.drasatorServerDetails = drasatorServerDetails;
        this.databricksJobs = new DatabricksComputeVirtualGraphMaterializer();
        this.databricksJobs.initialize(externalClusterDetails, drasatorServerDetails);
    }

    @Override
    public ExternalComputeStatus resolveEntities(final String database, final String targetNamedGraph, final Properties parameters,
                                                 final CancelCheck cancelCheck) throws ExternalComputeException {
        final String[] aParams = ExternalComputeJobUtil.buildAnalysisJobRunParams(drasatorServerDetails, database, targetNamedGraph, parameters);
        final ExternalComputeRunInfo aRun = databricksJobs.submitRun(String.format("DrasatorEntityResolution-%s", database),
                                                                     ENTITY_RESOLUTION_MAIN_CLASS, Arrays.asList(aParams));
        aRun.setCancelCheck(cancelCheck);
        return databricksJobs.getExternalComputeJobRunStatusBlocking(aRun, POLLING_INTERVAL_IN_SECONDS);
    }
}
