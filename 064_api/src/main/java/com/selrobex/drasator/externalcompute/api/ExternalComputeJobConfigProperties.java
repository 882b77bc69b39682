package com.selrobex.drasator.externalcompute.api;

/**
 * Constants for External compute jobs configs
 */
public class ExternalComputeJobConfigProperties {

	/**
	 * These keys start with drasator. rather than external.compute., and DRASATOR_USER_PASSWORD
	 * names a credential property.
	 */
	public static final String EC_JAR_UPLOAD_PATH = "drasator.external.jar.upload.path";
	public static final String EC_MAPPING_UPLOAD_PATH = "drasator.external.mapping.upload.path";
	public static final String EC_JAR_PATH = "drasator.external.jar.path";
	public static final String DRASATOR_HOST_URL = "drasator.host.url";
	public static final String DRASATOR_USER_NAME = "drasator.user.name";
	public static final String DRASATOR_USER_PASSWORD = "drasator.user.password";
	public static final String EC_SPARK_CONNECTOR_JAR_FILE = "drasator.spark.connector.file.name";


}
