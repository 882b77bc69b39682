/*
 * Runs virtual-graph materialization as a job on an external compute service and waits for it to
 * finish. execute writes the source graph, its mappings and the source data source into the shared
 * option set, resolves the compute data source named by the compute-name option, and applies any
 * cache-target JSON to it. It then builds the job config from the options, creates, runs and polls
 * the job, and cleans the job up whether or not it completed.
 */
package com.selrobex.drasator.virtual.externalcompute;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.materialize.ExternalComputeVirtualGraphMaterializer;
import com.selrobex.drasator.externalcompute.api.materialize.MaterializationJobConfig;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeResourceInfo;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatus;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatusType;
import com.selrobex.drasator.util.SinkExecutor;
import com.selrobex.drasator.virtual.DefaultVirtualGraphRegistry;
import com.selrobex.drasator.virtual.ExtendedVirtualGraph;
import com.selrobex.drasator.virtual.VirtualGraphService;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalComputeSinkExecutor implements SinkExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalComputeSinkExecutor.class);

    private final Kernel mKernel;
    private final ExtendedVirtualGraph mExtendedVirtualGraph;
    private final DataSource mDataSource;
    private final CancelCheck mCancelCheck;
    private final VirtualGraphService mVirtualGraphService;

    /**
     * Supplied by the caller and changed in place by execute and buildCacheTargetProperties, so
     * the caller sees the added source and target entries.
     */
    private final Options mExternalComputeOptions;

    public ExternalComputeSinkExecutor(Kernel theKernel,
            ExtendedVirtualGraph theExtendedVirtualGraph,
            VirtualGraphService theVirtualGraphService,
            Options theOptions,
            DataSource theDataSource,
            CancelCheck theCancelCheck) {
        mKernel = theKernel;
        mExtendedVirtualGraph = theExtendedVirtualGraph;
        mDataSource = theDataSource;
        mCancelCheck = theCancelCheck;
        mVirtualGraphService = theVirtualGraphService;
        mExternalComputeOptions = theOptions;
    }

    @Override
    public void execute()  {

        LOGGER.info("Starting VG materialization using external compute");
        try {
            // Throws ClassCastException if the registry is another implementation; the data-source
            // lookup and external-compute access below need this type.
            DefaultVirtualGraphRegistry aDefaultVirtualGraphRegistry = (DefaultVirtualGraphRegistry) mVirtualGraphService.getRegistry();
            mExternalComputeOptions
                    .set(ExternalComputeOptions.SOURCE_GRAPH_NAME, mExtendedVirtualGraph.getName())
                    .set(ExternalComputeOptions.SOURCE_GRAPH_SMS_MAPPING, mExtendedVirtualGraph.getMappingsSms2(VirtualGraphOptions.getNamespacesOption(mExtendedVirtualGraph.getOptions())))
                    .set(ExternalComputeOptions.SOURCE_DATASOURCE, mDataSource.getEntityName().localName())
                    .set(ExternalComputeOptions.SOURCE_DATASOURCE_PROPERTIES, mDataSource.getOptions());



            // Looks up the data source named by the compute-name hint value, an option that has no
            // default.
            DataSource externalComputeDatasource = aDefaultVirtualGraphRegistry.getDataSource(DataSource.term(mExternalComputeOptions.get(ExternalComputeOptions.COMPUTE_NAME)));
            // Must run before the job config is built, because it may set the target database
            // option, which is part of the options that config is built from.
            buildCacheTargetProperties(externalComputeDatasource);

            ExternalComputeVirtualGraphMaterializer aExternalComputeVirtualGraphMaterializer = ExternalComputeUtil.getExternalComputeVirtualMaterializer(aDefaultVirtualGraphRegistry.getExternalCompute(), externalComputeDatasource, mKernel);

            MaterializationJobConfig aMaterializationJobConfig = ExternalComputeUtil.buildMaterializationConfigurationForDatasource(mExternalComputeOptions);

            ExternalComputeResourceInfo aExternalComputeResourceInfo = aExternalComputeVirtualGraphMaterializer.createMaterializationJob(aMaterializationJobConfig, false);
            try {
                ExternalComputeRunInfo aExternalComputeRunInfo = aExternalComputeVirtualGraphMaterializer.runExternalComputeJob((ExternalComputeJobInfo) aExternalComputeResourceInfo);
                // Attaches the caller's cancel check to the run before the blocking status wait.
                aExternalComputeRunInfo.setCancelCheck(mCancelCheck);
                ExternalComputeStatus aExternalComputeStatus = aExternalComputeVirtualGraphMaterializer.getExternalComputeJobRunStatusBlocking(aExternalComputeRunInfo, 20);
                // Any status other than COMPLETED fails the load, and the error text carries the
                // target database and the service's message.
                if (aExternalComputeStatus.getExternalComputeStatusType() != ExternalComputeStatusType.COMPLETED) {
                    throw new DrasatorException("Unable to create virtual graph for importing into " + mExternalComputeOptions.get(ExternalComputeOptions.TARGET_DATABASE_NAME) + "\n" + aExternalComputeStatus.getMessage());
                }
            } finally {
                aExternalComputeVirtualGraphMaterializer.cleanUp((ExternalComputeJobInfo) aExternalComputeResourceInfo);
            }
        } catch (ExternalComputeException | JsonProcessingException theE) {
            LOGGER.error(theE.getMessage(), theE);
            throw new RuntimeException(theE);
        }
    }

    private void buildCacheTargetProperties(DataSource theExternalComputeDatasource) throws JsonProcessingException {
        String targetDetails = mExternalComputeOptions.get(ExternalComputeOptions.CACHE_TARGET_DETAILS);
        if (targetDetails == null || targetDetails.isEmpty()) {
            return;
        }
        ObjectMapper aObjectMapper = new ObjectMapper();
        ExternalComputeHints.ExternalComputeCacheTargetDetails.TargetCacheDetails aTargetCacheDetails = aObjectMapper.readValue(targetDetails, ExternalComputeHints.ExternalComputeCacheTargetDetails.TargetCacheDetails.class);
        Properties aExternalComputeProperties = theExternalComputeDatasource.getOptions();
        aExternalComputeProperties.setProperty("drasator.host.url", aTargetCacheDetails.getHostUrl());
        aExternalComputeProperties.setProperty("drasator.user.name", aTargetCacheDetails.getUserName());
        aExternalComputeProperties.setProperty("drasator.user.password", aTargetCacheDetails.getPassword());
        mExternalComputeOptions.set(ExternalComputeOptions.TARGET_DATABASE_NAME, aTargetCacheDetails.getTargetDatabase());
    }
}
