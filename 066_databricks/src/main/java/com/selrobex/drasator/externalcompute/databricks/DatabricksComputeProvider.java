/*
 * Hands out the Databricks implementations of the external compute analyzer and virtual graph
 * materializer. Each getter builds a new object, calls its initialize with the cluster and
 * Drasator server details, and returns it, so every caller gets its own initialized instance.
 */
package com.selrobex.drasator.externalcompute.databricks;

import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.ExternalComputeProvider;
import com.selrobex.drasator.externalcompute.api.analyze.ExternalComputeAnalyzer;
import com.selrobex.drasator.externalcompute.api.materialize.ExternalComputeVirtualGraphMaterializer;
import com.selrobex.drasator.externalcompute.api.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.api.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.databricks.analyze.DatabricksGraphAnalyzer;
import com.selrobex.drasator.externalcompute.databricks.materialize.DatabricksComputeVirtualGraphMaterializer;

public class DatabricksComputeProvider implements ExternalComputeProvider {

    @Override
    public ExternalComputeAnalyzer getAnalyzer(final ExternalClusterDetails theExternalClusterDetails,
                                               final DrasatorServerDetails theDrasatorServerDetails) throws ExternalComputeException{
        // Initialize runs before the return, so if it throws ExternalComputeException the caller
        // gets the exception and no analyzer is handed out.
        DatabricksGraphAnalyzer aDatabricksComputeAnalyzer = new DatabricksGraphAnalyzer();
        aDatabricksComputeAnalyzer.initialize(theExternalClusterDetails, theDrasatorServerDetails);
        return aDatabricksComputeAnalyzer;
    }

    @Override
    public ExternalComputeVirtualGraphMaterializer getVirtualGraphMaterializer(final ExternalClusterDetails theExternalClusterDetails,
                                                                               final DrasatorServerDetails theDrasatorServerDetails) throws ExternalComputeException {
        // Held through the interface type, so the initialize called next is the one
        // ExternalComputeVirtualGraphMaterializer declares; a failure there propagates exactly as
        // in getAnalyzer.
        ExternalComputeVirtualGraphMaterializer aExternalComputeVirtualGraphMaterializer = new DatabricksComputeVirtualGraphMaterializer();
        aExternalComputeVirtualGraphMaterializer.initialize(theExternalClusterDetails, theDrasatorServerDetails);
        return aExternalComputeVirtualGraphMaterializer;
    }
}
