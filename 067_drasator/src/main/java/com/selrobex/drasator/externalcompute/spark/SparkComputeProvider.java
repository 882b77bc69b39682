/*
 * Acts as a factory that hands out Spark-backed analyzer and virtual graph materializer objects
 * through the external compute API. Each getter builds a new instance on every call, initializes
 * it with the given cluster and server details, and returns it as the interface type. Callers
 * therefore get an object that is ready to use and shares no state with the provider or with
 * earlier results.
 */
package com.selrobex.drasator.externalcompute.spark;

import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.ExternalComputeProvider;
import com.selrobex.drasator.externalcompute.api.analyze.ExternalComputeAnalyzer;
import com.selrobex.drasator.externalcompute.api.materialize.ExternalComputeVirtualGraphMaterializer;
import com.selrobex.drasator.externalcompute.api.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.api.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.spark.analyze.SparkGraphAnalyzer;
import com.selrobex.drasator.externalcompute.spark.materialize.SparkComputeVirtualGraphMaterializer;

/**
 * Implementation of the Spark Jobs for using an external Spark cluster to perform
 * Graph Analytics and Virtual Graph Materialization jobs
 *
 * This is currently a WIP
 */
public class SparkComputeProvider implements ExternalComputeProvider {
    /**
     * Initialization runs before the object is returned, so any ExternalComputeException thrown by
     * initialize reaches the caller and no object is handed out.
     */
    @Override
    public ExternalComputeAnalyzer getAnalyzer(ExternalClusterDetails externalClusterDetails, DrasatorServerDetails drasatorServerDetails)
            throws ExternalComputeException {
        SparkGraphAnalyzer sparkGraphAnalyzer = new SparkGraphAnalyzer();
        sparkGraphAnalyzer.initialize(externalClusterDetails, drasatorServerDetails);
        return sparkGraphAnalyzer;
    }

    /**
     * This follows the same build-then-initialize order as getAnalyzer, and the two detail objects
     * are passed through unchanged.
     */
    @Override
    public ExternalComputeVirtualGraphMaterializer getVirtualGraphMaterializer(ExternalClusterDetails externalClusterDetails, DrasatorServerDetails drasatorServerDetails)
            throws ExternalComputeException {
        SparkComputeVirtualGraphMaterializer sparkGraphVirtualMaterializer = new SparkComputeVirtualGraphMaterializer();
        sparkGraphVirtualMaterializer.initialize(externalClusterDetails, drasatorServerDetails);
        return sparkGraphVirtualMaterializer;
    }

}
