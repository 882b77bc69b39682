package com.selrobex.drasator.virtual.externalcompute;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.externalcompute.api.ExternalCompute;
import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.materialize.ExternalComputeVirtualGraphMaterializer;
import com.selrobex.drasator.externalcompute.api.materialize.MaterializationJobConfig;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatus;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatusType;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.virtual.VirtualGraphImportDb;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.google.inject.Provider;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public class VirtualGraphExternalCompute extends VirtualGraphImportDb {

    /**
     * Registry used both to resolve the compute data source by name and to drop temporary graphs.
     */
    private final VirtualGraphRegistry mRegistry;
    /**
     * Supplies the external compute providers, from which ExternalComputeUtil picks the Databricks
     * one.
     */
    private final ExternalCompute mExternalCompute;
    /**
     * Resolved on each use to reach the security manager and the process manager, and to hand the
     * kernel to ExternalComputeUtil.
     */
    private final Provider<Kernel> mKernelProvider;

    public VirtualGraphExternalCompute(final Provider<Kernel> kernelProvider,
                                       final Consumer<Runnable> runner,
                                       final VirtualGraphRegistry mRegistry, final ExternalCompute theExternalCompute) {

        super(kernelProvider, runner, mRegistry);
        this.mKernelProvider = kernelProvider;
        this.mRegistry = mRegistry;
        this.mExternalCompute = theExternalCompute;
    }

    /**
     * Imports a data source through external compute. The temporary graph is created before the
     * try block, so if creation fails nothing is removed; once the graph exists, removal runs even
     * when the query fails. removeAll chooses COPY, which replaces the target graph's contents
     * under SPARQL Update rules, over ADD, which keeps them.
     */
    public void importDb(String database, @Nullable String dataSource, String dataSourcePropertiesString, String mappings, String namedGraph, String computeSource, String partitionColumn, boolean removeAll) throws ExternalComputeException {
        String aSourceVGName = UUID.randomUUID().toString();
        createVg(database, dataSource, dataSourcePropertiesString, mappings, aSourceVGName);
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append(String.format("#pragma %s %s\n", ExternalComputeHints.EXTERNAL_COMPUTE_NAME.name(), computeSource));

            if( partitionColumn != null && !partitionColumn.isEmpty()) {
                queryBuilder.append(String.format("#pragma %s %s\n", ExternalComputeHints.EXTERNAL_COMPUTE_PARTITION_COLUMN.name(), partitionColumn));
            }

            queryBuilder.append(String.format("%s <%s> TO <%s>", removeAll ? "COPY" : "ADD", VirtualGraph.term(aSourceVGName), namedGraph));
            copyOrAddVg(database, aSourceVGName, queryBuilder.toString());
        }
        finally {
            // Removal runs as a super user built from the kernel's security manager, not as the
            // caller, and happens whether the query succeeded or threw.
            ShiroUtils.createSuperUser(mKernelProvider.get().getSecurityManager()).execute(() -> mRegistry.removeGraph(aSourceVGName));
        }
    }

    /**
     * Materializes a file that is already on the external cluster into namedGraph. theOptions is
     * parsed into properties that become the CSV source settings, so keys such as csv.separator
     * given there override the defaults.
     */
    public void importFile(final String database,
                           final String theOptions,
                           final String mappings,
                           final String namedGraph,
                           final String computeSource,
                           final String theInputFilePath) throws ExternalComputeException {

        // Compute Datasource
        com.selrobex.drasator.virtual.vega.DataSource computeDataSource =
                mRegistry.getDataSource(DataSource.term(computeSource));

        // Random name used as the job's source graph name; the finally block below removes it from
        // the registry.
        String vgName = UUID.randomUUID().toString();

        try {
            // Get external compute virtual materializer
            ExternalComputeVirtualGraphMaterializer aExternalComputeVirtualGraphMaterializer =
                    ExternalComputeUtil.getExternalComputeVirtualMaterializer(mExternalCompute,computeDataSource, mKernelProvider.get());

            // check for file existence
            if(!aExternalComputeVirtualGraphMaterializer.doesFileExitsOnExternalCluster(theInputFilePath))
                throw new ExternalComputeException("Input file does not exist on DBFS");

            // Create a monitor for the job
            ProcessMonitor aMonitor = mKernelProvider.get().getProcessManager().createMonitor(ProcessType.Query,
                    null,
                    database,
                    ShiroUtils.getAuthenticatedUsername());

            // The monitor is closed when this block ends, after the job is cleaned up and its
            // status checked, including when any step throws.
            try(aMonitor)
            {
                Options aExternalComputeOptions = Options.create();
                // No partition column is set here, since the file branch of the config builder
                // does not read one.
                aExternalComputeOptions.set(ExternalComputeOptions.SOURCE_GRAPH_NAME, vgName)
                        .set(ExternalComputeOptions.SOURCE_GRAPH_SMS_MAPPING, mappings)
                        .set(ExternalComputeOptions.SOURCE_DATASOURCE, theInputFilePath)
                        .set(ExternalComputeOptions.SOURCE_DATASOURCE_PROPERTIES, PropertiesBuilder.propertiesFromString(theOptions))
                        .set(ExternalComputeOptions.TARGET_GRAPH_NAME, namedGraph)
                        .set(ExternalComputeOptions.TARGET_DATABASE_NAME, database);

                MaterializationJobConfig aMaterializationJobConfig = ExternalComputeUtil.buildMaterializationConfigurationForFileSource(aExternalComputeOptions);

                // Create External compute info for job registration.
                ExternalComputeJobInfo aExternalComputeInfo = (ExternalComputeJobInfo) aExternalComputeVirtualGraphMaterializer.createMaterializationJob(aMaterializationJobConfig, false);

                // Assigned only if the run and the blocking wait both return. If either throws,
                // cleanUp still runs in the finally and the exception reaches the outer catch.
                ExternalComputeStatus aExternalComputeStatus;
                try {
                    // Run the import job
                    ExternalComputeRunInfo aExternalComputeRunInfo = aExternalComputeVirtualGraphMaterializer.runExternalComputeJob(aExternalComputeInfo);
                    // The run info gets the monitor as its cancel check before the blocking wait
                    // starts.
                    aExternalComputeRunInfo.setCancelCheck(aMonitor);

                    // Get the status of the job and wait until the job is either completed or failed
                    // in a blocking loop, polling with an interval of 20
                    aExternalComputeStatus = aExternalComputeVirtualGraphMaterializer.getExternalComputeJobRunStatusBlocking(aExternalComputeRunInfo, 20);
                } finally {
                    // cleanup after the job is done
                    aExternalComputeVirtualGraphMaterializer.cleanUp(aExternalComputeInfo);
                }
                // Any final status other than COMPLETED becomes an error that carries the status
                // message.
                if (aExternalComputeStatus.getExternalComputeStatusType() != ExternalComputeStatusType.COMPLETED) {
                    throw new DrasatorException("Unable to create virtual graph for importing into " + database + "\n" + aExternalComputeStatus.getMessage());
                }
            }
        } catch (DrasatorException e) {
            // Errors that are already DrasatorException, including the status failure above, pass
            // through unchanged instead of being wrapped a second time by the next catch.
            throw e;
        } catch (Exception e) {
            // Every other failure leaves as DrasatorException with the database name in the
            // message and the original exception as its cause.
            throw new DrasatorException("Unable to create virtual graph for importing into " + database + "\n" + e.getMessage(), e);
        } finally {
            // The temporary name is removed as a super user even after an early failure, such as a
            // missing input file.
            ShiroUtils.createSuperUser(mKernelProvider.get().getSecurityManager()).execute(() -> mRegistry.removeGraph(vgName));
        }
    }

}
