/*
 * Mutable bean that describes one materialization: the source virtual graph, its mappings, the
 * data source properties and type, and the target database and named graph. It has only the
 * default constructor, so every field stays null until its setter is called. Because it implements
 * ExternalComputeJobDetails, an ExternalComputeJob can carry it as its details.
 */
package com.selrobex.drasator.externalcompute.api.materialize;

import com.selrobex.drasator.externalcompute.api.DataSourceType;
import com.selrobex.drasator.externalcompute.api.ExternalComputeJobDetails;

import java.util.Properties;

/**
 * POJO that holds the information required for materialization jobs
 */
public class MaterializationJobConfig implements ExternalComputeJobDetails {

	/**
	 * Fixed job name that materialization code can use to label its jobs.
	 */
	public static final String DRASATOR_MATERIALIZATION_JOB = "DrasatorMaterialization";

	private String sourceVirtualGraphName;
	private String sourceVirtualGraphMappings;
	/**
	 * The getter and setter pass this Properties object by reference, so any change made through
	 * the getter also changes this config.
	 */
	private Properties sourceDataSourceProperties;

	/**
	 * Either JDBC, SPARK or CSV once set, and null before that.
	 */
	private DataSourceType sourceDataSourceType;

	private String targetDatabaseName;
	private String targetNamedGraphName;

	public String getSourceVirtualGraphName() {
		return sourceVirtualGraphName;
	}

	public void setSourceVirtualGraphName(String virtualGraphName) {
		sourceVirtualGraphName = virtualGraphName;
	}

	public String getSourceVirtualGraphMappings() {
		return sourceVirtualGraphMappings;
	}

	public void setSourceVirtualGraphMappings(String mappings) {
		this.sourceVirtualGraphMappings = mappings;
	}

	public Properties getSourceDataSourceProperties() {
		return sourceDataSourceProperties;
	}

	public void setSourceDataSourceProperties(Properties dataSourceProperties) {
		this.sourceDataSourceProperties = dataSourceProperties;
	}

	public String getTargetDatabaseName() {
		return targetDatabaseName;
	}

	public void setTargetDatabaseName(String databaseName) {
		this.targetDatabaseName = databaseName;
	}

	public String getTargetNamedGraphName() {
		return targetNamedGraphName;
	}

	public void setTargetNamedGraphName(String namedGraphName) {
		this.targetNamedGraphName = namedGraphName;
	}

	public DataSourceType getSourceDataSourceType() {
		return sourceDataSourceType;
	}

	public void setSourceDataSourceType(DataSourceType theSourceDataSourceType) {
		sourceDataSourceType = theSourceDataSourceType;
	}

}
