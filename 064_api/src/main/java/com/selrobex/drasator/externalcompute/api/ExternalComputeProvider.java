/*
 * Takes the same cluster and server details for both of its components. One method returns an
 * analyzer and the other returns a materializer, and both may throw ExternalComputeException.
 */
package com.selrobex.drasator.externalcompute.api;

import com.selrobex.drasator.externalcompute.api.analyze.ExternalComputeAnalyzer;
import com.selrobex.drasator.externalcompute.api.materialize.ExternalComputeVirtualGraphMaterializer;
import com.selrobex.drasator.externalcompute.api.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.api.request.DrasatorServerDetails;

/**
 * Common interface for getting types of External compute providers
 */
public interface ExternalComputeProvider {

	ExternalComputeAnalyzer getAnalyzer(ExternalClusterDetails externalClusterDetails, DrasatorServerDetails drasatorServerDetails)
			throws ExternalComputeException;

	/**
	 * The result also carries all ExternalComputeManager operations, because the materializer
	 * interface extends it.
	 */
	ExternalComputeVirtualGraphMaterializer getVirtualGraphMaterializer(ExternalClusterDetails externalClusterDetails, DrasatorServerDetails drasatorServerDetails) throws ExternalComputeException;
}
