/*
 * Adds a single materialization call to the manager operations it inherits; the concrete result
 * type behind the tag interface is left to each implementation.
 */
package com.selrobex.drasator.externalcompute.api.materialize;

import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.ExternalComputeManager;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeResourceInfo;

/**
 * Interface for External compute - VG materialization
 */
public interface ExternalComputeVirtualGraphMaterializer extends ExternalComputeManager {

	ExternalComputeResourceInfo createMaterializationJob(MaterializationJobConfig materializationJobConfig, boolean runNow) throws ExternalComputeException;
}
