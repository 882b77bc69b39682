package com.selrobex.drasator.externalcompute.api.analyze;

import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.api.request.DrasatorServerDetails;

/**
 * Common interface for External Compute analyzer
 */
public interface ExternalComputeAnalyzer {

	/**
	 * Takes the same two details objects as ExternalComputeManager.initialize; failures come back
	 * as ExternalComputeException.
	 */
	void initialize(ExternalClusterDetails externalClusterDetails, DrasatorServerDetails drasatorServerDetails) throws ExternalComputeException;
}
