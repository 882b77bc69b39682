package com.selrobex.drasator.externalcompute.databricks.analyze;

import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.analyze.ExternalComputeAnalyzer;
import com.selrobex.drasator.externalcompute.api.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.api.request.DrasatorServerDetails;

/**
 * Both fields stay null until initialize is called. initialize only stores the given references,
 * without copying them or checking them for null.
 */
public class DatabricksGraphAnalyzer implements ExternalComputeAnalyzer {

    private ExternalClusterDetails externalClusterDetails;
    private DrasatorServerDetails drasatorServerDetails;

    @Override
    public void initialize(final ExternalClusterDetails externalClusterDetails,
                           final DrasatorServerDetails drasatorServerDetails) throws ExternalComputeException {
        this.externalClusterDetails = externalClusterDetails;
        this.drasatorServerDetails = drasatorServerDetails;
    }
}
