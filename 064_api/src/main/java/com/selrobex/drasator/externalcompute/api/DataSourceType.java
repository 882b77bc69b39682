package com.selrobex.drasator.externalcompute.api;

/**
 * This enumeration holds the data source types supported by the External compute handlers.
 */
public enum DataSourceType {
	/**
	 * Set on MaterializationJobConfig as the kind of source the job reads.
	 */
	JDBC,
	SPARK,
	CSV

}
