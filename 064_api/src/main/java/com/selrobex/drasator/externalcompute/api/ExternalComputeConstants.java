/*
 * Configuration key names shared by external compute code, with no behaviour of their own. The
 * keys that start with NAME are built by string concatenation, while the JDBC, CSV and Spark keys
 * are plain literals with no common prefix.
 */
package com.selrobex.drasator.externalcompute.api;

/**
 * Constants for External compute
 */
public class ExternalComputeConstants {

	public static final String NAME = "external.compute";
	/**
	 * Concatenation gives "external.compute.host.name"; the three hint keys below follow the same
	 * pattern.
	 */
	public static final String EXTERNAL_COMPUTE_HOST_NAME = NAME + ".host.name";

	public static final String EXTERNAL_COMPUTE_NAME_HINT = NAME + ".name";

	public static final String EXTERNAL_COMPUTE_PARTITION_COLUMN_HINT = NAME + ".partition.column";
	public static final String EXTERNAL_COMPUTE_CACHE_TARGET_HINT = NAME + ".cache.target";

	/**
	 * These data source keys do not include the NAME prefix.
	 */
	public static final String JDBC_DRIVER = "jdbc.driver";
	public static final String JDBC_URL = "jdbc.url";
	public static final String JDBC_USERNAME = "jdbc.username";
	public static final String JDBC_PASSWORD = "jdbc.password";
	public static final String JDBC_FETCH_SIZE = "jdbc.fetchsize";
	public static final String JDBC_PARTITION_COLUMN = "jdbc.partitionColumn";
	public static final String JDBC_NUMBER_OF_PARTITION = "jdbc.numPartitions";
	public static final String JDBC_LOWER_BOUND = "jdbc.lowerBound";
	public static final String JDBC_UPPER_BOUND = "jdbc.upperBound";

	public static final String CSV_LOCATION = "csv.location";
	public static final String CSV_SEPARATOR = "csv.separator";
	public static final String CSV_QUOTE = "csv.quote";
	public static final String CSV_ESCAPE = "csv.escape";
	public static final String SPARK_REPARTITION = "spark.dataset.repartition";



}
