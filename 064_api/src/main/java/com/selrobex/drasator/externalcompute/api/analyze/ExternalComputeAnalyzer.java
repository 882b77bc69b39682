package com.selrobex.drasator.externalcompute.api.analyze;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.externalcompute.api.ExternalComputeException;
import com.selrobex.drasator.externalcompute.api.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.api.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.api.response.ExternalComputeStatus;

import java.util.Properties;

/**
 * Common interface for External Compute analyzer
 */
public interface ExternalComputeAnalyzer {

	/**
	 * Takes the same two details objects as ExternalComputeManager.initialize; failures come back
	 * as ExternalComputeException.
	 */
	void initialize(ExternalClusterDetails externalClusterDetails, DrasatorServerDetails drasatorServerDetails) throws ExternalComputeException;

	/**
	 * Runs the entity resolution of a database as a job on the external compute and waits until it ends: the job reads
	 * the results of the select query of the parameters ({@code drasator.er.query}, {@code drasator.er.iri.field.name},
	 * {@code drasator.er.edge.label} and the entity resolution configuration) from the server and writes an edge
	 * between each pair of duplicates into the target named graph.
	 *
	 * @return the status of the ended run
	 */
	ExternalComputeStatus resolveEntities(String database, String targetNamedGraph, Properties parameters, CancelCheck cancelCheck)
			throws ExternalComputeException;
}
