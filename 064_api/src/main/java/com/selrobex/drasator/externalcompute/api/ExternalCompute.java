package com.selrobex.drasator.externalcompute.api;

/**
 * Entry point for external compute
 */
public interface ExternalCompute {

	/**
	 * Returns the provider for the requested type; any failure surfaces as
	 * ExternalComputeException.
	 */
	ExternalComputeProvider getExternalComputeProvider(ExternalComputeProviderType externalComputeProviderType) throws ExternalComputeException;
}
