/*
 * Holds the cluster and server details given to initialize and answers entity resolution requests
 * against a target named graph. SparkComputeProvider creates it and calls initialize before
 * handing it out. resolveEntities throws NotImplementedException whatever its arguments, so it
 * produces no ExternalComputeStatus. Because that exception is unchecked, callers catching only
 * ExternalComputeException will not intercept it.
 */
package com.selrobex.drasator.externalcompute.spark.analyze;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.analyze.ExternalComputeAnalyzer;
import com.selrobex.drasator.externalcompute.api.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.api.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatus;

import java.util.Properties;

import org.apache.commons.lang3.NotImplementedException;

public class SparkGraphAnalyzer implements ExternalComputeAnalyzer {
    private ExternalClusterDetails externalClusterDetails;
    private DrasatorServerDetails drasatorServerDetails;

    /**
     * Both references are stored as given, with no validation, so null values are kept and no
     * cluster is contacted at this point.
     */
    @Override
    public void initialize(ExternalClusterDetails externalClusterDetails, DrasatorServerDetails drasatorServerDetails)
            throws ExternalComputeException {
        this.externalClusterDetails = externalClusterDetails;
        this.drasatorServerDetails = drasatorServerDetails;
    }

    @Override
    public ExternalComputeStatus resolveEntities(String database, String targetNamedGraph, Properties parameters, CancelCheck cancelCheck)
            throws ExternalComputeException {
        // as SparkComputeVirtualGraphMaterializer: no job submission to a Spark cluster is written
        throw new NotImplementedException("Spark implementation not in place yet for entity resolution");
    }
}
