package com.selrobex.drasator.externalcompute.api;

/**
 * The kinds of external compute that can run jobs for Drasator.
 */
public enum ExternalComputeProviderType {
	DATABRICKS,
	SPARK
}
